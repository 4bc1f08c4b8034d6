/*
 * Starts a Championship, picks a bike and rides one race. It checks that three laps were counted,
 * that the next track's header follows, and that track number 1 is saved in record 4.
 */
package Bigfoot160;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChampionshipTest {
    @Test
    public void chooseABikeRaceThreeLapsThenTheNextTracksHeader() throws Exception {
        Phone phone = Phone.start();
        phone.awaitMenu();
        phone.choose("New game");
        phone.choose("Championship");
        phone.awaitBikeChoice();
        // Two rights and a left net one step right, which the assertion expects to leave
        // humanIndex at 1.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.LEFT);
        assertEquals(1, phone.intField("humanIndex"));
        phone.press(Phone.FIRE);
        phone.startRace();
        assertArrayEquals(new byte[] {1, 2, 0, 0}, (byte[]) phone.get("bikes"));
        phone.ride(300000);
        assertEquals(3, phone.intField("lapCount"));
        phone.await("next track's header", () -> phone.intField("inputMode") == 1, 60000);
        assertEquals(1, phone.intField("level"));
        assertArrayEquals(Phone.ints(1), Phone.record(4));
    }
}
