/*
 * Registers two players in Multi players, each with a bike, then lets each ride the first track in
 * turn. A player who has ridden drops from the player list until every player has. After that the
 * level advances to 1 and both entries return.
 */
package Bigfoot160;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MultiPlayersTest {
    @Test
    public void twoPlayersRegisterThenEachRidesTheTrack() throws Exception {
        Phone phone = Phone.start();
        phone.awaitMenu();
        phone.newGame("Multi players");
        phone.awaitBikeChoice();
        phone.press(Phone.FIRE);
        phone.choose("Player 1");
        // A start with one registered player is refused, so after the pause the player menu,
        // menuBase 16, must still be shown.
        Phone.pause(300);
        assertTrue("start refused", phone.inMenu() && phone.menuBase() == 16);
        phone.choose("New player");
        phone.awaitBikeChoice();
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertArrayEquals(new byte[] {0, -1, 1, -1}, Phone.record(8));
        assertArrayEquals(new String[] {"Player 1", "Player 2", null, null, "New player", "Exit"},
            phone.items());

        phone.choose("Player 1");
        phone.startRace();
        phone.ride(300000);
        phone.await("player list", () -> phone.inMenu(), 10000);
        // Once Player 1 has ridden, its entry and New player are blanked, leaving only Player 2 to
        // choose.
        assertArrayEquals(new String[] {null, "Player 2", null, null, null, "Exit"},
            phone.items());
        phone.choose("Player 2");
        phone.startRace();
        assertEquals(2, phone.intField("playerCount"));
        phone.ride(300000);
        phone.await("player list", () -> phone.inMenu(), 10000);
        assertEquals(1, phone.intField("level"));
        assertArrayEquals(new String[] {"Player 1", "Player 2", null, null, null, "Exit"},
            phone.items());
    }
}
