/*
 * Runs a motorbike racing game on a MIDP Canvas. A background thread repeats a numbered state
 * machine in run, and each state draws one screen into a fixed 128x160 off-screen image that paint
 * centres on the real display. The key handlers never draw. They change nextState, inputMode and
 * the riding controls, then notify a shared lock so that a loop waiting out its frame delay, or
 * waiting on a state with delay 0, runs at once. Race data lives in per-rider arrays indexed by
 * rider number; bikes maps each rider to a bike, and slots maps each bike back to a rider or
 * player number. Settings, track, best times, totals and slots persist as 4-byte little-endian
 * integers in numbered records of the "Settings" record store.
 */
package Bigfoot160;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Also the Runnable behind the game thread. The constructor starts that thread, so creating the
 * canvas is enough to begin the splash screens.
 */
final public class MotoCanvas extends Canvas implements Runnable {
    /**
     * Graphics of the off-screen buffer; every state in run draws through it, and only paint
     * touches the screen.
     */
    private Graphics g;
    private Image buffer;
    private int lineHeight;
    /**
     * Zero hides the vibration menu item. Otherwise the sign picks the label shown, and run calls
     * vibrate with 200 ms on every race frame when negative, or with 0 only when speed is 0 when
     * positive.
     */
    private byte vibrateMode;
    /**
     * The constructor sets this to 0 after loading it, so the Settings menu keeps the sound row
     * hidden.
     */
    private byte soundMode;
    /**
     * Bike number ridden by each rider index; it picks the rider's image set and, in multi-player
     * mode, leads through slots to the player number.
     */
    private byte bikes[] = new byte[maxPlayers];
    /**
     * Tried largest first, first in bold and then plain, until a size fits every menu.
     */
    private static final int fontSizes[] =
        {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
    private Font menuFont;
    private Font smallFont;
    private Font bodyFont;
    private Font titleFont;
    /**
     * Segment list of the track being raced, each entry {course x, type}, taken from
     * trackData[level] at race setup.
     */
    private int[][] track;
    /**
     * Extra depth added to the front-wheel surface height, indexed by frame - 3 (frames 3 and 4
     * only).
     */
    private static final int bumpOffsets[] = {7, 11};
    /**
     * Offset from a bike's back edge to its rear contact point, indexed by the bike's frame 0 to
     * 6.
     */
    private static final int reachOffsets[] = {4, 4, 3, 5, 8, 4, 4};
    /**
     * One row per ramp kind; run reads [1] as ramp height, [2] as the length of the climb, [3] as
     * where the flat top ends and [4] as the drop over the slope down.
     */
    private static final int[][] jumpProfiles = {
        {1, 7, 26, 45, 7},
        {1, 6, 20, 41, 6},
        {0, 5, 22, 38, 4}
    };
    /**
     * Each track lists {course x, type} in rising x. A type of 0 or more is a ramp of kind type %
     * 3. A negative type is mud: -(type >> 2) patches, with type & 3 picking the bands. For
     * example -11 gives 3 patches in the upper band, -10 gives 3 in the lower band, and -1 gives
     * one patch over both.
     */
    private static final int[][][] trackData = {
        {{256, 0}, {544, 0}, {944, -11}, {1200, -10},
            {1456, 4}, {1912, 4}, {2368, 4}, {2824, -1},
            {3080, -10}, {3336, -11}, {3592, 0},
            {3664, 1}, {3912, 4}},
        {{256, 1}, {592, 1}, {928, 1}, {1264, -7}, {1520, 4},
            {1690, -6}, {1860, 4}, {2030, -6}, {2286, 1}, {2542, 4},
            {2616, -18}, {2872, 4}, {3100, -7}, {3356, -6}, {3612, 1}},
        {{256, 2}, {556, 2}, {856, 2}, {1112, 1}, {1130, -1},
            {1180, -6}, {1230, -7}, {1486, 2}, {1956, -18}, {2212, 1},
            {2468, 0}, {2654, 0}, {2840, 0}, {3026, 0}, {3282, -7},
            {3538, 2}},
        {{256, 1}, {442, 1}, {628, 1}, {884, 4}, {944, -11}, {1100, -6},
            {1356, 1}, {1390, -1}, {1646, 1}, {1902, 4}, {2158, 1},
            {2214, -11}, {2330, -10}, {2596, 1}, {2852, 1}, {3108, 4}},
        {{256, -15}, {512, -6}, {768, -7}, {1024, 0}, {1132, 0},
            {1240, 0}, {1496, 2}, {1838, -6}, {2094, 0}, {2202, 0},
            {2566, 2}, {2626, -11}, {2882, 2}, {3218, 2}, {3554, 2}},
    };
    /**
     * Frame time in ms for each state, used both to pace the loop and to advance the race clock.
     * With a delay of 0 the loop waits until a key notifies the lock. The delay comes from the
     * state entered, so states 9 to 12, which fall through into the race drawing, draw one still
     * frame and then wait.
     */
    private static final long[] stateDelays = {
        2000, 2000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        100, 0, 100, 100, 1
    };
    /**
     * Each label holds one string per language, indexed by language: 0 English, 1 Russian.
     */
    private static final String[] settingsLabel = { "Settings", "Установки" };
    private static final String[] continueLabel = { "Continue", "Продолжить" };
    private static final String[] vibrateOffLabel =
        { "Vibrate Off", "Вибрация Выкл" };
    private static final String[] vibrateOnLabel =
        { "Vibrate On", "Вибрация Вкл" };
    private static final String[] soundOffLabel = { "Sound Off", "Звук Выкл" };
    private static final String[] soundOnLabel = { "Sound On", "Звук Вкл" };
    private static final String[] newPlayerLabel =
        { "New player", "Новый игрок" };
    private static final String[] exitLabel = { "Exit", "Выход" };
    private static final String[] playerLabel = { "Player ", "Игрок " };
    private static final String[] bestTimeLabel =
        { "Best time:", "Лучшее время" };
    private static final String[] pressAnyKeyLabel =
        { "Press any key.", "Нажмите любую клавишу" };
    private static final String[] confirmLabel =
        { "Are you sure?", "Вы уверены?" };
    private static final String[] yesLabel = { "Yes", "Да" };
    private static final String[] noLabel = { "No", "Нет" };
    private static final String[] trackLabel = { "Track: ", "Трек: " };
    private static final String[] winnerLabel =
        { "Winner!", "Победитель!" };
    private static final String[] menuLabel = { "Menu", "Меню" };
    private static final String[] pauseLabel = { "Pause", "Пауза" };
    /**
     * Appended to a text resource name to choose the file for the current language.
     */
    private static final String[] helpFileSuffixes =
        { "-E.txt", "-R.txt" };
    /**
     * Indexed [language][menu][row]. The number beside each row is menuBase plus that row, and
     * keyPressed switches on it. A null row is hidden. Both languages must keep the same shape,
     * because setMenuItem writes one row into every language.
     */
    private static final String[][][] menuItems = {{
            {
                "New game", // 0
                continueLabel[0],   // 1
                settingsLabel[0],   // 2
                "Info", // 3
                "Quit"  // 4
            },{
                "Championship", // 5
                "Multi players",// 6
                "Time trial",   // 7
                "Return"        // 8
            },{
                vibrateOffLabel[0], // 9
                soundOffLabel[0],   // 10
                "Russian",  // 11
                "Return"    // 12
            },{
                "Help", // 13
                "About",// 14
                "Return"    // 15
            },
            // 16-19 players, 20 new player, 21 exit; filled at run time
            new String[6]
        },{{
                "Новая игра",   // 0
                continueLabel[1],   // 1
                settingsLabel[1],   // 2
                "Инфо", // 3
                "Выход" // 4
            },{
                "Чемпионат",    // 5
                "Несколько игроков",    // 6
                "Игра на время",// 7
                "Возврат"       // 8
            },{
                vibrateOffLabel[1], // 9
                soundOffLabel[1],   // 10
                "Английский",   // 11
                "Возврат"       // 12
            },{
                "Помощь",   // 13
                "О...", // 14
                "Возврат"   // 15
            },
            new String[6]
        }};
    /**
     * Best time per track in seconds. A freshly created record reads as -1, and only values above
     * 0 are shown.
     */
    private int[] bestTimes = new int[trackData.length];
    /**
     * In championship this is indexed by rider and sums screen positions at each finish. In
     * multi-player mode it is indexed by player number and sums lap frames.
     */
    private int[] totalTimes = new int[maxPlayers];
    /**
     * Frames each rider took for the last race in multi-player mode; later races use them to pace
     * that rider.
     */
    private int[] lapTimes = new int[maxPlayers];
    /**
     * Writes the same row into every language so a language switch keeps the menu's shape. With a
     * null label the row is hidden in both.
     */
    final private void setMenuItem(int m, int i, String[] s) {
        for (int j = 0; j < menuItems.length; j++) {
            menuItems[j][m][i] = s == null? null: s[j];
        }
    }
    /**
     * Hides the four player rows and shows "New player"; playerName later refills the rows of
     * registered players.
     */
    final private void resetSlotMenu() {
        for (int i = 0; i < maxPlayers; i++) {
            setMenuItem(4, i, null);
        }
        setMenuItem(4, 4, newPlayerLabel);
    }
    /**
     * Reads record id into n, creating the record if it is missing. Throws only if that add fails.
     */
    final private void loadInts(RecordStore r, int id, int[] n)
        throws RecordStoreException {
        int i, j, k, m;
        byte b[];
        try {
            b = r.getRecord(id);
        } catch (RecordStoreException e) {
            // A missing record is created filled with 0xff, so each of its ints reads back as -1.
            // On a new store the constructor asks for ids 1 to 8 in order, and record ids are
            // handed out from 1 upward, so each added record gets the id just asked for.
            b = new byte[m = n.length * 4];
            for (i = 0; i < m; i++) {
                b[i] = (byte)0xff;
            }
            r.addRecord(b, 0, m);
        }
        m = n.length;
        k = 0;
        // Bytes are little-endian, with byte k+3 most significant. For bytes 2C 01 00 00 the value
        // grows 0, 0, 0x01, then 0x012C = 300. Four 8-bit shifts push any old value of n[j] fully
        // out, so n needs no clearing first.
        for (j = 0; j < m; j++, k += 4) {
            for (i = k + 3; i >= k; i--) {
                n[j] = n[j] << 8 | b[i] & 0xff;
            }
        }
    }
    /**
     * -1 while riding normally; 0 to 4 is the crash image being shown, and reaching 5 ends the
     * crash.
     */
    private int[] crashState = new int[maxPlayers];
    /**
     * Frames left on the current crash image; kept at 1 between crashes.
     */
    private int[] crashTimer = new int[maxPlayers];
    /**
     * Lane y (bike bottom) on flat ground. The test posY == groundY is used everywhere as "on the
     * ground".
     */
    private int[] groundY = new int[maxPlayers];
    /**
     * Image index into motoFrames: 0 plain riding, 1 and 2 while changing lane, 3 and 4 on a ramp,
     * 4 to 6 in the air.
     */
    private int[] frameIndex = new int[maxPlayers];
    /**
     * Screen x of the rider's back edge. Computer riders move by their speedDelta; the human moves
     * only when speedDelta is nonzero after the race ends.
     */
    private int[] positionX = new int[maxPlayers];
    /**
     * Current bottom y of the bike, lifted above groundY on ramps and in jumps.
     */
    private int[] posY = new int[maxPlayers];
    private int playerCount;
    /**
     * Width of each bike frame, indexed [rider][frame]; front edge = positionX +
     * frameWidths[rider][frameIndex].
     */
    private int[][] frameWidths = new int[maxPlayers][7];
    private Image[] bikeImages = new Image[maxPlayers];
    private Image[][] motoFrames = new Image[maxPlayers][7];
    private Image[] dirtImages = new Image[2];
    private Image bgImage;
    private Image[] barImages = new Image[3];
    private Image[] billboardImages = new Image[2];
    private Image mudImage;
    private int mudWidth, mudHeight;
    private int[] obstacleWidths = new int[3];
    /**
     * Per rider, images 0 and 1 are motoFrames 5 and 6, and 2 to 4 are the bike's Roll images.
     */
    private Image[][] crashImages = new Image[maxPlayers][5];
    private boolean[] airborne = new boolean[maxPlayers];
    private Image lineImage;
    /**
     * Course x of the finish line: last segment x, plus three widths of its ramp image, plus 64.
     */
    private int finishLine;
    /**
     * Course x at which the current count image is drawn in the scene; it is wound back together
     * with scrollX.
     */
    private int finishX;
    private int[] billboardWidths = new int[2];
    private Image countImage;
    /**
     * Each rider's speed relative to the scroll speed. Absolute speed is speed + speedDelta, and
     * the human's delta is held at 0 while it rides.
     */
    private int[] speedDelta = new int[maxPlayers];
    /**
     * Course scrollX at the top of the jump. Because it is set half a jump length ahead, the jump
     * runs from -jumpLength to +jumpLength around it.
     */
    private int[] jumpStartX = new int[maxPlayers];
    /**
     * Bike y at the top of the jump.
     */
    private int[] jumpStartY = new int[maxPlayers];
    /**
     * Half the jump's length in scrolled pixels.
     */
    private int[] jumpLength = new int[maxPlayers];
    /**
     * Height fallen from the top of the jump back to groundY.
     */
    private int[] jumpDelta = new int[maxPlayers];
    /**
     * Course span and screen band of the last mud segment found on screen this frame; all four are
     * cleared each race frame.
     */
    private int hazardWidth;
    private Image backImage;
    /**
     * Course x of the screen's left edge; it grows by speed each race frame and is wound back once
     * per lap.
     */
    private int scrollX;
    /**
     * Background tile offset; it stays in (-128, 0] because % keeps the sign of the negative
     * operand.
     */
    private int bgOffset;
    /**
     * Course x of the billboard currently in play.
     */
    private int billboardX;
    /**
     * Scroll speed in pixels per frame, which is the human's absolute speed. The keys keep it
     * between 3 and 11; crashes and the finish set it to 0.
     */
    private int speed;
    /**
     * -1, 0 or +1 while a speed key is held; applied every fourth frame on the ground.
     */
    private int accelDir;
    private int segmentCount;
    /**
     * Number of the count image shown; the countdown ends when it reaches 4.
     */
    private int countStep;
    /**
     * Pads 0 to 9 with a leading zero, so 7 gives "07".
     */
    final private String twoDigits(int n) {
        return (n < 10? "0": "") + Integer.toString(n);
    }
    /**
     * Turns seconds into mm:ss, so 125 gives "02:05". Minutes over 99 just grow wider.
     */
    final private String formatTime(int t) {
        return twoDigits(t / 60) + ":" + twoDigits(t % 60);
    }
    /**
     * Centres horizontally on the 128-pixel buffer using the current font; the caller passes only
     * the vertical part of the anchor.
     */
    final private void drawCentered(String s, int y, int anchor) {
        g.drawString(s, (128 - g.getFont().stringWidth(s)) / 2, y,
            anchor | Graphics.LEFT);
    }
    /**
     * Menu screens use backImage. While it is released for racing or failed to load, a plain grey
     * fill stands in.
     */
    final private void drawBackground() {
        if (backImage != null) {
            g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x9a9a9a);
            g.fillRect(0, 0, 128, 160);
        }
    }
    /**
     * The menu row array being shown and navigated; one of menuItems[language][0..4].
     */
    private String[] currentItems;
    private int billboardIndex;
    /**
     * Row of currentItems under the cursor.
     */
    private int cursor;
    /**
     * Flat number of row 0 of the shown menu (0, 5, 9, 13 or 16), added to cursor to pick the
     * action.
     */
    private int menuBase;
    private int itemCount;
    /**
     * State to return to on Continue or on leaving pause; -1 means nothing to resume.
     */
    private int savedState;
    private int language;
    private int scrollOffset;
    /**
     * Player number whose name is shown on the bike screen; -1 shows none.
     */
    private int pendingSlot;
    /**
     * Writes "Player i+1" into slot row i in every language, which also makes that row visible.
     * For i = 0 it returns "Player 1" or its Russian form.
     */
    final private String playerName(int i) {
        for (int j = 0; j < languageCount; j++) {
            menuItems[j][4][i] =
                playerLabel[j] + Integer.toString(i + 1);
        }
        return menuItems[language][4][i];
    }
    /**
     * Draws a title at the top. When time is above 0 it draws the best-time label ending at y 80
     * and the time starting there. It always puts the any-key prompt on the bottom edge.
     */
    final private void drawHeader(String label, int time) {
        drawBackground();
        g.setColor(0xffffff);
        g.setFont(titleFont);
        drawCentered(label, 0, Graphics.TOP);
        if (time > 0) {
            drawCentered(bestTimeLabel[language], 80,
                Graphics.BOTTOM);
            drawCentered(formatTime(time), 80, Graphics.TOP);
        }
        g.setFont(smallFont);
        drawCentered(pressAnyKeyLabel[language], 160,
            Graphics.BOTTOM);
    }
    private static final int trackCount = trackData.length;
    private static final int languageCount = menuItems.length;
    /**
     * For each bike, the rider index (championship) or player number (multi-player) using it, or
     * -1 if free. Stored as record 8.
     */
    private byte[] slots = new byte[maxPlayers];
    /**
     * The state run is executing in this pass; copied from nextState at the top of the loop.
     */
    private int state;
    private int accelTimer;
    /**
     * 0 championship against a computer rider, 1 multi-player taking turns, 2 time trial; saved as
     * record 3.
     */
    private int gameMode;
    private static final int maxPlayers = 4;
    /**
     * Changes the scroll speed while keeping every other rider's absolute speed. Each delta
     * absorbs the difference: with speed 5 and a rider at delta 1 (absolute 6), setSpeed(7) makes
     * that delta -1, still 6.
     */
    final private void setSpeed(int s) {
        for (int i = 0; i < playerCount; i++) {
            speedDelta[i] += (this.speed - s);
        }
        // The human's absolute speed is the scroll speed itself, so its delta is cleared after the
        // loop also shifted it.
        speedDelta[humanIndex] = 0;
        speed = s;
    }
    /**
     * Index of the current track. Saved as record 4, and set to -1 when a season ends.
     */
    private int level;
    /**
     * Rider index the keys control. On the bike screen it holds the bike number being browsed
     * instead.
     */
    private int humanIndex;
    /**
     * Laps counted for the human; the race ends on the third.
     */
    private int lapCount;
    /**
     * Opens menu 4; with menuBase 16, rows 0 to 3 become actions 16 to 19, "New player" 20 and
     * "Exit" 21.
     */
    final private void showSlotMenu() {
        currentItems = menuItems[language][4];
        itemCount = currentItems.length;
        cursor = 0;
        menuBase = 16;
    }
    /**
     * Scales a non-negative random int to 0..limit. The result reaches limit only when the random
     * value is 0x7fffffff. For example, 1,000,000,000 with limit 3 gives 1; callers loop until the
     * value suits them.
     */
    final private int randomInt(int limit) {
        return (int)((long)(random.nextInt() & 0x7fffffff) * limit /
            2147483647);
    }
    /**
     * Tests whether rider a's front edge has just reached rider b's back edge, 0 to 7 px behind
     * it. Returns -1 with no contact. On contact it returns 3 when b has no roll images; otherwise
     * it starts b's crash and returns 0.
     */
    final private int checkPassing(int a, int b) {
        int d = positionX[a] + frameWidths[a][frameIndex[a]] - positionX[b];
        if (d < 0 || d >= 8) {
            return -1;
        }
        if (crashImages[b][2] == null) {
            return 3;
        } else {
            // A bike in frame 6 starts its crash on image 2, frame 5 on image 1, any other frame
            // on image 0.
            crashState[b] = frameIndex[b] == 6? 2: frameIndex[b] == 5? 1: 0;
        }
        return 0;
    }
    /**
     * Returns a new lane y 12 px from the neighbouring rider on the given side (-1 or +1), or -1.
     * It applies only when the neighbour is on the ground, overlaps the human horizontally, and
     * the human has drifted closer than 12 px.
     */
    final private int findSafeLaneY(int side) {
        int d = positionX[humanIndex + side] - positionX[humanIndex];
        int laneY = 0;
        // laneY is assigned inside the test; the last factor is negative only when the human sits
        // on the neighbour's far side less than 12 px away. Example: side -1, neighbour y 110, so
        // laneY 122; human at 118 gives (122-118)*-1 = -4, so 122 is returned.
        if (posY[humanIndex + side] == groundY[humanIndex + side] &&
                ((d >= 0 && d < frameWidths[humanIndex][frameIndex[humanIndex]] -
                8) || ((d + (frameWidths[humanIndex + side][frameIndex[humanIndex + side]]
                + 8)) > 0 && ((d + (frameWidths[humanIndex + side][frameIndex[humanIndex + side]]
                + 8)) <= frameWidths[humanIndex][frameIndex[humanIndex]]))) &&
                (((laneY = posY[humanIndex + side] - side * 12) - posY[humanIndex])
                * side) < 0) {
            return laneY;
        }
        return -1;
    }
    /**
     * Set while the race scene is on screen; enables the Menu and Pause soft keys and their
     * labels. loadMenuImages clears it.
     */
    private boolean menuVisible;
    /**
     * Written by both the loop and keyPressed; the loop runs this state on its next pass.
     */
    private int nextState;
    /**
     * Picks the branch of keyPressed: 1 any key goes on, 2 menu, 3 bike choice, 4 exit
     * confirmation, 5 riding, 6 waiting to start, 7 text scrolling, 8 winner screen, 0 keys
     * ignored.
     */
    private int inputMode;
    /**
     * Rider index of the season winner, used to choose the bike drawn on the winner screen.
     */
    private int winnerIndex;
    /**
     * Number of players registered for multi-player mode.
     */
    private int slotCount;
    /**
     * Best time in seconds shown at the top right of the race; -1 or 0 shows nothing.
     */
    private int displayTime;
    /**
     * Shows the main menu with Continue enabled. While paused, savedState already holds the race
     * state, so it is kept.
     */
    final private void backToMenu() {
        currentItems = menuItems[language][0];
        itemCount = currentItems.length;
        setMenuItem(0, 1, continueLabel);
        if (!paused) {
            savedState = state;
        }
        cursor = menuBase = 0;
    }
    /**
     * 0 while racing. After the last lap it holds the state to enter once the riders have ridden
     * off screen: 7 for the next track, 15 for the winner.
     */
    private int pendingState;
    /**
     * Drops the menu images and texts before game images load, so only one set is referenced at a
     * time.
     */
    final private void releaseMenuImages() {
        backImage = null;
        aboutText = null;
        helpText = null;
        for (int i = 0; i < maxPlayers; i++) {
            bikeImages[i] = null;
        }
        System.gc();
    }
    /**
     * Loads the race images for every rider's bike. The roller array is reused for each rider,
     * which works because its references are copied into crashImages before the next load.
     */
    final private void loadGameImages() {
        Image[] roller = new Image[3];
        releaseMenuImages();
        bgImage = loadImage("Back3");
        lineImage = loadImage("Line");
        countImage = loadImage("Count0");
        mudWidth = (mudImage = loadImage("Mud")).getWidth();
        mudHeight = mudImage.getHeight();
        for (int i = 0; i < playerCount; i++) {
            String bike;
            loadImages("Moto" + (bike = Integer.toString(bikes[i])),
                motoFrames[i], frameWidths[i], null);
            loadImages("Roll" + bike, roller, null, null);
            crashImages[i][0] = motoFrames[i][5];
            crashImages[i][1] = motoFrames[i][6];
            System.arraycopy(roller, 0, crashImages[i], 2, 3);
        }
        loadImages("Dirt", dirtImages, null, null);
        loadImages("Reclam", billboardImages, billboardWidths, null);
    }
    /**
     * Falls back to the first frame of a bike's race images when its menu picture is missing.
     */
    final private void loadMenuImages() {
        releaseGameImages();
        helpText = loadText("Help");
        aboutText = loadText("About");
        backImage = loadImage("Back2");
        loadImages("Bike", bikeImages, null, null);
        for (int i = 0; i < maxPlayers; i++) {
            if (bikeImages[i] == null) {
                bikeImages[i] = loadImage("Moto" + Integer.toString(i) + "0");
            }
        }
        menuVisible = false;
    }
    /**
     * Each pass copies nextState into state, runs that state, draws the soft-key labels, repaints
     * and sleeps the rest of the state's delay. Several cases fall through on purpose: 2 into 3
     * into 4, 7 into 8, 9 through 12 into 13, and 15 into 16.
     */
    public final void run() {
        boolean active = true;
        byte[] lastSeg = new byte[maxPlayers];
        byte[] jumpSeg = new byte[maxPlayers];
        int[] rangeEnd = new int[maxPlayers];
        int[] rangeStart = new int[maxPlayers];
        // Up to six path points per rider outlining the ground under its bike;
        // rangeStart..rangeEnd are the segments drawn.
        int[][] pathX = new int[maxPlayers][6];
        int[][] pathY = new int[maxPlayers][6];
        // Race clock in ms, advanced by the frame delay on each race frame rather than read from
        // the wall clock, so pauses and slow frames do not count.
        long sleepTime = 0;
        do {
            long t = System.currentTimeMillis();
            state = nextState;
            long delay = stateDelays[state];
            switch (state) {
            // Two splash screens, each held for its 2000 ms delay.
            case 0:
                g.drawImage(loadImage("Back0"), 0, 0, Graphics.TOP | Graphics.LEFT);
                nextState = 1;
                break;
            case 1:
                g.drawImage(loadImage("Back1"), 0, 0, Graphics.TOP | Graphics.LEFT);
                nextState = 3;
                break;
            // Entering the slot menu also reloads menu images, then draws it like any menu.
            case 2:
                showSlotMenu();
            case 3:
                loadMenuImages();
            case 4: {
                // Moves the cursor off hidden rows, wrapping at the end; keyPressed can leave it
                // on a null row. At least one row must be visible.
                while (currentItems[cursor] == null) {
                    cursor++;
                    if (cursor >= itemCount) {
                        cursor = 0;
                    }
                }
                drawBackground();
                g.setFont(menuFont);
                int y = 0, h, items = 0;
                for (int j = 0; j < itemCount; j++) {
                    if (currentItems[j] != null) {
                        items++;
                    }
                }
                // Splits the height among visible rows only; 5 rows give 31 px each.
                h = 159 / items;
                for (int j = 0; j < itemCount; j++) {
                    String str;
                    if ((str = currentItems[j]) == null) {
                        continue;
                    }
                    int x = (128 - g.getFont().stringWidth(str)) / 2;
                    int ty = y + (h - menuFont.getHeight()) / 2;
                    // A black copy at each diagonal offset outlines the white text so it reads on
                    // any background.
                    g.setColor(0x000000);
                    g.drawString(str, x - 1, ty - 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(str, x + 1, ty - 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(str, x - 1, ty + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(str, x + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xffffff);
                    g.drawString(str, x, ty, Graphics.TOP | Graphics.LEFT);
                    // Two nested rounded frames mark the selected row.
                    if (j == cursor) {
                        g.drawRoundRect(0, y, 127, h, 5, 5);
                        g.drawRoundRect(2, y + 2, 123, h - 4, 5, 5);
                    }
                    y += h;
                }
                // Stays in state 4, so each key that notifies redraws the menu.
                nextState = 4;
                inputMode = 2;
                break;
            }
            case 5:
                drawBackground();
                // humanIndex here is the bike being browsed, not a rider.
                g.drawImage(bikeImages[humanIndex], 64, 80,
                    Graphics.VCENTER | Graphics.HCENTER);
                g.setColor(0xffffff);
                g.setFont(titleFont);
                // arrows show free bikes to the left and right
                for (int j = humanIndex; --j >= 0; ) {
                    // Draws a left arrow only if some free bike lies at a lower number.
                    if (slots[j] < 0) {
                        for (int k = 0; k < 8; k++) {
                            g.drawLine(k, 80 - k, k, 80 + k);
                        }
                        break;
                    }
                }
                // Same test on the right, with the arrow drawn against the right edge.
                for (int j = humanIndex; ++j < maxPlayers; ) {
                    if (slots[j] < 0) {
                        for (int k = 0, l = 128; k < 8; k++, l--) {
                            g.drawLine(l, 80 - k, l, 80 + k);
                        }
                        break;
                    }
                }
                // In multi-player mode this names the player being registered.
                if (pendingSlot >= 0) {
                    drawCentered(playerName(pendingSlot), 159, Graphics.BOTTOM);
                }
                inputMode = 3;
                break;
            // Exit confirmation; the left soft key answers yes and the right one no.
            case 6:
                drawBackground();
                g.setColor(0xffffff);
                g.setFont(smallFont);
                drawCentered(confirmLabel[language], (160 -
                    smallFontHeight) / 2, Graphics.TOP);
                g.drawString(yesLabel[language], 0, 160, Graphics.BOTTOM |
                    Graphics.LEFT);
                g.drawString(noLabel[language], 128, 160, Graphics.BOTTOM |
                    Graphics.RIGHT);
                inputMode = 4;
                break;
            // Between championship races the menu images come back for the header, and state 9
            // swaps them out again.
            case 7:
                loadMenuImages();
            case 8:
                // The best time is offered only when pendingState is 0; a championship race
                // arrives here with pendingState 7, so the time shows only when the header is
                // entered from the menu or after a time trial.
                drawHeader(trackLabel[language] + Integer.toString(level + 1), displayTime =
                    pendingState == 0? bestTimes[level]: -1);
                nextState = 9;
                inputMode = 1;
                break;
            case 9:
                loadGameImages();
            // Race setup: picks the track, loads ramp images and places riders. It then falls into
            // 11 and 12, so the first frame is drawn still and waits for select.
            case 10: {
                track = trackData[level];
                segmentCount = track.length;
                // Ramp images are released first so only the kinds this track uses are loaded.
                releaseBarImages();
                for (int i = 0; i < segmentCount; i++) {
                    // Negative mud types can also give 0 here, which loads ramp kind 0.
                    int type = track[i][1] % 3;
                    if (type >= 0 && barImages[type] == null) {
                        obstacleWidths[type] = (barImages[type] = loadImage("Bar" +
                            Integer.toString(type))).getWidth();
                    }
                }
                int[] lastPiece = track[segmentCount - 1];
                // Lanes are spread evenly over y 99..160: two riders give a gap of 20 and lanes
                // 119 and 139, one rider gives lane 129.
                int laneGap = 61 / (playerCount + 1);
                int nextY = 99 + laneGap;
                for (int i = 0; i < playerCount; i++) {
                    airborne[i] = false;
                    wheelTimer[i] = 0;
                    wheelFrame[i] = 0;
                    speedDelta[i] = 0;
                    frameIndex[i] = 0;
                    // Staggers the start 3 px per rider, so with two riders they start at 13 and
                    // 16; the countdown later lines all of them up at 16.
                    positionX[i] = 16 + (i - playerCount + 1) * 3;
                    posY[i] = groundY[i] = nextY;
                    // jumpSeg -1 means no ramp under the bike, and crashState -1 means not
                    // crashing.
                    crashState[i] = jumpSeg[i] = -1;
                    crashTimer[i] = 1;
                    nextY += laneGap;
                }
                // Needs the last segment to be a ramp so % 3 gives a valid index; every track ends
                // with one.
                finishLine = lastPiece[0] + obstacleWidths[lastPiece[1] % 3] * 3 + 64;
                lapCount = 0;
                bgOffset = 0;
                billboardX = 128;
                speed = 3;
                countdownTimer = 10;
                frameCount = accelDir = countStep = pendingState = 0;
                // The course starts just before the finish line, which doubles as the start line.
                // Its screen x comes out at 16 plus the first bike width, so it is drawn just
                // ahead of the riders.
                scrollX = startX = finishLine - 16 - frameWidths[0][0];
                anchorX = scrollX;
                // anchorX equal to scrollX stops the start crossing from counting as a lap.
                finishX = startX * 4;
                sleepTime = 0;
            }
            // Waiting to start: only select moves on, to state 13.
            case 11:
                inputMode = 6;
            // Pause also enters here, so the frame is drawn without any movement.
            case 12:
                starting = true;
            case 13: {
                menuVisible = true;
                // Two copies of the 128-pixel background cover the screen for any offset in (-128,
                // 0].
                g.drawImage(bgImage, bgOffset, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bgImage, bgOffset + 128, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                // Speed gauge: the red bar is (speed - 3) * 4 + 5 wide, 5 px at speed 3 and 37 px,
                // the full box, at 11.
                g.fillRect(1, 1, 37, smallFontHeight);
                g.setColor(0x000000);
                if (!starting) {
                    g.setColor(0xff0000);
                    g.fillRect(1, 1, (speed - 3) * 4 + 5, smallFontHeight);
                    g.setColor(0x000000);
                }
                g.drawRect(1, 1, 37, smallFontHeight);
                g.setFont(smallFont);
                g.drawString("Speed", (36 - smallFont.stringWidth("Speed")) / 2 + 1, 1,
                    Graphics.TOP | Graphics.LEFT);
                // progress over the tracks and laps
                int progressWidth = trackCount * 4;
                // Each track has a 4-pixel column; finished tracks are filled red.
                int barTop = smallFontHeight + 3;
                g.setColor(0xffff00);
                g.fillRect(1, barTop, progressWidth + 1, 12);
                g.setColor(0xff0000);
                if (level > 0) {
                    g.fillRect(1, barTop, level * 4 + 1, 12);
                }
                // The current track's column fills from the bottom, one 4-pixel cell per lap. With
                // one lap the red starts at smallFontHeight + 11, the lowest of the three cells
                // drawn by the lines below.
                if (lapCount > 0) {
                    g.fillRect(level * 4 + 1, smallFontHeight + (2 - lapCount) * 4 + 7, 4, lapCount * 4);
                }
                g.setColor(0x000000);
                g.drawLine(1, smallFontHeight + 7, progressWidth + 2, smallFontHeight + 7);
                g.drawLine(1, smallFontHeight + 11, progressWidth + 2, smallFontHeight + 11);
                for (int i = 5; i < progressWidth + 2; i += 4) {
                    g.drawLine(i, barTop, i, smallFontHeight + 15);
                }
                g.drawRect(1, barTop, progressWidth + 1, 12);
                g.setColor(0xffffff);
                // Whole seconds of race time.
                int seconds = (int)(sleepTime / 1000);
                g.drawString(formatTime(seconds), 128, 0, Graphics.TOP | Graphics.RIGHT);
                // Once the billboard has scrolled off the left edge it is moved one screen ahead
                // and the other picture is used.
                if (billboardX + billboardWidths[billboardIndex] < scrollX) {
                    billboardX = scrollX + 128;
                    billboardIndex = (billboardIndex + 1) % 2;
                } else {
                    Image tmp;
                    if ((tmp = billboardImages[billboardIndex]) != null) {
                        g.drawImage(tmp, billboardX - scrollX, 57,
                            Graphics.VCENTER | Graphics.LEFT);
                    }
                }
                if (displayTime > 0) {
                    g.drawString(formatTime(displayTime), 128, smallFontHeight,
                        Graphics.TOP | Graphics.RIGHT);
                }
                // Screen x of the finish line. The line image is shifted left by the start
                // stagger, so it lines up with the rider starting furthest back.
                int far = finishLine - scrollX;
                int lineX = far - (playerCount - 1) * 3;
                if (lineX <= 128) {
                    // Shifting finishX and billboardX to screen positions and back keeps them
                    // where they are on screen while scrollX drops by anchorX, so the next lap
                    // runs the whole track again from near x 0.
                    if (lineX + lineImage.getWidth() < 0) {
                        // the finish line has gone by: wind the course back
                        finishX -= scrollX;
                        billboardX -= scrollX;
                        scrollX -= anchorX;
                        finishX += scrollX;
                        billboardX += scrollX;
                        // A wound-back course allows the next crossing to count.
                        anchorX = Integer.MAX_VALUE;
                    } else {
                        g.drawImage(lineImage, lineX, 150, Graphics.BOTTOM | Graphics.LEFT);
                        if (finishX - scrollX < 128) {
                            g.drawImage(countImage, finishX - scrollX + 64, 56,
                                Graphics.VCENTER | Graphics.HCENTER);
                        }
                        // Race over: the first two riders are put back on the ground and keep
                        // riding until both have gone past the right edge, then pendingState is
                        // entered.
                        if (pendingState != 0) {
                            int onScreen = 0;
                            for (int i = 0; i < 2; i++) {
                                if (positionX[i] <= 128) {
                                    onScreen++;
                                }
                                frameIndex[i] = 0;
                                posY[i] = groundY[i];
                            }
                            if (onScreen == 0) {
                                nextState = pendingState;
                            }
                        } else if (scrollX < anchorX &&
                                positionX[humanIndex] + frameWidths[humanIndex][frameIndex[humanIndex]] >
                                far) {
                            if (++lapCount > 2) {
                                switch (gameMode) {
                                // Championship score: each rider's screen x when the human
                                // finishes, so a rider further ahead gains more. The highest total
                                // wins the season.
                                case 0: {
                                    for (int i = 0; i < 2; i++) {
                                        totalTimes[i] += positionX[i];
                                        frameIndex[i] = 0;
                                        posY[i] = groundY[i];
                                    }
                                    pendingState = 7;
                                    accelDir = 0;
                                    // Stops the scroll while keeping every absolute speed, so both
                                    // riders ride on and leave the screen.
                                    int lastSpeed = speed;
                                    setSpeed(0);
                                    speedDelta[humanIndex] = lastSpeed;
                                    // After the last track, the winner is the rider with the
                                    // highest total.
                                    if (++level >= trackCount) {
                                        int bestTime = Integer.MIN_VALUE;
                                        for (int i = 0; i < 2; i++) {
                                            if (totalTimes[i] > bestTime) {
                                                bestTime = totalTimes[winnerIndex = i];
                                            }
                                        }
                                        pendingState = 15;
                                    }
                                    break;
                                }
                                case 1:
                                    // Lap times are stored in frames (total ms divided by 100).
                                    // Later riders on the same track use them as pacing targets.
                                    // Totals are kept by player number, whatever the ride order.
                                    totalTimes[slots[bikes[humanIndex]]] += lapTimes[humanIndex] =
                                        (int)(sleepTime / delay);
                                    // Keeps the fastest time on this track among players so far,
                                    // shown to the next rider.
                                    if (displayTime < 0 || displayTime > seconds) {
                                        displayTime = seconds;
                                    }
                                    nextState = 2;
                                    // When every registered player has ridden this track, all rows
                                    // are refilled and the next track starts at the slot menu.
                                    // After the last track the season ends.
                                    if (playerCount >= slotCount) {
                                        if (++level < trackCount) {
                                            for (int i = 0; i < slotCount; i++) {
                                                playerName(i);
                                            }
                                            playerCount = 0;
                                            break;
                                        }
                                        // The lowest total wins; winnerIndex is the ride-order
                                        // index, so the winner screen can find its bike through
                                        // bikes.
                                        int bestTime = Integer.MAX_VALUE;
                                        for (int j = 0; j < slotCount; j++) {
                                            if (totalTimes[slots[bikes[j]]] < bestTime) {
                                                bestTime = totalTimes[slots[bikes[
                                                    winnerIndex = j]]];
                                            }
                                        }
                                        nextState = 15;
                                    }
                                    break;
                                // Time trial: a time slower than a stored best returns to the
                                // header of the same track without saving or advancing.
                                case 2:
                                    nextState = 7;
                                    if (displayTime >= 0 && displayTime < seconds) {
                                        break;
                                    }
                                    bestTimes[level] = seconds;
                                    saveInts(bestTimesIndex, bestTimes);
                                    if (++level >= trackCount) {
                                        winnerIndex = 0;
                                        nextState = 15;
                                    }
                                    break;
                                default:
                                    break;
                                }
                                // The track and totals are saved after every finished race, so
                                // Continue can resume the season.
                                saveInt(trackIndex, level);
                                saveInts(totalTimesIndex, totalTimes);
                            } else {
                                // Marks this lap as counted until the course is wound back.
                                anchorX = scrollX;
                            }
                        }
                    }
                }
                // Each rider's path starts as one flat segment under its bike; ramps below may
                // extend it.
                for (int i = 0; i < playerCount; i++) {
                    rangeEnd[i] = rangeStart[i] = 0;
                    pathX[i][0] = positionX[i];
                    pathX[i][1] = positionX[i] +
                        frameWidths[i][frameIndex[i]];
                    pathY[i][0] = pathY[i][1] = groundY[i];
                    lastSeg[i] = -1;
                }
                // Cleared each frame, so only mud seen on screen this frame slows riders.
                hazardHeight = hazardWidth = hazardTop = hazardX = 0;
                for (int seg = 0; seg < segmentCount; seg++) {
                    int[] piece = track[seg];
                    // Segments are in rising x; those starting right of the screen are skipped
                    // here, and those ending left of it are skipped below.
                    if (piece[0] >= scrollX + 128) {
                        continue;
                    }
                    int type = piece[1];
                    if (type < 0) {
                        // mud: patch count in the upper bits, lanes in the lower two
                        int count = -(type >> 2);
                        // With 3 patches and a mud image 20 px wide the hazard spans 60 px.
                        int width = mudWidth * count;
                        if (piece[0] + width < scrollX) {
                            continue;
                        }
                        hazardWidth = width;
                        int mx = (hazardX = piece[0]) - scrollX;
                        // Lane bits choose the band that slows riders: 1 the upper band from y 89,
                        // 2 the lower band ending at 150, 3 the whole road from 89 to 150.
                        switch (type & 3) {
                        case 1:
                            hazardTop = 89;
                            hazardHeight = mudHeight;
                            break;
                        case 2:
                            hazardTop = 150 - (hazardHeight = mudHeight);
                            break;
                        case 3:
                            hazardTop = 89;
                            hazardHeight = 61;
                            break;
                        default:
                            break;
                        }
                        // Draws count patches side by side in each band the lane bits select.
                        do {
                            if ((type & 1) != 0) {
                                g.drawImage(mudImage, mx, 89, Graphics.TOP |
                                    Graphics.LEFT);
                            }
                            if ((type & 2) != 0) {
                                g.drawImage(mudImage, mx, 150, Graphics.BOTTOM |
                                    Graphics.LEFT);
                            }
                            mx += mudWidth;
                        } while (--count > 0);
                    } else {
                        // Ramp: its image is drawn and every rider overlapping it is lifted onto
                        // its surface.
                        int rampKind = type % 3;
                        if (piece[0] + obstacleWidths[rampKind] < scrollX) {
                            continue;
                        }
                        int[] profile = jumpProfiles[rampKind];
                        int jumpHeight = profile[1];
                        int barHeight = barImages[rampKind].getHeight();
                        // The ramp's top sits at boardY - jumpHeight. boardY comes from the first
                        // lane and is kept at or below y 89, and the ramp's bottom is kept from
                        // passing y 150.
                        int boardY = 99 + 61 / (playerCount + 1) -
                            (barHeight - jumpHeight) / 2;
                        if (boardY < 89) {
                            boardY = 89;
                        }
                        g.drawImage(barImages[rampKind], piece[0] - scrollX,
                            (boardY - jumpHeight) > (150 - barHeight)?
                            150 - barHeight: boardY - jumpHeight,
                            Graphics.TOP | Graphics.LEFT);
                        int barWidth = obstacleWidths[rampKind];
                        // Rebuilds the rider's path along the ramp and lifts posY to the ramp
                        // surface; riders clear of this ramp keep their flat path.
                        for (int j = 0; j < playerCount; j++) {
                            int pathEnd = rangeEnd[j];
                            int pathStart = rangeStart[j];
                            int[] px = pathX[j];
                            int[] py = pathY[j];
                            int ground = groundY[j];
                            int back = positionX[j];
                            int frame = frameIndex[j];
                            int front = back + frameWidths[j][frame];
                            int left = piece[0] - scrollX;
                            int right = left + barWidth;
                            // The three tests together catch the front edge inside the ramp, the
                            // back edge inside it, or the bike covering it.
                            if ((front < right && front > left) ||
                                (back > left && back < right) ||
                                (back < right && front > left)) {
                                // A bike on the ground shows frame 3 when it reaches a ramp,
                                // unless it is already at frame 4 on it.
                                if (!airborne[j] && frame != 4) {
                                    frame = 3;
                                    frameIndex[j] = 3;
                                }
                                px[0] = back;
                                int tip = back + frameWidths[j][frame];
                                px[1] = left;
                                px[2] = tip;
                                // Rise along the climb is proportional: for kind 0, with height 7
                                // over 26 px, a tip 13 px onto the ramp rises 13 * 7 / 26 = 3.
                                int climb = (tip - left) * jumpHeight / profile[2];
                                py[2] = ground - climb;
                                pathEnd = 1;
                                jumpSeg[j] = (byte)seg;
                                // follow the ramp: up, flat top, down, off
                                if (climb > jumpHeight) {
                                    px[2] = left + profile[2];
                                    py[2] = ground - jumpHeight;
                                    px[3] = tip;
                                    py[3] = ground - jumpHeight;
                                    pathEnd = 2;
                                    // Past the flat top the surface falls by profile[4] over the
                                    // rest of the ramp and is never drawn below the ground.
                                    if (tip > left + profile[3]) {
                                        px[3] = left + profile[3];
                                        px[4] = tip;
                                        py[4] = ground - (barWidth == profile[3]? 0:
                                            jumpHeight - (tip - left - profile[3]) *
                                            profile[4] / (barWidth - profile[3]));
                                        // The drop is clamped so the path never goes below the
                                        // lane.
                                        if (py[4] > ground) {
                                            py[4] = ground;
                                        }
                                        pathEnd = 3;
                                        // Past the ramp's end the path returns to ground level.
                                        if (tip > left + barWidth) {
                                            px[4] = left + barWidth;
                                            px[5] = tip;
                                            py[5] = ground;
                                            pathEnd = 4;
                                        }
                                    }
                                }
                                // The back edge decides which path point the dirt drawing starts
                                // from: on the climb, the top, the slope down or past the ramp.
                                if (back > left) {
                                    if (back < left + profile[2]) {
                                        px[1] = back;
                                        py[1] = ground - (back - left) *
                                            jumpHeight / profile[2];
                                        pathStart = 1;
                                        lastSeg[j] = (byte)seg;
                                    } else if (back < left + profile[3]) {
                                        px[2] = back;
                                        py[2] = ground - jumpHeight;
                                        pathStart = 2;
                                    } else if (back < left + barWidth) {
                                        px[3] = back;
                                        py[3] = ground - (barWidth == profile[3]? 0:
                                            jumpHeight - (back - left - profile[3]) *
                                            profile[4] / (barWidth - profile[3]));
                                        if (py[3] > ground) {
                                            py[3] = ground;
                                        }
                                        pathStart = 3;
                                    } else {
                                        px[4] = back;
                                        py[4] = ground;
                                        pathStart = 4;
                                    }
                                }
                                // On the ground, the bike height comes from the last path segment,
                                // using reach in place of an offset; a zero-length segment uses
                                // reach itself. When this y is above the bike, posY takes it. The
                                // front test adds bumpOffsets and switches to frame 4; the rear
                                // test uses reachOffsets.
                                if (!airborne[j] && (frame == 3 || frame == 4)) {
                                    int reach, span, surface;
                                    if ((reach = tip - left) > 0 &&
                                        (surface = ((span = px[pathEnd + 1] - px[pathEnd]) == 0?
                                        reach: ((py[pathEnd + 1] - py[pathEnd]) * reach +
                                        span * py[pathEnd]) / span) +
                                        bumpOffsets[frame - 3]) < posY[j]) {
                                        posY[j] = surface;
                                        frameIndex[j] = 4;
                                    } else if ((reach = back + reachOffsets[frame] - left) > 0 &&
                                        (surface = (span = px[pathEnd + 1] - px[pathEnd]) == 0?
                                        reach: ((py[pathEnd + 1] - py[pathEnd]) * reach +
                                        span * py[pathEnd]) / span) < posY[j]) {
                                        posY[j] = surface;
                                    }
                                }
                            }
                            // Once the back edge has left this ramp, its pending jump is dropped.
                            if (back >= right && jumpSeg[j] == seg) {
                                jumpSeg[j] = -1;
                            }
                            rangeEnd[j] = pathEnd;
                            rangeStart[j] = pathStart;
                        }
                    }
                }
                // Countdown: each count image stays for about a second of frames. In the delay-0
                // states 11 and 12 the image is drawn without the countdown running.
                if (starting) {
                    if (delay != 0 && countStep < 4) {
                        g.drawImage(countImage, 64, 0,
                            Graphics.TOP | Graphics.HCENTER);
                        if (--countdownTimer < 0) {
                            countImage = loadImage("Count" + Integer.toString(++countStep));
                            // Frames left in the second: 1000 ms minus the time this frame has
                            // used, divided by the frame delay; 20 ms used gives 9.
                            countdownTimer = (int)((1000 - System.currentTimeMillis() + t) / delay);
                            // After Count3 the countdown ends and all riders are lined up at x 16.
                            // Count4 stays loaded and is drawn at finishX on the course.
                            starting = countStep < 4;
                            if (!starting) {
                                for (int i = 0; i < playerCount; i++) {
                                    positionX[i] = 16;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < playerCount; i++) {
                        g.drawImage(motoFrames[i][0], positionX[i], posY[i],
                            Graphics.BOTTOM | Graphics.LEFT);
                    }
                    break;
                }
                // Riders that are not crashing draw their dirt path and bike, then run ground,
                // jump, collision and launch logic; crashing riders play their crash images.
                for (int i = 0; i < playerCount; i++) {
                    if (crashState[i] < 0) {
                        g.setColor(0x6b472e);
                        int q = rangeStart[i];
                        int k = rangeEnd[i];
                        int[] px = pathX[i];
                        int[] py = pathY[i];
                        // the dirt track under the bike
                        for (int m = q; m <= k; m++) {
                            for (int j = 11; j > -2; j--) {
                                // Only the first path segment is tapered; shadeSteps shortens its
                                // left end most in the middle rows, rounding the start of the
                                // 13-row dirt band.
                                int taper = (m == q) ? shadeSteps[(j >= 6) ?
                                    (11 - j) : j + 2] : 0;
                                g.drawLine(px[m] - taper, py[m] - j,
                                    px[m + 1] + taper - 6, py[m + 1] - j);
                            }
                        }
                        g.drawImage(motoFrames[i][frameIndex[i]],
                            positionX[i], posY[i],
                            Graphics.BOTTOM | Graphics.LEFT);
                        // On the ground, the spray animation swaps every 8 frames below absolute
                        // speed 10 and every 4 frames from 10 to 19; speed 11 gives 8 / 2 = 4.
                        if (posY[i] == groundY[i]) {
                            g.drawImage(dirtImages[wheelFrame[i]],
                                positionX[i], posY[i], Graphics.BOTTOM |
                                Graphics.RIGHT);
                            q = speed + speedDelta[i];
                            if (q < 0) {
                                q = -q;
                            }
                            if ((wheelTimer[i] = (wheelTimer[i] + 1) %
                                (8 / (q / 10 + 1))) == 0) {
                                wheelFrame[i] = (wheelFrame[i] + 1) % 2;
                            }
                            // A grounded bike whose bottom lies in the mud band and whose front
                            // edge is inside the mud's course span drops to absolute speed 3. For
                            // the human this also stops any speed change in progress.
                            if ((q = posY[i] - hazardTop) >= 0 &&
                                q <= hazardHeight && ((q = (positionX[i] +
                                frameWidths[i][frameIndex[i]] -
                                hazardX) + scrollX) > 0) && q < hazardWidth) {
                                if (i == humanIndex) {
                                    this.accelDir = 0;
                                    setSpeed(3);
                                } else {
                                    speedDelta[i] = 3 - speed;
                                }
                            }
                        }
                        // Jump height is linear in scrolled distance from the top: at n =
                        // -jumpLength posY is groundY, at n = 0 it is jumpStartY, and it lands
                        // again at +jumpLength.
                        if (airborne[i]) {
                            int n = scrollX - jumpStartX[i];
                            q = n * jumpDelta[i] / jumpLength[i];
                            if (q < 0) {
                                q *= -1;
                            }
                            posY[i] = jumpStartY[i] + q;
                            if (posY[i] >= groundY[i]) {
                                posY[i] = groundY[i];
                                airborne[i] = false;
                                frameIndex[i] = 0;
                                // In multi-player mode a paced rider, on landing, gets the speed
                                // needed to cover the distance left in the time left of its
                                // recorded lapTimes. With 3000 px left, 30000 ms left and 100 ms
                                // frames that is 3000 * 100 / 30000 = 10 px per frame absolute.
                                if (gameMode == 1 && i != humanIndex) {
                                    q = (int)(lapTimes[i] * delay -
                                        sleepTime);
                                    if (q != 0) {
                                        speedDelta[i] = (int)((startX *
                                            (2 - lapCount + 1) - scrollX -
                                            positionX[i] + 16) * delay / q)
                                            - speed;
                                    }
                                }
                            } else {
                                // Rising shows frame 4, the top frame 0, falling frame 6.
                                frameIndex[i] = n < 0? 4: n == 0? 0: 6;
                            }
                        } else {
                            // Collisions are tested only between the human and another rider, both
                            // on the ground and less than 12 px apart vertically.
                            if (i != humanIndex) {
                                if (posY[i] == groundY[i] &&
                                    posY[humanIndex] == groundY[humanIndex] &&
                                    ((q = posY[i] - posY[humanIndex]) < 0? -q: q) < 12) {
                                    // Rider i runs into the human: the human crashes and the
                                    // scroll stops. Without roll images, rider i is slowed to
                                    // absolute 3 instead.
                                    q = checkPassing(i, humanIndex);
                                    if (q == 0) {
                                        setSpeed(0);
                                    } else if (q > 0) {
                                        speedDelta[i] = q - speed;
                                    }
                                    // The human runs into rider i: that rider crashes and stops.
                                    // Without roll images, the human drops to speed 3.
                                    q = checkPassing(humanIndex, i);
                                    if (q == 0) {
                                        speedDelta[i] = -speed;
                                    } else if (q > 0) {
                                        setSpeed(q);
                                    }
                                }
                            }
                            // A ramp found under a grounded bike launches a jump sized by absolute
                            // speed n.
                            if ((q = jumpSeg[i]) >= 0) {
                                q = track[q][1] % 3;
                                int n = speed + speedDelta[i];
                                // Jump half-length grows with speed: (ramp width * (2n + 2) / 8 +
                                // bike width) / 2, so at speed 3 it is half the ramp plus the
                                // bike.
                                jumpLength[i] = (obstacleWidths[q] *
                                    (2 * n + 11 - 9) / 8 + frameWidths[i][0]) / 2;
                                jumpStartX[i] = jumpLength[i] + scrollX;
                                // Top height blends from ground minus ramp height at speed 3 to 45
                                // plus the bike image height at speed 11.
                                jumpStartY[i] = ((45 + motoFrames[i][0].
                                    getHeight()) * (n - 3) + (groundY[i] -
                                    jumpProfiles[q][1]) * (11 - n)) / 8;
                                jumpDelta[i] = groundY[i] - jumpStartY[i];
                                airborne[i] = true;
                                jumpSeg[i] = -1;
                            }
                        }
                        // Positions move by relative speed, so a rider at the scroll speed stays
                        // put on screen.
                        positionX[i] += speedDelta[i];
                    } else {
                        int q;
                        // The crash runs through images 0 to 4 at one frame each, except image 4,
                        // which stays 30 frames (3 s at 100 ms). After that the rider returns to
                        // its lane at absolute speed 3.
                        if ((q = crashState[i]) < 5) {
                            // Image 4 is anchored at its top, the others at the bike's bottom.
                            g.drawImage(crashImages[i][q], positionX[i],
                                posY[i], (q == 4? Graphics.TOP: Graphics.BOTTOM) | Graphics.LEFT);
                        }
                        // Each crash image lasts crashTimer frames, and entering image 4 sets 30
                        // of them. When the crash ends the rider is back in its lane with frame 0.
                        if (--crashTimer[i] <= 0) {
                            if (++crashState[i] == 4) {
                                crashTimer[i] = 30;
                            } else {
                                crashTimer[i] = 1;
                                if (crashState[i] >= 5) {
                                    if (i == humanIndex) {
                                        setSpeed(3);
                                    } else {
                                        speedDelta[i] = 3 - speed;
                                    }
                                    posY[i] = groundY[i];
                                    crashState[i] = -1;
                                    frameIndex[i] = 0;
                                }
                            }
                        }
                        positionX[i] += speedDelta[i];
                    }
                }
                // Lane change: frame 1 moves up and frame 2 moves down by speed pixels per frame,
                // so faster riding changes lane faster. At the band edges 99 or 147 the move stops
                // and the frame returns to 0.
                if (!airborne[humanIndex]) {
                    int q = groundY[humanIndex];
                    if (frameIndex[humanIndex] == 1) {
                        q -= speed;
                        if (q < 99) {
                            q = 99;
                            frameIndex[humanIndex] = 0;
                        }
                    }
                    if (frameIndex[humanIndex] == 2) {
                        q += speed;
                        if (q > 147) {
                            q = 147;
                            frameIndex[humanIndex] = 0;
                        }
                    }
                    if (q != groundY[humanIndex]) {
                        groundY[humanIndex] = posY[humanIndex] = q;
                    }
                }
                // Speed changes only on the ground. accelTimer counts 3 down to -1, so speed steps
                // by 1 every fourth frame and stops at 3 or 11.
                if (posY[humanIndex] == groundY[humanIndex]) {
                    if (accelDir != 0) {
                        if (--accelTimer < 0) {
                            accelTimer = 3;
                            int q;
                            if ((q = speed + accelDir) >= 3 &&
                                q <= 11) {
                                setSpeed(q);
                            } else {
                                accelDir = 0;
                            }
                        }
                    }
                    int q;
                    // Only the rider next to the human by index, and in this race, is checked. When
                    // it returns a y, the human is pushed back to 12 px away from that rider.
                    if ((humanIndex > 0 && (q = findSafeLaneY(-1)) > 0) ||
                        (humanIndex < playerCount - 1 && (q = findSafeLaneY(1)) > 0)) {
                        posY[humanIndex] = groundY[humanIndex] = q;
                    }
                }
                // Background scrolls left at the scroll speed, wrapping every 128 px.
                bgOffset = (bgOffset - speed) % 128;
                scrollX += speed;
                frameCount++;
                // One frame adds one frame delay to the race clock.
                sleepTime += delay;
                // If the device reports it cannot vibrate, vibration is switched off for good.
                if (vibrateMode != 0 && (speed == 0 || vibrateMode < 0)) {
                    if (!Display.getDisplay(midlet).vibrate(speed == 0? 0:
                        200)) {
                        vibrateMode = 0;
                    }
                }
                // Championship computer: each frame one randomly chosen computer rider that is not
                // crashing gets its relative speed nudged.
                if (gameMode == 0) {
                    // only steer when some rider besides the player is riding
                    boolean canSteer = false;
                    for (int i = 0; i < playerCount; i++) {
                        if (i != humanIndex && crashState[i] < 0) {
                            canSteer = true;
                        }
                    }
                    if (canSteer) {
                        int next;
                        do {
                            // randomInt may return playerCount itself; the loop keeps drawing
                            // until it lands on a suitable rider.
                            next = randomInt(playerCount);
                        } while (next == humanIndex || crashState[next] >= 0);
                        int q;
                        // A rider fallen off the left edge is held just outside and sped up by 3;
                        // one past the right edge is held at x 129 and slowed by 1.
                        if (positionX[next] + frameWidths[next][frameIndex[next]] < 0) {
                            q = 3;
                            positionX[next] = -1 -
                                frameWidths[next][frameIndex[next]];
                        } else if (positionX[next] > 128) {
                            q = -1;
                            positionX[next] = 129;
                        } else if (speed + speedDelta[next] >= 11) {
                            q = -1;
                        } else if (speed == 3 && speedDelta[next] < 0) {
                            q = 1;
                        } else {
                            do {
                                q = randomInt(3) - 1;
                            } while (q == 0);
                        }
                        // Keeps the rider's absolute speed at 1 or more: if the nudge would reach
                        // 0, the delta becomes 1 - speed, making it exactly 1.
                        if (speed + (speedDelta[next] + q) <= 0) {
                            q = 1 - speed - speedDelta[next];
                        }
                        speedDelta[next] += q;
                    }
                }
                inputMode = 5;
                break;
            }
            case 14: {
                drawBackground();
                g.setColor(0x000000);
                // The text box fills whole lines from the bottom; a 13-pixel font gives 12 lines,
                // 156 px, starting at y 4.
                int numLines = 160 / lineHeight;
                int textHeight = numLines * lineHeight;
                int y = 160 - textHeight;
                g.fillRect(0, y, 128, textHeight);
                g.setColor(0xffffff);
                g.setFont(bodyFont);
                // scrollOffset is not capped on key presses, so past the end fewer lines, or none,
                // are drawn.
                int maxI = numLines + scrollOffset;
                if (maxI > textLines.length) {
                    maxI = textLines.length;
                }
                for (int j = scrollOffset; j < maxI; j++) {
                    g.drawString(textLines[j], 0, y,
                        Graphics.TOP | Graphics.LEFT);
                    y += lineHeight;
                }
                inputMode = 7;
                break;
            }
            // Season over: the saved track becomes -1, so the constructor will hide Continue next
            // time.
            case 15:
                loadMenuImages();
                // countImage is reused to hold the winner's bike picture.
                saveInt(trackIndex, -1);
                countImage = loadImage("Moto" + Integer.toString(bikes[winnerIndex]) + "0");
                // the winner's bike bounces: hazardTop is its y, mudHeight its step
                hazardTop = 160;
                mudHeight = -3;
                nextState = 16;
                inputMode = 8;
            case 16: {
                drawHeader(winnerLabel[language], -1);
                g.drawImage(countImage, 64, hazardTop,
                    Graphics.BOTTOM | Graphics.HCENTER);
                hazardTop += mudHeight;
                // The picture bounces 3 px per frame between the bottom edge and the lowest y
                // where it clears the title.
                if (hazardTop > 160) {
                    hazardTop = 160;
                    mudHeight = -mudHeight;
                }
                int top = titleFont.getHeight() + countImage.getHeight();
                if (hazardTop < top) {
                    hazardTop = top;
                    mudHeight = -mudHeight;
                }
                break;
            }
            // Exit: ends the loop so the MIDlet is told it is destroyed.
            case 17:
                inputMode = 0;
                active = false;
                break;
            default:
                break;
            }

            // Menu on the left soft key; on the right, Continue while paused or Pause while
            // riding, hidden during the countdown.
            g.setColor(0xffffff);
            g.setFont(smallFont);
            if (menuVisible) {
                g.drawString(menuLabel[language], 0, 160, Graphics.BOTTOM |
                    Graphics.LEFT);
                if (!starting || paused) {
                    g.drawString((paused? continueLabel[language]: pauseLabel[language]),
                        128, 160, Graphics.BOTTOM |
                        Graphics.RIGHT);
                }
            }
            // repaint only queues paint, which copies the buffer to the screen.
            repaint();
            // A delay of 0 waits until notified. Otherwise only the rest of the frame is slept:
            // 100 ms with 30 used waits 70, and an overrun frame does not wait. A key notify ends
            // the wait early.
            if (delay == 0 || (delay += t - System.currentTimeMillis()) > 0) {
                synchronized(lock) {
                    try {
                        lock.wait(delay);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } while (active);
        midlet.notifyDestroyed();
    }
    private String[] helpText;
    private int smallFontHeight;
    private String[] aboutText;
    private String[] textLines;
    /**
     * Reads one int record, creating it as -1 when missing.
     */
    final private int loadInt(RecordStore r, int id)
        throws RecordStoreException {
        int[] n = new int[1];
        loadInts(r, id, n);
        return n[0];
    }
    private boolean paused;
    /**
     * Reads the resource for the current language into lines that fit 128 px in bodyFont. Any read
     * error ends reading and keeps what was read; empty text gives one empty line.
     */
    final private String[] loadText(String s) {
        byte[] b = new byte[256];
        StringBuffer sb = new StringBuffer();
        try {
            InputStream is = getClass().getResourceAsStream("/Bigfoot160/" +
                s + helpFileSuffixes[language]);
            if (is != null) {
                int n;
                while ((n = is.read(b, 0, 256)) != -1) {
                    for (int i = 0; i < n; i++) {
                        char c;
                        // Control characters other than newline are dropped.
                        if ((c = (char)(b[i] & 0xff)) < ' ' && c != '\n') {
                            continue;
                        }
                        // single byte Cyrillic to Unicode
                        if (c > 191) {
                            c += (1040 - 192);
                        }
                        sb.append(c);
                    }
                }
                is.close();
            }
        } catch (Exception e) {
        }
        int len = sb.length();
        if (len == 0) {
            return new String[] { "" };
        }
        char[] chars = new char[len];
        sb.getChars(0, len, chars, 0);
        Vector lines = new Vector();
        int breakAt = 0;
        int wordStart = 0;
        // Each pass of the inner loop emits one line and moves wordStart to just after its break.
        while (wordStart < len) {
            for (int i = wordStart; ; i++) {
                char c = '\0';
                // Stops at each space, each newline and the end of the text, where c stays '\0'.
                if (i < len && (c = chars[i]) != ' ' && c != '\n') {
                    continue;
                }
                // n is the width from wordStart to i minus 128; 0 or less means the text so far
                // fits.
                int n = bodyFont.charsWidth(chars, wordStart,
                    i - wordStart) - 128;
                // Fits and more may follow: remember the space as a break and keep scanning.
                if (n <= 0 && c == ' ') {
                    breakAt = i;
                    continue;
                }
                sb.setLength(0);
                // Fits at a newline or the end, so the line breaks here.
                if (n <= 0) {
                    breakAt = i;
                }
                // Nothing fits and no earlier break is on this line, so the word is cut at the
                // longest prefix that fits.
                if (breakAt < wordStart) {
                    // no break fits on the line: cut the word
                    for (breakAt = i; bodyFont.charsWidth(chars, wordStart,
                        breakAt - wordStart) > 128; breakAt--) {
                    }
                    sb.append(chars, wordStart, breakAt - wordStart);
                    // Moved back one so the next line starts at the cut character rather than
                    // skipping it.
                    --breakAt;
                } else {
                    sb.append(chars, wordStart, breakAt - wordStart);
                    // Only lines broken for width, with a gap between words, are justified. Lines
                    // ended by a newline or the end of the text keep ragged spacing.
                    if (n > 0 && sb.toString().trim().indexOf(' ') > 0) {
                        // justify by widening the gaps between words
                        int pos = 0;
                        boolean inWord = false;
                        // Extra spaces are the leftover width divided by the width of a space: 9
                        // px left with 3-pixel spaces adds 3.
                        int spaces = (128 - bodyFont.charsWidth(chars,
                            wordStart, breakAt - wordStart)) / bodyFont.charWidth(' ');
                        while (spaces > 0) {
                            // Adds one space after each word's gap, left to right, starting over
                            // at the line's start until all extras are placed.
                            if (sb.charAt(pos) == ' ') {
                                if (inWord) {
                                    sb.insert(pos, ' ');
                                    inWord = false;
                                    spaces--;
                                    continue;
                                }
                            } else {
                                inWord = true;
                            }
                            if (++pos >= sb.length()) {
                                inWord = false;
                                pos = 0;
                            }
                        }
                    }
                }
                lines.addElement(sb.toString());
                // The break character, a space or newline, is not carried onto the next line.
                wordStart = breakAt + 1;
                break;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    /**
     * Resources live under /Bigfoot160/ as PNG; a missing image gives null, which callers test.
     */
    final private Image loadImage(String name) {
        try {
            return Image.createImage("/Bigfoot160/" + name + ".png");
        } catch (IOException x) {
            return null;
        }
    }
    /**
     * Loads name0, name1, ... into every slot of images. Widths and heights go into the optional
     * arrays, with 0 for a missing image.
     */
    final private void loadImages(String name, Image[] images, int[] width, int[] height) {
        for (int i = 0, imax = images.length; i < imax; i++) {
            images[i] = loadImage(name + Integer.toString(i));
                if (width != null) {
                    width[i] = images[i] == null? 0: images[i].getWidth();
                }
                if (height != null) {
                    height[i] = images[i] == null? 0: images[i].getHeight();
                }
        }
    }
    /**
     * Dropped before each race setup so the new track loads only the ramp kinds it uses.
     */
    final private void releaseBarImages() {
        for (int i = 0; i < 3; i++) {
            barImages[i] = null;
        }
        System.gc();
    }
    /**
     * Dropped before the menu images load; ramp images are left to releaseBarImages.
     */
    final private void releaseGameImages() {
        bgImage = countImage = lineImage = mudImage = null;
        for (int i = 0, j; i < maxPlayers; i++) {
            for (j = 0; j < 7; j++) {
                motoFrames[i][j] = null;
            }
            for (j = 0; j < 5; j++) {
                crashImages[i][j] = null;
            }
        }
        for (int i = 0; i < 2; i++) {
            dirtImages[i] = null;
        }
        for (int i = 0; i < 2; i++) {
            billboardImages[i] = null;
        }
        System.gc();
    }
    /**
     * scrollX at the last counted crossing, or Integer.MAX_VALUE once the course has wound back,
     * which allows the next crossing to count.
     */
    private int anchorX;
    /**
     * Pixel shortening of the dirt band's first segment, row by row.
     */
    private static final int[] shadeSteps = { 0, 1, 3, 5, 5, 6, 6, 6 };
    private Random random;
    private int wheelTimer[] = new int[maxPlayers];
    private int wheelFrame[] = new int[maxPlayers];
    /**
     * Frames left before the next count image loads.
     */
    private int countdownTimer;
    /**
     * scrollX at race start; it also serves as the course length of one lap when pacing riders.
     */
    private int startX;
    /**
     * These hazard fields hold the mud area during a race; the winner screen reuses hazardTop as
     * the bike's y and mudHeight as its step.
     */
    private int hazardX;
    private int hazardTop;
    private int hazardHeight;
    /**
     * Saves one int as a 4-byte record.
     */
    final private void saveInt(int id, int n) {
        int[] record = new int[1];
        record[0] = n;
        saveInts(id, record);
    }
    /**
     * Mirrors loadInts: byte 4k+3 gets bits 24-31 and byte 4k bits 0-7, so 300 is written as 2C 01
     * 00 00.
     */
    final private void saveInts(int id, int[] n) {
        byte[] b = new byte[n.length * 4];
        for (int k = 0; k < n.length; k++) {
            int j = 4 * k + 4;
            for (int i = 0; i < 4; i++) {
                b[--j] = (byte)(n[k] >> (3 - i) * 8);
            }
        }
        writeRecord(id, b);
    }
    /**
     * Overwrites record id in the existing store without creating it; any store error is ignored
     * and that value is not saved.
     */
    final private void writeRecord(int id, byte[] b) {
        RecordStore r;
        try {
            (r = RecordStore.openRecordStore("Settings", false)).
                setRecord(id, b, 0, b.length);
            r.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
    /**
     * Record ids in the "Settings" store; record 1 holds the sound mode.
     */
    private static final int vibrateIndex = 2;
    private static final int gameModeIndex = 3;
    private static final int trackIndex = 4;
    private static final int languageIndex = 5;
    private static final int bestTimesIndex = 6;
    private static final int totalTimesIndex = 7;
    private static final int slotsIndex = 8;
    private int frameCount;
    private MIDlet midlet;
    private boolean starting;
    /**
     * Monitor the loop waits on between frames; key handlers notify it to run the next state at
     * once.
     */
    private Object lock;
    /**
     * Clears the screen black and draws the 128x160 buffer centred, so larger screens get a
     * border.
     */
    final public void paint(Graphics g) {
        int height;
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), height = getHeight());
        g.drawImage(buffer, (getWidth() - 128) / 2,
        (height - 160) / 2, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Loads the saved settings, checks for vibration, sizes the fonts and menus, then starts the
     * game thread at the first splash screen.
     */
    public MotoCanvas(MIDlet m) {
        midlet = m;
        setFullScreenMode(true);
        buffer = Image.createImage(128, 160);
        g = buffer.getGraphics();
        bodyFont = g.getFont();
        lineHeight = bodyFont.getHeight();
        vibrateMode = 1;
        // start up
        try {
            // Opened with create set to true, so the first run makes an empty store and each load
            // below adds its record as -1.
            RecordStore rs = RecordStore.openRecordStore("Settings", true);
            soundMode = (byte)loadInt(rs, 1);
            vibrateMode = (byte)loadInt(rs, vibrateIndex);
            gameMode = loadInt(rs, gameModeIndex);
            level = loadInt(rs, trackIndex);
            // A new store gives -1, which falls back to English.
            if ((language = loadInt(rs, languageIndex)) < 0) {
                language = 0;
            }
            loadInts(rs, bestTimesIndex, bestTimes);
            loadInts(rs, totalTimesIndex, totalTimes);
            // The slots record is raw bytes, one per bike; when missing, every bike starts free.
            try {
                rs.getRecord(slotsIndex, slots, 0);
            } catch (RecordStoreException e) {
                for (int i = 0; i < maxPlayers; i++) {
                    slots[i] = -1;
                }
                rs.addRecord(slots, 0, maxPlayers);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        // Overrides the saved sound setting.
        soundMode = 0;
        try {
            // vibrate(0) stops any vibration and returns false when the device cannot vibrate,
            // which hides the setting.
            if (!Display.getDisplay(midlet).vibrate(0)) {
                vibrateMode = 0;
            }
        } catch (Exception e) {
            vibrateMode = 0;
        }
        // The slot menu's last row is always Exit; rows 0 to 4 are set as players register.
        resetSlotMenu();
        setMenuItem(4, 5, exitLabel);
        // set menu font: the first one in which every menu fits the screen
        int fontCount = fontSizes.length * 2;
        int menuCount = menuItems[0].length * languageCount;
        // Each candidate font is checked against every menu in every language: row height must fit
        // 160 / rows, and every item must be narrower than 128. Menu 4 with 6 rows allows 26 px
        // per row.
        for (int i = 0; i < fontCount; i++) {
            menuFont = Font.getFont(Font.FACE_SYSTEM,
                (i < fontSizes.length? Font.STYLE_BOLD: Font.STYLE_PLAIN),
                fontSizes[i % fontSizes.length]);
            int h = menuFont.getHeight();
            int j;
            for (j = 0; j < menuCount; j++) {
                String[] s = menuItems[j % languageCount][j / languageCount];
                if (h > 160 / s.length) {
                    break;
                }
                int k;
                for (k = 0; k < s.length &&
                    (s[k] == null || menuFont.stringWidth(s[k]) < 128); k++) {
                }
                if (k < s.length) {
                    break;
                }
            }
            // Stops at the first font where every menu passed; if none passes, the plain small
            // font from the last try stays.
            if (j >= menuCount) {
                break;
            }
        }
        // set small font
        smallFontHeight = (smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight();
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_LARGE);
        // Starts on the main menu; Continue appears only when a saved season is past its first
        // track.
        currentItems = menuItems[language][0];
        itemCount = currentItems.length;
        setMenuItem(0, 1, level > 0? continueLabel: null);
        billboardIndex = cursor = menuBase = 0;
        paused = menuVisible = false;
        nextState = 0;
        inputMode = 0;
        // Nothing to resume yet, so Continue starts from the saved game mode and slots.
        savedState = -1;
        pendingState = 0;
        // startup
        random = new Random();
        lock = new Object();
        // The thread begins at state 0, the first splash screen.
        new Thread(this).start();
    }
    /**
     * Runs on the UI thread. It updates fields read by the game thread, and the notify at the end
     * wakes that thread for the new state.
     */
    final public void keyPressed(int code) {
        // break outer skips straight to the notify; return leaves without waking the loop.
        outer:
        if (menuVisible && (code == -6 || code == KEY_NUM1)) {
            // Left soft key or 1 during a race goes to the main menu with Continue set up to
            // resume.
            backToMenu();
            nextState = 3;
        } else if (menuVisible && (!starting || paused) && (code == -7 || code == KEY_NUM3)) {
            if (paused = !paused) {
                savedState = state;
                nextState = 12;
            } else {
                nextState = savedState;
                starting = false;
            }
        } else switch (inputMode) {
        // Any key on a header screen just wakes the loop, which moves on to the state already
        // chosen.
        case 1:
            break;
        case 3:
            switch (code) {
            case -3:
            case KEY_NUM4:
                // Left and right step humanIndex to the nearest free bike on that side; with none
                // free it stays and the screen just redraws.
                int j = humanIndex;
                do {
                    if (--j < 0) {
                        break outer;
                    }
                } while (slots[j] >= 0);
                humanIndex = j;
                break;
            case -4:
            case KEY_NUM6:
                j = humanIndex;
                do {
                    if (++j >= maxPlayers) {
                        break outer;
                    }
                } while (slots[j] >= 0);
                humanIndex = j;
                break;
            case -5:
            case KEY_NUM5:
                // Championship: the chosen bike and the next bike number, wrapping, become riders
                // 0 and 1, and slots records each bike's rider.
                if (gameMode == 0) {
                    j = humanIndex;
                    for (int i = 0; i < 2; i++) {
                        bikes[i] = (byte)j;
                        slots[j] = (byte)i;
                        j = (j + 1) % maxPlayers;
                    }
                    playerCount = 2;
                    nextState = 9;
                    humanIndex = 0;
                } else {
                    // Multi-player: the bike is given the next player number and the slot menu
                    // returns; a fourth player hides "New player".
                    showSlotMenu();
                    slots[humanIndex] = (byte)slotCount;
                    if (++slotCount >= maxPlayers) {
                        setMenuItem(4, 4, null);
                    }
                    nextState = 4;
                }
                // The bike assignments are saved after either choice.
                writeRecord(slotsIndex, slots);
                break;
            default:
                return;
            }
            break;
        // Text viewer: up and down scroll one line; select returns to the info menu still in
        // currentItems.
        case 7:
            switch (code) {
            case -1:
            case KEY_NUM2:
                if (scrollOffset <= 0) {
                    return;
                }
                scrollOffset--;
                break;
            case -2:
            case KEY_NUM8:
                scrollOffset++;
                break;
            case -5:
            case KEY_NUM5:
                nextState = 4;
                break;
            default:
                return;
            }
            break;
        // Riding: the key sets up a change that run applies, and keyReleased ends it.
        case 5:
            switch (code) {
            // accellerate
            case -4:
            case KEY_NUM6:
                // Speeding up needs the bike on the ground and below 11; the first step comes
                // after 4 frames.
                if (posY[humanIndex] == groundY[humanIndex] && speed <
                    11) {
                    accelTimer = 3;
                    accelDir = 1;
                }
                break;
            // decelerate
            case -3:
            case KEY_NUM4:
                if (posY[humanIndex] == groundY[humanIndex] && speed >
                    3) {
                    accelTimer = 3;
                    accelDir = -1;
                }
                break;
            // raise
            case -1:
            case KEY_NUM2:
                // A lane change starts only on flat riding (frame below 3), on the ground, and not
                // already at the edge of the road.
                if (frameIndex[humanIndex] < 3 &&
                    posY[humanIndex] == groundY[humanIndex] &&
                    posY[humanIndex] > 99) {
                    frameIndex[humanIndex] = 1;
                }
                break;
            // lower
            case -2:
            case KEY_NUM8:
                if (frameIndex[humanIndex] < 3 &&
                    posY[humanIndex] == groundY[humanIndex] &&
                    posY[humanIndex] < 147) {
                    frameIndex[humanIndex] = 2;
                }
                break;
            default:
                return;
            }
            break;
        // Menu navigation. Up skips hidden rows at once; down may land on a hidden row, which the
        // menu state moves past before drawing.
        case 2:
            switch (code) {
            // previous
            case -1:
            case KEY_NUM2:
                // Up from row 0 wraps to the last visible row.
                if (cursor == 0) {
                    cursor = itemCount;
                }
                while (cursor > 0 && currentItems[--cursor] == null) {
                }
                break;
            // next
            case -2:
            case KEY_NUM8:
                cursor++;
                if (cursor >= itemCount) {
                    cursor = 0;
                }
                break;
            // select
            case -5:
            case KEY_NUM5:
                // Flat action number: menu row plus menuBase.
                int item;
                // picking a game mode starts a new season
                if ((item = cursor + menuBase) != 8 && menuBase == 5) {
                    // Rows 0, 1 and 2 of the game-mode menu are saved as game modes 0, 1 and 2.
                    saveInt(gameModeIndex, cursor);
                    level = 0;
                    paused = false;
                    saveInt(trackIndex, 0);
                    for (int i = 0; i < maxPlayers; i++) {
                        slots[i] = -1;
                        totalTimes[i] = 0;
                    }
                    setMenuItem(0, 1, null);
                }
                // Each case sets up the screen or state that action leads to; menus change without
                // a state change because state 4 redraws whatever currentItems holds.
                switch (item) {
                case 0:
                    currentItems = menuItems[language][1];
                    itemCount = currentItems.length;
                    menuBase = 5;
                    break;
                // Continue resumes a saved state when one exists, otherwise restarts from the
                // saved game mode.
                case 1:     // continue
                    // A saved slot menu is reshown. Otherwise the race state is resumed after
                    // reloading the game images the menu released.
                    if (savedState >= 0) {
                        if ((nextState = savedState) == 4) {
                            showSlotMenu();
                        } else {
                            loadGameImages();
                        }
                        starting = false;
                        paused = false;
                        break;
                    }
                    // Without a saved state, the season is rebuilt from the saved slots: bikes is
                    // filled back from each bike's rider index.
                    switch (gameMode) {
                    case 0:
                        for (int i = 0; i < maxPlayers; i++) {
                            byte b;
                            if ((b = slots[i]) >= 0) {
                                bikes[b] = (byte)i;
                            }
                        }
                        playerCount = 2;
                        nextState = 9;
                        displayTime = -1;
                        humanIndex = 0;
                        break;
                    // Multi-player: every registered player gets a row back, and "New player"
                    // stays hidden so the season keeps its players.
                    case 1:
                        resetSlotMenu();
                        playerCount = 0;
                        slotCount = 0;
                        for (int i = 0; i < maxPlayers; i++) {
                            if (slots[i] >= 0) {
                                playerName(slotCount++);
                            }
                        }
                        showSlotMenu();
                        setMenuItem(4, 4, null);
                        break;
                    case 2:
                        humanIndex = 0;
                        bikes[0] = 1;
                        playerCount = 1;
                        nextState = 8;
                        break;
                    default:
                        break;
                    }
                    break;
                // Settings rows show the action their label names; a mode of 0 hides its row.
                case 2:
                    currentItems = menuItems[language][2];
                    itemCount = currentItems.length;
                    setMenuItem(2, 0, vibrateMode == 0? null:
                        vibrateMode < 0? vibrateOffLabel: vibrateOnLabel);
                    setMenuItem(2, 1, soundMode == 0? null:
                        soundMode < 0? soundOffLabel: soundOnLabel);
                    menuBase = 9;
                    cursor = 0;
                    break;
                case 3:
                    currentItems = menuItems[language][3];
                    itemCount = currentItems.length;
                    menuBase = 13;
                    cursor = 0;
                    break;
                case 4:
                    nextState = 6;      // exit
                    break;
                case 5:
                    humanIndex = 0;       // computer
                    displayTime = -1;
                    pendingSlot = -1;
                    gameMode = 0;
                    nextState = 5;
                    break;
                case 6:
                    resetSlotMenu();  // multi players
                    gameMode = 1;
                    nextState = 5;
                    humanIndex = 0;
                    playerCount = slotCount = pendingSlot = 0;
                    break;
                case 7:
                    humanIndex = 0;   // single players
                    bikes[humanIndex] = 1;
                    playerCount = 1;
                    gameMode = 2;
                    nextState = 8;
                    break;
                case 8:
                case 12:
                case 15:    // back to main menu
                    currentItems = menuItems[language][0];
                    itemCount = currentItems.length;
                    cursor = menuBase = 0;
                    break;
                case 9: // toggle vibration
                    setMenuItem(2, 0, (vibrateMode = (byte)-vibrateMode) < 0?
                        vibrateOffLabel: vibrateOnLabel);
                    saveInt(vibrateIndex, vibrateMode);
                    break;
                // Switching language shows the settings menu in the new language and reloads both
                // texts in it.
                case 11:
                    currentItems = menuItems[language =
                        (language + 1) % languageCount][2];
                    helpText = loadText("Help");
                    aboutText = loadText("About");
                    saveInt(languageIndex, language);
                    break;
                case 13:    // help
                    textLines = helpText;
                    nextState = 14;
                    scrollOffset = 0;
                    break;
                case 14:    // about
                    textLines = aboutText;
                    nextState = 14;
                    scrollOffset = 0;
                    break;
                // A player row: the player number is the row itself, so row 0 is player 1.
                case 16:
                case 17:
                case 18:
                case 19:    // start with the chosen player
                    // Riding needs at least two registered players.
                    if (slotCount < 2) {
                        return;
                    }
                    if (playerCount == 0) {
                        displayTime = -1;
                    }
                    // The bike registered to this player becomes the next rider in ride order and
                    // the one the keys control; earlier riders race again as paced riders.
                    for (int i = 0; i < maxPlayers; i++) {
                        if (slots[i] != cursor) {
                            continue;
                        }
                        bikes[humanIndex = playerCount++] = (byte)i;
                        break;
                    }
                    // The player's row stays hidden until all have ridden this track, and no one
                    // can register once riding has begun.
                    setMenuItem(4, cursor, null);
                    setMenuItem(4, 4, null);
                    nextState = 9;
                    break;
                // Picks the first free bike for the bike screen and shows the next player number
                // under it.
                case 20:    // new player
                    humanIndex = 0;
                    while (slots[humanIndex] >= 0) {
                        humanIndex++;
                    }
                    pendingSlot = slotCount;
                    nextState = 5;
                    break;
                case 21:
                    backToMenu();
                    break;
                default:
                    break;
                }
                // Every menu action wakes the loop, even when it chose no new state.
                break outer;
            default:
                return;
            }
            break;
        // Exit confirmation: left soft key, select, 1 or 5 quit; right soft key or 3 returns to
        // the menu.
        case 4:
            switch (code) {
            case -6:
            case -5:
            case KEY_NUM1:
            case KEY_NUM5:
                nextState = 17;
                break;
            case -7:
            case KEY_NUM3:
                nextState = 4;
                break;
            default:
                return;
            }
            break;
        // Any key on the winner screen goes to the main menu with Continue hidden, as the season
        // is over.
        case 8:
            // go back to menu
            currentItems = menuItems[language][0];
            itemCount = currentItems.length;
            setMenuItem(0, 1, null);
            cursor = menuBase = 0;
            nextState = 4;
            break;
        // Select starts the race. Other keys still reach the notify, so the current setup state
        // runs again.
        case 6:
            if (code == -5 || code == KEY_NUM5) {
                nextState = 13;
            }
            break;
        default:
            return;
        }
        // Wakes the loop whether it is waiting out a frame delay or waiting on a delay-0 state.
        synchronized (lock) {
            lock.notify();
        }
    }
    /**
     * Only acts while riding. Releasing a speed key stops the change, and releasing up or down
     * sets the frame back to 0, which ends the lane change.
     */
    final public void keyReleased(int code) {
        if (inputMode == 5) {
            switch (code) {
            // stop accellerating or decellerating
            case -4:
            case KEY_NUM6:
            case -3:
            case KEY_NUM4:
                accelDir = 0;
                break;
            // stop rising or falling
            case -1:
            case KEY_NUM2:
            case -2:
            case KEY_NUM8:
                frameIndex[humanIndex] = 0;
                break;
            default:
                return;
            }
            synchronized (lock) {
                lock.notify();
            }
        }
    }
}
