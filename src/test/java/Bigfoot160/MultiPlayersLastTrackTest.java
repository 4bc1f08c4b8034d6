/*
 * Resumes a two-player game on its last track with a stored total of 100000 for the first player
 * and 0 for the second. Both players ride, and the test checks that the winner is the player on
 * bike 1, whose total stays lowest.
 */
package Bigfoot160;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDevice;

public class MultiPlayersLastTrackTest {
    @Test
    public void afterTheLastTrackTheLowestTotalWins() throws Exception {
        Phone phone = Phone.start(J2SEDevice.class, Phone.savedGame(1, 4, new int[5],
            new int[] {100000, 0, 0, 0}, new byte[] {0, 1, -1, -1}));
        phone.awaitMenu();
        phone.choose("Continue");
        // Player 2 rides first, so each total must follow its player, not the ride order.
        for (String player : new String[] {"Player 2", "Player 1"}) {
            phone.choose(player);
            phone.startRace();
            phone.ride(300000);
        }
        phone.await("winner", () -> phone.state() == 16, 10000);
        // The slots give Player 1 bike 0 and Player 2 bike 1, so the winner's bike identifies the
        // player.
        assertEquals("Player 2's bike", 1,
            ((byte[]) phone.get("bikes"))[phone.intField("winnerIndex")]);
    }
}
