/*
 * Covers pausing a race with the right soft key. The scroll stops, key 3 resumes, key 1 leaves for
 * the main menu, and Continue there resumes the race. A new game started from a pause begins with
 * no pause left over.
 */
package Bigfoot160;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseContinuesAndMenuContinueResumesTheRace() throws Exception {
        Phone phone = Phone.start();
        phone.awaitMenu();
        phone.newGame("Championship");
        phone.startRace();
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.flag("paused"));
        // scrollX stays equal across half a second only if the race is frozen.
        int scroll = phone.intField("scrollX");
        Phone.pause(500);
        assertEquals(scroll, phone.intField("scrollX"));
        // rightLabelShown looks for any white pixel in the right soft key's label area.
        assertTrue("Continue is shown", phone.rightLabelShown());
        phone.press(Canvas.KEY_NUM3);
        phone.await("race moving", () -> phone.intField("scrollX") > scroll, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Canvas.KEY_NUM1);
        phone.awaitMenu();
        assertEquals("Continue", phone.items()[1]);
        int left = phone.intField("scrollX");
        phone.choose("Continue");
        phone.await("race resumed", () -> phone.intField("scrollX") > left, 3000);
        // State 13 is the race screen.
        assertEquals(13, phone.state());
        assertFalse(phone.flag("paused"));
    }

    @Test
    public void newGameAfterAPauseStartsUnpaused() throws Exception {
        Phone phone = Phone.start();
        phone.awaitMenu();
        phone.newGame("Championship");
        phone.startRace();
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        phone.awaitMenu();
        phone.newGame("Championship");
        phone.await("ready screen", () -> phone.intField("inputMode") == 6, 5000);
        Phone.pause(200);
        // No right label on the ready screen means the earlier pause is gone. The countdown that
        // FIRE starts must therefore run to its second step and its end despite the right soft
        // key.
        assertFalse("only Menu is shown", phone.rightLabelShown());
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        phone.await("second count", () -> phone.intField("countStep") == 1, 3000);
        assertTrue(phone.flag("starting"));
        phone.await("countdown end", () -> phone.intField("inputMode") == 5, 6000);
    }
}
