/*
 * Starts a Time trial with no best for the first track and a one-second best for the second, then
 * rides both. The first ride stores a best and moves on to track 2. The second ride cannot beat
 * one second, so the same track is offered again and nothing new is saved.
 */
package Bigfoot160;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDevice;

public class TimeTrialTest {
    @Test
    public void aFirstTimeIsStoredAndAWorseTimeReplaysTheTrack() throws Exception {
        // Track 2 has a stored best of one second.
        Phone phone = Phone.start(J2SEDevice.class, Phone.savedGame(-1, -1,
            new int[] {-1, 1, -1, -1, -1}, new int[4], new byte[] {-1, -1, -1, -1}));
        phone.awaitMenu();
        phone.newGame("Time trial");
        phone.await("header", () -> phone.intField("inputMode") == 1, 5000);
        // displayTime shows the current track's stored best, -1 when there is none.
        assertEquals(-1, phone.intField("displayTime"));
        phone.press(Phone.FIRE);
        phone.startRace();
        phone.ride(300000);
        phone.await("next header", () -> phone.intField("inputMode") == 1, 10000);
        int[] best = phone.intArray("bestTimes");
        assertTrue(best[0] > 30);
        // Record 6 now holds the new best for the first track beside the untouched one-second
        // best.
        assertArrayEquals(Phone.ints(best[0], 1, -1, -1, -1), Phone.record(6));
        assertEquals(1, phone.intField("level"));
        assertEquals(1, phone.intField("displayTime"));

        phone.press(Phone.FIRE);
        phone.startRace();
        phone.ride(300000);
        phone.await("same header", () -> phone.intField("inputMode") == 1, 10000);
        // A worse time keeps the level at 1 and leaves record 6 as it was.
        assertEquals(1, phone.intField("level"));
        assertEquals(1, phone.intField("displayTime"));
        assertArrayEquals(Phone.ints(best[0], 1, -1, -1, -1), Phone.record(6));
    }
}
