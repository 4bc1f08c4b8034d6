/*
 * Steers the human rider into the computer rider until either crashes. It then checks that the
 * crashed rider lands back on its lane and moves forward along the course again.
 */
package Bigfoot160;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollisionTest {
    @Test
    public void ridersThatRunIntoEachOtherCrashAndRideOn() throws Exception {
        Phone phone = Phone.start();
        phone.awaitMenu();
        phone.newGame("Championship");
        phone.startRace();
        // The computer keeps lane 139. The human rides near it, slowly until the computer is
        // ahead, then fast into its back.
        int[] crashState = phone.intArray("crashState");
        int[] groundY = phone.intArray("groundY");
        int[] positionX = phone.intArray("positionX");
        long end = System.currentTimeMillis() + 120000;
        // crashState, groundY and positionX are read once, so the loop relies on the game updating
        // those arrays in place; a negative crashState entry means that rider is not crashing.
        while (crashState[0] < 0 && crashState[1] < 0) {
            assertTrue("no crash", System.currentTimeMillis() < end);
            int[] frameIndex = phone.intArray("frameIndex");
            // Down is held from above 131 until rider 0's groundY reaches 134, each change gated
            // on its frameIndex, so the human moves toward the computer's lane.
            if (groundY[0] < 131 && frameIndex[0] == 0) {
                phone.press(Phone.DOWN);
            } else if (groundY[0] >= 134 && frameIndex[0] == 2) {
                phone.release(Phone.DOWN);
            }
            int accelDir = phone.intField("accelDir");
            // When rider 1's positionX is above 90 the human speeds up with Right, and below 40
            // slows with Left; the accelDir tests skip a press whose direction is already set.
            if (positionX[1] > 90 && accelDir <= 0) {
                phone.press(Phone.RIGHT);
            } else if (positionX[1] < 40 && accelDir >= 0) {
                phone.press(Phone.LEFT);
            }
            Phone.pause(40);
        }
        // The crashed rider is followed; if both crashed, rider 0 is chosen.
        int rider = crashState[0] >= 0 ? 0 : 1;
        phone.await("crash over", () -> crashState[rider] < 0, 6000);
        assertEquals(groundY[rider], phone.intArray("posY")[rider]);
        // scrollX plus positionX gives the rider's place on the course, which must gain more than
        // 10 within three seconds.
        int course = phone.intField("scrollX") + positionX[rider];
        phone.await("riding on",
            () -> phone.intField("scrollX") + positionX[rider] > course + 10, 3000);
    }
}
