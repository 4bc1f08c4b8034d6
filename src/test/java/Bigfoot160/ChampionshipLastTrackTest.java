/*
 * Resumes a saved Championship on its last track, rides it out and checks three things: the winner
 * screen appears, the stored track in record 4 is reset to -1, and the main menu then offers no
 * Continue.
 */
package Bigfoot160;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDevice;

public class ChampionshipLastTrackTest {
    @Test
    public void lastTrackShowsTheWinnerThenTheMenuWithoutContinue() throws Exception {
        Phone phone = Phone.start(J2SEDevice.class, Phone.savedGame(0, 4, new int[5],
            new int[4], new byte[] {0, 1, -1, -1}));
        phone.awaitMenu();
        phone.choose("Continue");
        phone.startRace();
        phone.ride(300000);
        phone.await("winner", () -> phone.state() == 16, 60000);
        int[] totals = phone.intArray("totalTimes");
        // Rider 0 is expected when its total is at least rider 1's, so equal totals give rider 0.
        assertEquals(totals[0] >= totals[1] ? 0 : 1, phone.intField("winnerIndex"));
        assertArrayEquals(Phone.ints(-1), Phone.record(4));
        phone.press(javax.microedition.lcdui.Canvas.KEY_NUM0);
        phone.awaitMenu();
        assertNull(phone.items()[1]);
    }
}
