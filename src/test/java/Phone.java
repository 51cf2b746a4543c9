import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone inside the test JVM, as the phone starts it
 * (GameMidlet through the emulator), and presses its keys.
 */
final class Phone {

    interface Check {
        boolean ok();
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the game (again, after an exit) and waits for the title's "press any key". */
    static synchronized void boot() {
        // Only one launch at a time; after an exit gameActive is false and the game starts again.
        if (Util.gameActive && GameMidlet.instance != null) {
            return;
        }
        // This is cleared so the wait below sees the new launch's canvas.
        Entity.util = null;
        // a new launch starts with fresh statics; the emulator closed the last launch's players
        Sprite.currentPlayer = null;
        // Records are kept in memory, not on disk.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "racer.jad",
                "GameMidlet" });
        waitFor(new Check() {
            public boolean ok() {
                // Stage 3 is the title waiting for a key.
                return Entity.util != null && Util.screen instanceof Menu && Menu.stage == 3;
            }
        }, 20000);
    }

    /** The main menu, from the title or from any menu. */
    static void mainMenu() {
        boot();
        waitFor(new Check() {
            public boolean ok() {
                return Menu.stage == 3 || Menu.stage == 5;
            }
        }, 10000);
        if (Menu.stage == 3) {
            press(FIRE);
        }
        waitFor(new Check() {
            public boolean ok() {
                return Menu.stage == 5;
            }
        }, 10000);
        // From any other menu, menu 0 is opened directly.
        if (Menu.currentMenu != 0) {
            Menu.instance.openMenu(0, false);
        }
    }

    static void press(int keyCode) {
        Entity.util.keyPressed(keyCode);
        Entity.util.keyReleased(keyCode);
        // 150 ms covers about three 50 ms ticks, and keyState keeps the press after the release.
        pause(150);
    }

    static void hold(int keyCode, int ms) {
        Entity.util.keyPressed(keyCode);
        pause(ms);
        Entity.util.keyReleased(keyCode);
    }

    /** Moves the selection of the current menu to the entry with this text and selects it. */
    static void choose(String entry) {
        while (Menu.selection > 0) {
            press(UP);
        }
        // The entry must be in the current menu, or the index runs past its end.
        while (!Menu.currentItems[Menu.selection].equals(entry)) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Starts single race 0 from the main menu and waits until the cars may drive. */
    static RaceScreen race() {
        mainMenu();
        choose(GameMidlet.getString(5));
        press(FIRE);
        return startedRace();
    }

    static RaceScreen startedRace() {
        waitFor(new Check() {
            public boolean ok() {
                return RaceScreen.instance != null && Util.screen == RaceScreen.instance;
            }
        }, 20000);
        // KEY_NUM0 maps to the "other key" bit, so it counts as a press.
        press(Canvas.KEY_NUM0);
        final RaceScreen race = RaceScreen.instance;
        waitFor(new Check() {
            public boolean ok() {
                return !((Tank) race.playerCar).inactive;
            }
        }, 10000);
        return race;
    }

    static void waitFor(Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                // A timeout fails the test rather than hanging it.
                throw new AssertionError("timed out");
            }
            pause(50);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test instead of letting it go on early.
            throw new RuntimeException(e);
        }
    }
}
