/*
 * Runs the game on a full-screen canvas: a background thread calls tick about every 50 ms, and
 * tick swaps in a pending screen, updates the current one, writes the save record when asked and
 * ends the MIDlet on exit. Key events set bits in keyState and inputKeys, and screens read them
 * through isKeyDown. The static tables indexed by race, cup and car model sit beside the saved
 * records, which load reads from and save writes to a single RMS record in the same field order.
 * Helpers cover fixed-point trigonometry from a 360-entry sine table, segment crossing, colour
 * fades, text wrapping, time formatting, sprite-digit drawing and sending scores over HTTP.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and its loop, the key state, the fixed-point maths (10 fractional bits,
 * angles in whole degrees), the resource packs, the tables per race, cup and car model, the
 * saved records and the online table.
 */
public final class Util extends GameView {

    /**
     * The entity that tick updates on each step; after construction it is replaced only through
     * pendingScreen.
     */
    public static Entity screen;
    /**
     * A screen switch requested during an update waits here and takes effect at the start of the
     * next tick, where init runs before its first update.
     */
    public static Entity pendingScreen;
    public static int screenWidth, screenHeight, centerX, centerY;

    /**
     * Wall-clock time taken at the start of each tick; run measures from it how much of the 50 ms
     * step is left to sleep.
     */
    public static long timeMillis;
    /**
     * Milliseconds since the previous tick, or 50 on the very first tick, when there is no
     * previous time yet.
     */
    public static int frameStep;
    public static int timerTicks;
    /**
     * pendingPause turns into paused at the start of the next tick, so a whole update always sees
     * one pause value; gameActive keeps the run loop going and exitFlag makes tick finish the
     * MIDlet.
     */
    public static boolean paused, pendingPause, gameActive, initPending, exitFlag;
    /**
     * needsSave asks tick to write the record once; hasSave becomes true when load finds a record
     * or save succeeds.
     */
    public static boolean needsSave, hasSave, unlockAll, inputLocked;
    public static int raceNumber;
    public static String playerName = "PLAYER";
    public static boolean[] soundOn = { true };

    /**
     * keyPressed ORs each bit into both fields, but keyReleased clears bits only from inputKeys,
     * so inputKeys holds the keys held down while keyState also keeps keys that were pressed and
     * already released.
     */
    public static int keyState, inputKeys;

    /**
     * Race index 0..17 into every per-race table below; startRace sets it.
     */
    public static int currentLevel;
    // the player's car model (0..2) and colour code (0..7)
    public static int carModel, carSkin;
    // per car, slot 0 the player: model and colour code
    public static int[] carModelByCar = new int[4], carSkinByCar = new int[4];

    // per race
    public static final int[] lapsByLevel = { 2, 2, 2, 2, 2, 3, 2, 3, 3, 3, 3, 3, 3, 3, 4, 3, 4, 4 };
    /**
     * The first two races have three cars and the rest four, which fits the four slots of
     * carModelByCar and carSkinByCar.
     */
    public static final int[] carCountByLevel = { 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };
    /**
     * Tile sets cycle 0, 1, 2 over the races, and trackFileByLevel holds the same values as
     * trackTypeByLevel, written as strings.
     */
    public static final int[] tileSetByLevel = { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2 };
    public static final int[] trackTypeByLevel = { 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0 };
    public static final String[] trackFileByLevel = { "0", "0", "1", "0", "1", "0", "1", "0", "1", "0", "1", "0", "1", "0", "1", "0", "1", "0" };
    /**
     * In milliseconds: 60000 is one minute and 95000 is one minute 35 seconds.
     */
    public static final int[] parTimeByLevel = { 60000, 60000, 60000, 55000, 55000, 80000, 55000, 80000, 75000, 75000, 75000, 75000, 70000, 70000, 95000, 70000, 90000, 90000 };
    public static final String[] raceLabels = { "Harbour", "Old Town", "Dockside", "Quarry", "Canal", "Mill Road",
            "Ridge", "Foundry", "Orchard", "Viaduct", "Marsh", "Station", "Lighthouse", "Summit", "Dunes",
            "Airfield", "Citadel", "Grand Loop" };
    /**
     * Best time per race in milliseconds, with the holder's name in raceNames; until load reads a
     * record they are one hour (3600000) and "---".
     */
    public static long[] raceTimes = new long[18];
    public static String[] raceNames = new String[18];

