/*
 * Rides a Time trial after a Championship abandoned during its countdown and checks the race
 * controls. Down and Up reach the lowest and highest lanes, and Right raises the speed, which
 * holds once released. The rider then jumps, reaches top speed 11 and is slowed to 3 by mud.
 */
package Bigfoot160;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RaceControlsTest {
    @Test
    public void loneRiderAfterAnEarlierRaceUsesEveryLaneSpeedsJumpsAndSlowsInMud()
            throws Exception {
        Phone phone = Phone.start();
        phone.awaitMenu();
        // A Championship left during its countdown keeps rider 1 beside the start line.
        phone.newGame("Championship");
        phone.await("ready screen", () -> phone.intField("inputMode") == 6, 5000);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        phone.awaitMenu();
        phone.newGame("Time trial");
        phone.await("header", () -> phone.intField("inputMode") == 1, 5000);
        phone.press(Phone.FIRE);
        phone.startRace();

        phone.press(Phone.DOWN);
        // groundY 147 is the lowest lane and 99 the highest; holding Up a further 300 ms must not
        // move the rider past 99.
        phone.await("lowest lane", () -> phone.human("groundY") == 147, 3000);
        phone.release(Phone.DOWN);
        phone.press(Phone.UP);
        phone.await("highest lane", () -> phone.human("groundY") == 99, 3000);
        Phone.pause(300);
        assertEquals(99, phone.human("groundY"));
        phone.release(Phone.UP);

        phone.press(Phone.RIGHT);
        phone.await("faster", () -> phone.intField("speed") >= 5, 3000);
        phone.release(Phone.RIGHT);
        // With Right released the speed is kept, not decayed, over 800 ms.
        int speed = phone.intField("speed");
        Phone.pause(800);
        assertEquals(speed, phone.intField("speed"));

        phone.press(Phone.RIGHT);
        phone.await("a jump", () -> ((boolean[]) phone.get("airborne"))[0], 20000);
        // Lane 99 runs through the upper strip of mud at x 944.
        phone.await("top speed", () -> phone.intField("speed") == 11, 10000);
        phone.await("mud", () -> phone.intField("speed") == 3, 20000);
    }
}
