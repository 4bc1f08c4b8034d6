/*
 * Toggles the Settings vibrate entry on a device whose vibrate accepts, checking that record 2
 * stores 1 for on and -1 for off.
 */
package Bigfoot160;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Its own class, so that its JVM starts MicroEmulator with the vibrating device. */
public class VibrationTest {
    @Test
    public void vibrateEntryTogglesAndIsStored() throws Exception {
        // On the default device the entry is hidden, as MenusTest shows, so this device is needed.
        Phone vibrating = Phone.start(Phone.VibratingDevice.class);
        vibrating.awaitMenu();
        vibrating.choose("Settings");
        assertEquals("Vibrate Off", vibrating.items()[0]);
        vibrating.choose("Vibrate Off");
        assertEquals("Vibrate On", vibrating.items()[0]);
        assertArrayEquals(Phone.ints(1), Phone.record(2));
        vibrating.choose("Vibrate On");
        assertEquals("Vibrate Off", vibrating.items()[0]);
        assertArrayEquals(Phone.ints(-1), Phone.record(2));
    }

}