    // per cup
    public static int[] cupTimes = new int[6];
    /**
     * Cup records start at three hours, that is 10800000 ms, and "---".
     */
    public static String[] cupNames = new String[6];
    /**
     * The table id that sendScore sends for each cup.
     */
    public static final int[] cupTableIds = { 1, 2, 3, 4, 5, 6 };

    // per car model
    public static final int[] turnRates = { 8, 10, 12 };
    /**
     * Indexed by carModel 0..2: model 0 has the highest thrust, drag and top speed, and model 2
     * turns fastest.
     */
    public static final int[] thrustBase = { 300, 280, 260 };
    public static final int[] dragTable = { 450, 400, 350 };
    public static final int[] topSpeedTable = { 3300, 3000, 2800 };

    /**
     * Sine of each whole degree scaled by 1024, so SIN[90] is 1024 and SIN[30] is 512.
     */
    private static final int[] SIN = new int[360];
    private static final Random RANDOM = new Random();
    private static String pack;
    private static long lastTick;

    static {
        for (int i = 0; i < 360; i++) {
            // Adding 0.5 before floor rounds to the nearest value, halves going up.
            SIN[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
        for (int i = 0; i < 18; i++) {
            raceTimes[i] = 3600000L;
            raceNames[i] = "---";
        }
        for (int i = 0; i < 6; i++) {
            cupTimes[i] = 3 * 3600000;
            cupNames[i] = "---";
        }
    }

    /**
     * Order matters: Entity.util is set and the screen is measured before load and the first Menu
     * are built, and the loop thread starts last, once gameActive is true.
     */
    public Util(GameMidlet midlet) throws Exception {
        super(false);
        Entity.util = this;
        // Full-screen mode is switched on before getWidth and getHeight, so the measured size is
        // that of the full screen.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // effects, oil and jumps act inside what the camera can show around the player
        Sprite2.viewMarginX = screenWidth * 3 / 4;
        // The view is twice the margin on each axis: on a 240-pixel-wide screen the margin is 180
        // and the view width 360.
        Sprite2.viewMarginY = screenHeight * 3 / 4;
        Sprite2.viewWidth = screenWidth * 3 / 2;
        Sprite2.viewHeight = screenHeight * 3 / 2;
        load();
        screen = new Menu(true);
        Display.getDisplay(midlet).setCurrent(this);
        // Set before the thread starts, so the run loop does not end at once.
        gameActive = true;
        new Thread(this).start();
    }

    public void run() {
        while (gameActive) {
            tick();
            // Sleeps what is left of a 50 ms step, and at least 1 ms: a tick of 12 ms sleeps 38,
            // and a tick of 70 ms sleeps 1.
            long wait = 50 - (System.currentTimeMillis() - timeMillis);
            try {
                Thread.sleep(Math.max(1, wait));
            } catch (InterruptedException e) {
            }
        }
    }

    /** One step of the game: clock, pause, screen switch, update, save and exit. */
    static void tick() {
        timeMillis = System.currentTimeMillis();
        // The post-increment compares the old count, so only the first tick, when lastTick is
        // still 0, uses the fixed 50.
        frameStep = timerTicks++ == 0 ? 50 : (int) (timeMillis - lastTick);
        lastTick = timeMillis;
        if (pendingPause) {
            pendingPause = false;
            paused = true;
        }
        if (pendingScreen != null) {
            screen = pendingScreen;
            pendingScreen = null;
            screen.init();
        }
        screen.update();
        GameView.handleState(5, 0, 0);
        // However many saves were asked for during the update, one write happens per tick.
        if (needsSave) {
            needsSave = false;
            save();
        }
        if (exitFlag) {
            GameMidlet.instance.finish();
        }
    }

    public void paint(Graphics g) {
        drawFrame(g);
    }

    protected void showNotify() {
        GameView.handleState(1, 0, 0);
    }

    protected void hideNotify() {
        GameView.handleState(2, 0, 0);
    }

    protected void keyPressed(int keyCode) {
        // Unknown keys still yield bit 256, so they too set a bit in both fields.
        int bit = keyBit(keyCode);
        keyState |= bit;
        inputKeys |= bit;
    }

    protected void keyReleased(int keyCode) {
        inputKeys &= ~keyBit(keyCode);
    }

    /** 2 up, 4 down, 8 left, 16 right, 32 fire, 64 and 128 the soft keys, 0x1000 '*'. */
    final int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: return 2;
            case KEY_NUM8: return 4;
            case KEY_NUM4: return 8;
            case KEY_NUM6: return 16;
            case KEY_NUM5: return 32;
            case KEY_STAR: return 0x1000;
            case -6: return 64;
            case -7: return 128;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP: return 2;
            case DOWN: return 4;
            case LEFT: return 8;
            case RIGHT: return 16;
            case FIRE: return 32;
        }
        return 256;
    }

