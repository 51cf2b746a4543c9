/*
 * Pins down the rules the game code relies on. These are fixed-point maths scaled by 1024, angle
 * wrapping and direction, segment crossing, colour fading, text wrapping, time formatting,
 * key-to-bit mapping, wall-tile collision answers on level 0, and lap-line crossing. The phone is
 * booted once for the class. RaceScreen.instance is nulled after each test, so a race one test
 * builds is not seen by the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: fixed-point maths, text, keys, tiles and the lap line. */
public class RulesTest {

    @BeforeClass
    public static void phone() {
        Phone.boot();
    }

    @After
    public void noRace() {
        RaceScreen.instance = null;
    }

    @Test
    public void fixedPointMaths() {
        // 1024 stands for 1.0, so sin(90) is 1.0 and cos(60) is 512 (0.5); 540 wraps to 180,
        // giving cos of -1.0.
        assertEquals(1024, Util.sin(90));
        assertEquals(-1024, Util.sin(-90));
        assertEquals(-1024, Util.cos(540));
        assertEquals(512, Util.cos(60));
        // mulFixed scales back by 1024: 3.0 × 0.5 = 1.5, which is 1536, and fixedDiv gives 10.0 /
        // 5.0 = 2.0, which is 2048.
        assertEquals(1536, Util.mulFixed(3072, 512));
        assertEquals(2048, Util.fixedDiv(10240, 5120));
        // Angles wrap into 0..359: -1 becomes 359, and 730 less 720 becomes 10.
        assertEquals(359, Util.normalizeAngle(-1));
        assertEquals(10, Util.normalizeAngle(730));
        // fraction is min(a, b) / b: its callers' bars and needle
        assertEquals(20, Util.mulFixed(40960, Util.fraction(5 << 10, 10240)) >> 10);
        assertEquals(17, Util.mulFixed(34816, Util.fraction(50 << 10, 102400)) >> 10);
        assertEquals(1024, Util.fraction(9000, 3000));
        assertEquals(7, Util.toFixed(7));
        // random(0) gives 0, and random(n) stays within 0 to n - 1.
        assertEquals(0, Util.random(0));
        for (int i = 0; i < 200; i++) {
            int r = Util.random(3);
            assertTrue(r >= 0 && r < 3);
        }
    }

    @Test
    public void anglesPointTheWayTheCarsDrive() {
        // Angles are in degrees from the first point to the second, growing towards +y; (-2000,
        // 1000) lies at about 153.4°, truncated to 153.
        assertEquals(0, Util.angleBetween(0, 0, 10240, 0));
        assertEquals(90, Util.angleBetween(0, 0, 0, 10240));
        assertEquals(180, Util.angleBetween(0, 0, -10240, 0));
        assertEquals(270, Util.angleBetween(0, 0, 0, -10240));
        assertEquals(45, Util.angleBetween(0, 0, 5000, 5000));
        assertEquals(153, Util.angleBetween(0, 0, -2000, 1000));
        // the demo point, moved 8 px by (cos h, -sin h) with h = 360 - angleBetween, reaches
        // its waypoint (within 35 px on both axes)
        int x = 0, y = 0, steps = 0;
        while (Math.abs(x - 300) >= 35 || Math.abs(y + 170) >= 35) {
            int h = 360 - Util.angleBetween(x << 10, y << 10, 300 << 10, -170 << 10);
            x += Util.mulFixed(8192, Util.cos(h)) >> 10;
            y += Util.mulFixed(8192, -Util.sin(h)) >> 10;
            // 8192 is 8 px in fixed point; the walk must reach the waypoint in fewer than 50
            // steps.
            assertTrue(++steps < 50);
        }
    }

    @Test
    public void segmentsCrossOnlyWithinBothEnds() {
        // lineIntersect returns the crossing as {x, y} in the same units as its inputs.
        assertArrayEquals(new int[] { 5, 5 }, Util.lineIntersect(0, 0, 10, 10, 0, 10, 10, 0));
        assertArrayEquals(new int[] { 4, 0 }, Util.lineIntersect(4, -3, 4, 3, 0, 0, 10, 0));
        // This first segment stops at (4, 4), short of the crossing at (5, 5), so there is none;
        // parallel segments give null too.
        assertNull(Util.lineIntersect(0, 0, 4, 4, 0, 10, 10, 0));
        assertNull(Util.lineIntersect(0, 0, 10, 0, 0, 1, 10, 1));
    }

