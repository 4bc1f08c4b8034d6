/*
 * Checks the game's storage and text helpers directly through Phone's reflection on a normally
 * launched canvas. It covers how "Settings" records are read and written as ints low byte first,
 * how loadText wraps and justifies a resource to the 128-pixel width, and how formatTime renders
 * seconds.
 */
package Bigfoot160;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDevice;

public class RulesTest {
    @Test
    public void recordsHoldIntsLowByteFirstAndMissingOnesAreAddedAsMinusOne() throws Exception {
        // Ids 1 to 6 exist and 7 and 8 are missing.
        Phone phone = Phone.start(J2SEDevice.class, Phone.ints(-1), Phone.ints(-1), Phone.ints(2),
            Phone.ints(-1), Phone.ints(-1),
            new byte[] {0x2c, 0x01, 0, 0, 5, 0, 0, 0, -1, -1, -1, -1, 0, 1, 0, 0, 0, 0, 0, 1});
        phone.awaitMenu();
        // Each int is four bytes, low byte first: 2c 01 00 00 is 300, 00 01 00 00 is 256 and 00 00
        // 00 01 is 1 << 24.
        assertArrayEquals(new int[] {300, 5, -1, 256, 1 << 24}, phone.intArray("bestTimes"));
        assertEquals(2, phone.intField("gameMode"));
        // The missing record 7 gives totals of -1 and is then added as four -1 ints, and record 8
        // as four -1 bytes.
        assertArrayEquals(new int[] {-1, -1, -1, -1}, phone.intArray("totalTimes"));
        assertArrayEquals(Phone.ints(-1, -1, -1, -1), Phone.record(7));
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, Phone.record(8));
        phone.call("saveInts", 6, new int[] {300, -2, 0, 70000, 1});
        // -2 is written fe ff ff ff, and 70000, which is 0x11170, is written 70 11 01 00.
        assertArrayEquals(new byte[] {0x2c, 0x01, 0, 0, -2, -1, -1, -1, 0, 0, 0, 0,
            0x70, 0x11, 0x01, 0, 1, 0, 0, 0}, Phone.record(6));
    }

    @Test
    public void loadTextBreaksAtSpacesAndJustifiesOnlyWrappedLines() throws Exception {
        Phone phone = Phone.start();
        phone.awaitMenu();
        Font font = (Font) phone.get("bodyFont");
        String[] lines = (String[]) phone.call("loadText", "Help");
        String source;
        try (InputStream in = getClass().getResourceAsStream("/Bigfoot160/Help-E.txt")) {
            source = new String(in.readAllBytes(), "US-ASCII");
        }
        // Each source paragraph is rebuilt from consecutive lines, with runs of spaces collapsed,
        // until it matches. Every line but a paragraph's last must fill the width to within one
        // space, and the last must keep single spaces.
        int line = 0;
        for (String paragraph : source.trim().split("\n")) {
            StringBuilder words = new StringBuilder();
            while (!words.toString().equals(paragraph)) {
                String text = lines[line++];
                assertTrue(text, font.stringWidth(text) <= 128);
                words.append(words.length() > 0 ? " " : "").append(text.replaceAll(" +", " "));
                if (!words.toString().equals(paragraph)) {
                    assertTrue("justified: " + text,
                        128 - font.stringWidth(text) < font.charWidth(' '));
                    assertTrue(paragraph, paragraph.startsWith(words.toString()));
                } else {
                    assertTrue("ragged: " + text, !text.contains("  "));
                }
            }
        }
        assertEquals(lines.length, line);
        // A missing resource gives one empty line rather than an error.
        assertArrayEquals(new String[] {""}, (String[]) phone.call("loadText", "Missing"));

        // A wrapped line that holds a single word has no gap to widen.
        Object[] wrapped = new Object[1];
        // The call runs on a daemon thread joined for at most five seconds, so a loadText that
        // never returns leaves wrapped[0] null and fails instead of hanging.
        Thread wrap = new Thread(() -> wrapped[0] = phone.call("loadText", "Wrap"));
        wrap.setDaemon(true);
        wrap.start();
        wrap.join(5000);
        assertArrayEquals(new String[] {"Motocrossriders", "championshipraces"},
            (Object[]) wrapped[0]);
    }

    @Test
    public void formatTimeGivesMinutesAndSeconds() throws Exception {
        Phone phone = Phone.start();
        assertEquals("00:00", phone.call("formatTime", 0));
        assertEquals("01:15", phone.call("formatTime", 75));
        assertEquals("10:59", phone.call("formatTime", 659));
        // Minutes are not capped at two digits, so 6000 seconds gives 100:00, while 75 gives the
        // padded 01:15.
        assertEquals("100:00", phone.call("formatTime", 6000));
    }
}