    public static boolean isKeyDown(int bit) {
        // Reads keyState, not inputKeys, so a key pressed and released between two ticks still
        // counts.
        return (keyState & bit) != 0;
    }

    public final void startRace(int race) {
        currentLevel = race;
        // Only queued: the race menu becomes the screen on the next tick.
        pendingScreen = new Menu(race);
    }

    /** Opens the online table's page. */
    public final void showScores() {
        try {
            // The page address comes from the "Score-Server" property of the application
            // descriptor; a failing request is only printed.
            GameMidlet.instance.platformRequest(GameMidlet.instance.getAppProperty("Score-Server"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a score to the online table in the background, then shows the server's answer in
     * menu 29 (mode 1) or 32 (mode 2), or the failure menu 30 or 31.
     */
    public final void sendScore(final int mode, final int tableId, final String name, final String score) {
        new Thread() {
            public void run() {
                int menu = mode == 1 ? 30 : 31;
                HttpConnection c = null;
                try {
                    c = (HttpConnection) Connector.open(GameMidlet.instance.getAppProperty("Score-Server")
                            + "?table=" + tableId + "&name=" + urlEncode(name) + "&score=" + urlEncode(score));
                    if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                        String answer = new String(readAll(c.openInputStream()), "UTF-8");
                        menu = mode == 1 ? 29 : 32;
                        Menu.menuItems[menu] = wrapText(answer, Menu.wrapWidth, Menu.font);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (c != null) c.close();
                    } catch (IOException e) {
                    }
                }
                Menu.instance.openMenu(menu, false);
            }
        }.start();
    }

    /**
     * Keeps ASCII letters and digits and writes every other character as '%' with two lowercase
     * hex digits of its low byte; OR-ing with 0x100 keeps a leading zero, so a space (0x20) gives
     * "120", cut to "%20".
     */
    static String urlEncode(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                sb.append(ch);
            } else {
                sb.append('%').append(Integer.toHexString(0x100 | (ch & 0xff)).substring(1));
            }
        }
        return sb.toString();
    }

    // ---- saved records (RMS) ----

    static void load() {
        // Rows are rebuilt as zeros with row 0 set to 1, and a saved record overwrites every row.
        Menu.cupUnlocks = new int[6][3];
        for (int i = 0; i < 3; i++) {
            Menu.cupUnlocks[0][i] = 1;
        }
        try {
            // The store is created if missing, and only record 1 is used. Fields are read in
            // exactly the order save writes them; if reading throws, it stops there, the exception
            // is printed, and fields read before it keep their new values.
            RecordStore rs = RecordStore.openRecordStore("save", true);
            try {
                if (rs.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    for (int i = 0; i < raceTimes.length; i++) {
                        raceTimes[i] = in.readLong();
                        raceNames[i] = in.readUTF();
                    }
                    for (int i = 0; i < cupTimes.length; i++) {
                        cupTimes[i] = in.readInt();
                        cupNames[i] = in.readUTF();
                        for (int j = 0; j < 3; j++) {
                            Menu.cupUnlocks[i][j] = in.readInt();
                        }
                    }
                    soundOn[0] = in.readBoolean();
                    carModel = in.readInt();
                    carSkin = in.readInt();
                    raceNumber = in.readInt();
                    hasSave = true;
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole record is built in memory first: 18 pairs of long and UTF, 6 groups of int, UTF
     * and three ints, then a boolean and three ints. It then replaces record 1, or on an empty
     * store addRecord creates it as record 1. hasSave is set only after the write succeeds.
     */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < raceTimes.length; i++) {
                out.writeLong(raceTimes[i]);
                out.writeUTF(raceNames[i]);
            }
            for (int i = 0; i < cupTimes.length; i++) {
                out.writeInt(cupTimes[i]);
                out.writeUTF(cupNames[i]);
                for (int j = 0; j < 3; j++) {
                    out.writeInt(Menu.cupUnlocks[i][j]);
                }
            }
            out.writeBoolean(soundOn[0]);
            out.writeInt(carModel);
            out.writeInt(carSkin);
            out.writeInt(raceNumber);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save", true);
            try {
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
            hasSave = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- resource packs: a folder per pack in the jar ----

    public static void openPack(String name) {
        // readBytes then reads files from this folder: after openPack("x"), readBytes("y") reads
        // the resource "x/y".
        pack = name;
    }

    public static void closePack() {
        pack = null;
    }

    public static byte[] readBytes(String file) throws IOException {
        // Util is in the default package, so the relative name resolves from the jar root; with no
        // pack open, readBytes throws IOException.
        InputStream in = pack == null ? null : Util.class.getResourceAsStream(pack + "/" + file);
        if (in == null) {
            throw new IOException("missing resource " + pack + "/" + file);
        }
        return readAll(in);
    }

    /**
     * Reads until read returns 0 or -1, and closes the stream whether or not reading fails.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // ---- fixed-point maths ----

    public static int sin(int deg) {
        // Any int angle is first brought into 0..359, so sin(-90) reads SIN[270], which is -1024.
        return SIN[normalizeAngle(deg)];
    }

    public static int cos(int deg) {
        // Shifting by 90 degrees turns the sine table into cosine: cos(0) reads SIN[90], which is
        // 1024.
        return SIN[normalizeAngle(deg + 90)];
    }

    public static int mulFixed(int a, int b) {
        // The product is taken in long so it cannot overflow int before the shift divides it by
        // 1024: mulFixed(2048, 512), that is 2.0 times 0.5, gives 1024, that is 1.0.
        return (int) ((long) a * b >> 10);
    }

    public static int fixedDiv(int a, int b) {
        // The shift happens in long before the division: fixedDiv(1, 4) gives 256, that is 0.25; a
        // b of 0 throws ArithmeticException.
        return (int) (((long) a << 10) / b);
    }

    /** The fraction min(a, b) / b in fixed point. */
    public static int fraction(int a, int b) {
        // The result is capped at 1.0: fraction(30, 60) gives 512, and fraction(90, 60) gives
        // 1024.
        return fixedDiv(Math.min(a, b), b);
    }

    public static int toFixed(int n) {
        return n;
    }

    public static int random(int n) {
        // A non-positive n gives 0, where nextInt would throw IllegalArgumentException.
        return n <= 0 ? 0 : RANDOM.nextInt(n);
    }

    public static int nextRandom() {
        return RANDOM.nextInt();
    }

    public static int normalizeAngle(int a) {
        // Java's % keeps the sign of a, so -30 gives -30 and then 330, while 725 gives 5.
        a %= 360;
        return a < 0 ? a + 360 : a;
    }

    /** The direction from point 1 to point 2, like atan2(y2 - y1, x2 - x1), in 0..359. */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        // Only magnitudes are used for the first quadrant; the signs of the differences then
        // mirror the angle, and longs keep the products below from overflowing.
        long dx = Math.abs((long) x2 - x1);
        long dy = Math.abs((long) y2 - y1);
        // the largest angle of the first quadrant whose tangent does not pass dy / dx
        int lo = 0, hi = 90;
        while (lo < hi) {
            // Rounding mid up makes the search move forward on every step when lo is set to mid.
            // dx·sin(mid) ≤ dy·cos(mid) tests tan(mid) ≤ dy/dx without dividing.
            int mid = (lo + hi + 1) >> 1;
            if (dx * SIN[mid] <= dy * SIN[90 - mid]) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // round to the nearer whole degree: (sin a + sin b) / (cos a + cos b) is tan((a + b) / 2)
        if (lo < 90 && dy * (SIN[90 - lo] + SIN[89 - lo]) > dx * (SIN[lo] + SIN[lo + 1])) {
            lo++;
        }
        // A point to the left mirrors the angle about 90 and a point above mirrors it about 180.
        // For a move from (0,0) to (-10,-10), the search gives 45, then 135, then 225. Two equal
        // points pass every test and give 90.
        if (x2 < x1) {
            lo = 180 - lo;
        }
        if (y2 < y1) {
            lo = 360 - lo;
        }
        return normalizeAngle(lo);
    }

    /** The crossing point of two segments, or null when they do not cross. */
    public static int[] lineIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // d is the cross product of the two directions; it is zero for parallel or collinear
        // segments and for zero-length ones, which all give null.
        long d = (long) (x2 - x1) * (y4 - y3) - (long) (y2 - y1) * (x4 - x3);
        if (d == 0) {
            return null;
        }
        // t and u are the crossing's positions along each segment, scaled by d. Making d positive
        // keeps the 0..d range test valid, and both ends count as crossing. Example: (0,0)-(10,10)
        // and (0,10)-(10,0) give d = -200 and t = u = -100, which flip to 200, 100 and 100, so the
        // point is (5, 5).
        long t = (long) (x3 - x1) * (y4 - y3) - (long) (y3 - y1) * (x4 - x3);
        long u = (long) (x3 - x1) * (y2 - y1) - (long) (y3 - y1) * (x2 - x1);
        if (d < 0) {
            d = -d;
            t = -t;
            u = -u;
        }
        if (t < 0 || t > d || u < 0 || u > d) {
            return null;
        }
        return new int[] { (int) (x1 + (x2 - x1) * t / d), (int) (y1 + (y2 - y1) * t / d) };
    }

    /** Moves each RGB channel of color toward target by at most step. */
    public static int stepColor(int target, int color, int step) {
        // Builds only bits 0..23, so any alpha in color or target is dropped. Each channel stops
        // at its target: red 0x00 moving toward 0xFF with step 16 becomes 0x10.
        int result = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int c = color >> shift & 0xff;
            int t = target >> shift & 0xff;
            c = c < t ? Math.min(t, c + step) : Math.max(t, c - step);
            result |= c << shift;
        }
        return result;
    }

    // ---- text ----

    /** Lines no wider than width, broken at '\n' and at spaces. */
    public static String[] wrapText(String text, int width, Font font) {
        // Each '\n' starts a new paragraph, and each paragraph is filled greedily word by word.
        // Empty text gives one empty line, and an empty paragraph between two '\n' gives an empty
        // line.
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // a trailing '\n' adds no empty line
            if (start == text.length() && start > 0) {
                break;
            }
            String line = "";
            String paragraph = text.substring(start, end);
            int pos = 0;
            while (pos < paragraph.length()) {
                int space = paragraph.indexOf(' ', pos);
                String word = paragraph.substring(pos, space < 0 ? paragraph.length() : space);
                pos = space < 0 ? paragraph.length() : space + 1;
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word is always put on an empty line, so a word wider than width stands alone
                // and is not broken.
                if (line.length() > 0 && font.stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
            }
            lines.addElement(line);
            // Skips the '\n'; with no further '\n', end is the length and start passes it, which
            // ends the loop.
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Minutes, seconds and hundredths: 83450 gives "1:23:45". */
    public static String formatTime(long ms) {
        // Minutes are not capped: the default 3600000 shows as "60:00:00".
        long seconds = ms / 1000;
        int hundredths = (int) (ms % 1000 / 10);
        int sec = (int) (seconds % 60);
        return (seconds / 60) + ":" + (sec < 10 ? "0" : "") + sec + ":" + (hundredths < 10 ? "0" : "") + hundredths;
    }

    /**
     * Draws '0'..'9' with sprites 0..9, ':' with 10 and '/' with 11, anchored at the top left,
     * centre or right.
     */
    public static void drawDigits(Graphics g, Sprite[] digits, String text, int x, int y, int anchor) {
        // A first pass sums the widths of the drawable characters, so centring and right alignment
        // use the real width; other characters are skipped in both passes, and any other anchor
        // draws from x.
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int d = digitIndex(text.charAt(i));
            if (d >= 0) {
                width += digits[d].width;
            }
        }
        if (anchor == (Graphics.HCENTER | Graphics.TOP)) {
            x -= width / 2;
        } else if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
            x -= width;
        }
        for (int i = 0; i < text.length(); i++) {
            int d = digitIndex(text.charAt(i));
            if (d >= 0) {
                digits[d].draw(g, x, y);
                x += digits[d].width;
            }
        }
    }

    private static int digitIndex(char ch) {
        if (ch >= '0' && ch <= '9') {
            return ch - '0';
        }
        return ch == ':' ? 10 : ch == '/' ? 11 : -1;
    }
}