    @Test
    public void colourStepsReachTheirTarget() {
        int c = 0x131331;
        for (int i = 0; i < 20 && c != 0xed2b00; i++) {
            c = Util.stepColor(0xed2b00, c, 20);
        }
        assertEquals(0xed2b00, c);
        // Each channel moves by at most 20 per call, so 0 goes to 0x14 (20); 0x13 to 0xed is 218
        // apart and needs 11 calls, within the 20 allowed.
        assertEquals(0x141414, Util.stepColor(0xffffff, 0, 20));
    }

    @Test
    public void textWrapsAtWidthAndLinesAndTimesFormat() {
        // The blank line survives as "", and the trailing newline adds no empty last line.
        String[] lines = Util.wrapText("~Head\nsome words that go on and on\n\nend\n", 60, Menu.font);
        assertEquals("~Head", lines[0]);
        assertEquals("end", lines[lines.length - 1]);
        assertEquals("", lines[lines.length - 2]);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(Menu.font.stringWidth(lines[i]) <= 60);
        }
        assertTrue(lines.length > 4);
        // Times are ms shown as minutes:seconds:hundredths: 83450 is 1 min 23 s 450 ms, and 5070
        // gives 0:05:07.
        assertEquals("1:23:45", Util.formatTime(83450));
        assertEquals("0:05:07", Util.formatTime(5070));
    }

    @Test
    public void keysSetTheirBits() {
        int[][] keys = { { Canvas.KEY_NUM2, 2 }, { Canvas.KEY_NUM8, 4 }, { Canvas.KEY_NUM4, 8 },
                { Canvas.KEY_NUM6, 16 }, { Canvas.KEY_NUM5, 32 }, { Phone.UP, 2 }, { Phone.DOWN, 4 },
                { Phone.LEFT, 8 }, { Phone.RIGHT, 16 }, { Phone.FIRE, 32 }, { Phone.LEFT_SOFT, 64 },
                { Phone.RIGHT_SOFT, 128 }, { Canvas.KEY_STAR, 0x1000 } };
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i][1], Entity.util.keyBit(keys[i][0]));
        }
        // Key 9 maps to a nonzero bit that lies outside the mask of the bits tested above.
        assertTrue((Entity.util.keyBit(Canvas.KEY_NUM9) & 0x10fe) == 0 && Entity.util.keyBit(Canvas.KEY_NUM9) != 0);
    }

    @Test
    public void wallTilesPushTowardsTheRoadAndCornersFollowTheMove() {
        Util.currentLevel = 0;
        RaceScreen race = new RaceScreen();
        // Level 0 is 12 tiles of 48 px, which is 576 px wide; isSolid takes fixed-point
        // coordinates.
        assertEquals(12 * 48, race.mapWidth);
        assertTrue(race.isSolid(10 << 10, 200 << 10));
        assertTrue(!race.isSolid(100 << 10, 100 << 10));
        // left wall pushes right, top wall down, right wall left, bottom wall up
        assertEquals(5, race.checkTileCollision(0, 0, 20 << 10, 200 << 10, 0, 30 << 10, 200 << 10));
        assertEquals(6, race.checkTileCollision(0, 0, 200 << 10, 20 << 10, 0, 200 << 10, 50 << 10));
        assertEquals(2, race.checkTileCollision(0, 0, 540 << 10, 200 << 10, 0, 520 << 10, 200 << 10));
        assertEquals(1, race.checkTileCollision(0, 0, 200 << 10, 400 << 10, 0, 200 << 10, 380 << 10));
        // the bottom-left corner answers by the side the move came through
        assertEquals(5, race.checkTileCollision(0, 0, 40 << 10, 400 << 10, 0, 50 << 10, 400 << 10));
        assertEquals(1, race.checkTileCollision(0, 0, 40 << 10, 390 << 10, 0, 40 << 10, 380 << 10));
        // the island's top-left block corner
        assertEquals(-1, race.checkTileCollision(0, 0, 150 << 10, 150 << 10, 0, 140 << 10, 140 << 10));
    }

    @Test
    public void lapLineCountsOnlyTheStepThatCrossesIt() {
        Util.currentLevel = 0;
        RaceScreen race = new RaceScreen();
        Tank car = race.cars[1];
        // prevX and prevY are set shifted by 10 while x and y are whole pixels; stepping from 260
        // to 268 counts as crossing, but stepping to 262 falls short.
        car.prevX = 260 << 10;
        car.prevY = 96 << 10;
        car.x = 268;
        car.y = 96;
        assertTrue(car.crossesLapLine());
        car.x = 262;
        assertTrue(!car.crossesLapLine());
    }
}
