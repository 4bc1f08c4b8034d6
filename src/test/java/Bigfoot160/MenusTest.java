/*
 * Drives the game's menus: the splash screens, the main menu's entries, the Settings language
 * switch and its stored record, and the Info screens with scrolling. It also covers the Quit
 * confirmation and Continue from a saved season. Each test starts a fresh emulator through Phone
 * and moves the cursor with choose. It then waits on canvas fields such as state, inputMode and
 * menuBase, since the game runs on its own thread.
 */
package Bigfoot160;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest {
    @Test
    public void startShowsSplashScreensThenMenuWithoutContinue() throws Exception {
        Phone phone = Phone.start();
        // The two splash screens are told apart by the colour at 64,80 and must appear in this
        // order.
        phone.await("first splash", () -> phone.pixel(64, 80) == 0xc82828, 3000);
        phone.await("second splash", () -> phone.pixel(64, 80) == 0x2828c8, 5000);
        phone.awaitMenu();
        // With no saved game, entry 1 is null, which hides Continue.
        assertEquals(0x287828, phone.pixel(64, 1));
        assertArrayEquals(new String[] {"New game", null, "Settings", "Info", "Quit"},
            phone.items());
    }

    @Test
    public void russianSwitchesMenusAndTextsAndIsStored() throws Exception {
        Phone phone = Phone.start();
        phone.awaitMenu();
        phone.choose("Settings");
        assertNull("MicroEmulator's default device cannot vibrate", phone.items()[0]);
        phone.choose("Russian");
        assertEquals("Английский", phone.items()[2]);
        // Choosing Russian writes 1 into the first byte of record 5, and choosing English later
        // writes 0 back.
        assertEquals(1, Phone.record(5)[0]);
        phone.choose("Возврат");
        assertEquals("Новая игра", phone.items()[0]);
        phone.choose("Инфо");
        phone.choose("Помощь");
        // State 14 is the text screen that both Help and About use.
        phone.await("help", () -> phone.state() == 14, 3000);
        assertTrue(phone.text("textLines").startsWith("В меню 2 или 8"));
        phone.press(Phone.FIRE);
        phone.choose("О...");
        phone.await("about", () -> phone.state() == 14, 3000);
        assertTrue(phone.text("textLines").startsWith("Mototrax 1.0 Мотогонки"));
        phone.press(Phone.FIRE);
        phone.choose("Возврат");
        phone.choose("Установки");
        phone.choose("Английский");
        assertEquals("Russian", phone.items()[2]);
        assertEquals(0, Phone.record(5)[0]);
        assertTrue(phone.text("helpText").startsWith("In menus"));
    }

    @Test
    public void infoShowsHelpAndAboutAndScrolls() throws Exception {
        Phone phone = Phone.start();
        phone.awaitMenu();
        phone.choose("Info");
        phone.choose("Help");
        phone.await("help", () -> phone.state() == 14, 3000);
        assertTrue(phone.text("textLines").startsWith("In menus, press 2 or 8, or up"));
        phone.press(Phone.UP);
        // Up at offset 0 leaves the scroll at 0, so scrolling stops at the top.
        assertEquals(0, phone.intField("scrollOffset"));
        phone.press(Canvas.KEY_NUM8);
        phone.press(Phone.DOWN);
        // Key 8 and Down each scroll one line forward, and key 2 scrolls one back.
        assertEquals(2, phone.intField("scrollOffset"));
        phone.press(Canvas.KEY_NUM2);
        assertEquals(1, phone.intField("scrollOffset"));
        // Key 5 closes the text, as FIRE does elsewhere, so About can then be chosen.
        phone.press(Canvas.KEY_NUM5);
        phone.choose("About");
        phone.await("about", () -> phone.state() == 14, 3000);
        assertEquals("Mototrax 1.0", ((String[]) phone.get("textLines"))[0]);
        phone.press(Phone.FIRE);
        // Closing About returns to the Info menu, whose menuBase is 13, not to the main menu at 0.
        phone.await("info menu", () -> phone.inMenu() && phone.menuBase() == 13, 3000);
    }

    @Test
    public void quitAsksAndYesEndsTheMidlet() throws Exception {
        Phone phone = Phone.start();
        phone.awaitMenu();
        phone.choose("Quit");
        phone.await("confirmation", () -> phone.intField("inputMode") == 4, 3000);
        // Key 3 declines and leads back to the main menu, while FIRE below confirms.
        phone.press(Canvas.KEY_NUM3);
        phone.awaitMenu();
        phone.choose("Quit");
        phone.await("confirmation", () -> phone.intField("inputMode") == 4, 3000);
        phone.press(Phone.FIRE);
        // State 17 is the end; the display must then leave the canvas for the emulator's launcher.
        phone.await("end", () -> phone.state() == 17, 3000);
        phone.await("launcher", () -> MIDletBridge.getMIDletAccess().getDisplayAccess()
            .getCurrent() != phone.canvas, 3000);
        assertNotSame(phone.canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
    }

    @Test
    public void continueAfterRestartResumesTheSeason() throws Exception {
        // The saved slots give rider 0 bike 1 and rider 1 bike 0, and the -1 slots read back as 0
        // in bikes.
        Phone phone = Phone.start(org.microemu.device.j2se.J2SEDevice.class,
            Phone.savedGame(0, 2, new int[5], new int[4], new byte[] {1, 0, -1, -1}));
        phone.awaitMenu();
        assertEquals("Continue", phone.items()[1]);
        phone.choose("Continue");
        phone.await("ready screen", () -> phone.intField("inputMode") == 6, 5000);
        assertEquals(2, phone.intField("level"));
        assertArrayEquals(new byte[] {1, 0, 0, 0}, (byte[]) phone.get("bikes"));
    }
}
