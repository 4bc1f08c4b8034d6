package Bigfoot160;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: runs the real Mototrax MIDlet in MicroEmulator with no window, drives its canvas
 * with key codes and reads what it holds.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    final MotoCanvas canvas;
    /** The game's own thread, MotoCanvas.run. */
    private Thread loop;

    /** A device whose vibrate answers true, where MicroEmulator's default device refuses. */
    public static class VibratingDevice extends J2SEDevice {
        public boolean vibrate(int duration) {
            return true;
        }
    }

    private Phone(MotoCanvas canvas) {
        this.canvas = canvas;
    }

    /** Starts the MIDlet on the default device with a new store. */
    static Phone start() throws Exception {
        return start(J2SEDevice.class);
    }

    /**
     * Starts the MIDlet on a new memory store. Records, where given, are added first as ids 1, 2
     * and so on, as if an earlier run had saved them.
     */
    static Phone start(Class<?> device, byte[]... records) throws Exception {
        Set<Thread> earlier = gameLoops();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory",
            "--appclassloader", "system", "Bigfoot160.Mototrax")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), device);
        if (records.length > 0) {
            RecordStore store = RecordStore.openRecordStore("Settings", true);
            for (byte[] record : records) {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        }
        emulator.initMIDlet(true);
        Object current = null;
        for (int i = 0; i < 200 && !(current instanceof MotoCanvas); i++) {
            pause(20);
            current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        }
        Phone phone = new Phone((MotoCanvas) current);
        phone.await("game loop", () -> !earlier.containsAll(gameLoops()), 5000);
        Set<Thread> loops = gameLoops();
        loops.removeAll(earlier);
        phone.loop = loops.iterator().next();
        return phone;
    }

    private static Set<Thread> gameLoops() {
        Set<Thread> loops = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(MotoCanvas.class.getName())
                        && frame.getMethodName().equals("run")) {
                    loops.add(thread);
                }
            }
        });
        return loops;
    }

    /** The eight records of a saved game, none of them a setting. */
    static byte[][] savedGame(int gameMode, int track, int[] bestTimes, int[] totalTimes,
            byte[] slots) {
        return new byte[][] {ints(-1), ints(-1), ints(gameMode), ints(track), ints(-1),
            ints(bestTimes), ints(totalTimes), slots};
    }

    /** Ints stored low byte first, the layout of the "Settings" records. */
    static byte[] ints(int... values) {
        byte[] bytes = new byte[values.length * 4];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (values[i / 4] >> (i % 4) * 8);
        }
        return bytes;
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    Object get(String name) {
        try {
            Field field = MotoCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the canvas's own method of that name. */
    Object call(String name, Object... args) {
        for (java.lang.reflect.Method method : MotoCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                try {
                    return method.invoke(canvas, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** A text's lines joined with the justifier's extra spaces taken out. */
    String text(String name) {
        return String.join(" ", (String[]) get(name)).replaceAll(" +", " ");
    }

    int intField(String name) {
        return ((Number) get(name)).intValue();
    }

    int[] intArray(String name) {
        return (int[]) get(name);
    }

    boolean flag(String name) {
        return (Boolean) get(name);
    }

    int state() {
        return intField("state");
    }

    int menuBase() {
        return intField("menuBase");
    }

    String[] items() {
        return (String[]) get("currentItems");
    }

    boolean inMenu() {
        return intField("inputMode") == 2;
    }

    /** The human rider's value in a per-rider array. */
    int human(String name) {
        return intArray(name)[intField("humanIndex")];
    }

    /**
     * Presses once the game loop waits on its lock, since a key that comes while a screen is
     * still being drawn wakes nothing, as on a phone.
     */
    void press(int code) {
        await("game loop waiting", () -> {
            StackTraceElement[] stack = loop.getStackTrace();
            return stack.length > 1 && stack[0].getMethodName().equals("wait")
                && stack[1].getClassName().equals(MotoCanvas.class.getName());
        }, 3000);
        canvas.keyPressed(code);
        pause(60);
    }

    void release(int code) {
        canvas.keyReleased(code);
        pause(60);
    }

    /** Moves the menu cursor down to the entry with this text and selects it. */
    void choose(String label) {
        await("menu entry " + label, () -> inMenu() && Arrays.asList(items()).contains(label),
            5000);
        for (int i = 0; !label.equals(items()[intField("cursor")]); i++) {
            assertTrue("cursor never reached " + label, i < 8);
            press(DOWN);
        }
        press(FIRE);
    }

    void await(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what + ", state " + state(),
                System.currentTimeMillis() < end);
            pause(20);
        }
    }

    /** From the main menu: New game, the mode, and for a Championship the first free bike. */
    void newGame(String mode) {
        choose("New game");
        choose(mode);
        if (mode.equals("Championship")) {
            awaitBikeChoice();
            press(FIRE);
        }
    }

    void awaitBikeChoice() {
        await("bike choice", () -> intField("inputMode") == 3, 5000);
    }

    /** Waits for the ready screen, then starts the countdown and waits for it to end. */
    void startRace() {
        await("ready screen", () -> intField("inputMode") == 6, 10000);
        press(FIRE);
        await("countdown", () -> intField("inputMode") == 5, 10000);
    }

    /**
     * Rides at top speed, pressing 6 again whenever mud or a crash cleared it, until the race
     * screen is left or the finish is passed.
     */
    void ride(long millis) {
        await("finish", () -> {
            if (state() != 13 || intField("pendingState") != 0) {
                return true;
            }
            if (intField("accelDir") == 0 && intField("speed") < 11) {
                canvas.keyPressed(RIGHT);
            }
            return false;
        }, millis);
    }

    void awaitMenu() {
        await("main menu", () -> inMenu() && menuBase() == 0, 10000);
    }

    /** The colour drawn at x, y of the game's 128x160 screen. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) get("buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Whether any pixel of the right soft key's label area is white. */
    boolean rightLabelShown() {
        int[] rgb = new int[48 * 12];
        ((Image) get("buffer")).getRGB(rgb, 0, 48, 80, 148, 48, 12);
        for (int pixel : rgb) {
            if ((pixel & 0xffffff) == 0xffffff) {
                return true;
            }
        }
        return false;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
