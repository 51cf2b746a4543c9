/*
 * JUnit tests drive the running game through Phone, pressing keys and checking its static state.
 * They cover menu moves, help pages, the saved sound switch, music tracks, car options, race
 * controls, AI laps, cup points and exit. Each test starts from mainMenu or Phone.race, which boot
 * the game if it is not running, and the race tests end in leaveRace, so the next test finds the
 * menu screen. exitEndsTheMidlet leaves gameActive false, so the next boot launches the game
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** The jobs of the game, driven with keys through the running MIDlet. */
public class GameTest {

    @Test
    public void titleLeadsToMainMenuAndKeysMoveThroughMenus() {
        Phone.mainMenu();
        assertEquals(0, Menu.currentMenu);
        assertEquals(GameMidlet.getString(5), Menu.currentItems[0]);
        Phone.press(Phone.DOWN);
        assertEquals(1, Menu.selection);
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(2, Menu.selection);
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Phone.FIRE);
        assertEquals(5, Menu.currentMenu);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Menu.currentMenu);
        assertEquals(1, Menu.selection);
        // a locked cup opens the locked page
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(7, Menu.currentMenu);
    }

    @Test
    public void helpAndAboutPages() {
        // Menu 2 must name the left control as "4/left"; the right soft key goes back before the
        // about page opens.
        Phone.mainMenu();
        Phone.choose(GameMidlet.getString(10));
        assertEquals(2, Menu.currentMenu);
        assertTrue(join(Menu.currentItems).indexOf("4/left") >= 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(GameMidlet.getString(16));
        assertEquals(3, Menu.currentMenu);
        assertTrue(Menu.currentItems.length > 1);
    }

    @Test
    public void soundSwitchChangesItsLabelAndIsSaved() {
        Phone.mainMenu();
        boolean before = Util.soundOn[0];
        Phone.choose(Menu.soundLabel());
        assertEquals(!before, Util.soundOn[0]);
        assertEquals(Menu.soundLabel(), Menu.currentItems[Menu.selection]);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return !Util.needsSave;
            }
        }, 2000);
        Util.soundOn[0] = before;
        Util.load();
        assertEquals(!before, Util.soundOn[0]);
        Phone.press(Phone.FIRE);
        assertEquals(before, Util.soundOn[0]);
    }

    @Test
    public void musicPlaysInMenusAndRacesAndStopsWhileSoundIsOffOrTheGameIsPaused() throws Exception {
        // Sound is switched on first, so the menu track 0 must play whatever state earlier tests
        // left.
        Phone.mainMenu();
        if (!Util.soundOn[0]) {
            Phone.choose(Menu.soundLabel());
        }
        assertPlaying(0);
        Phone.choose(Menu.soundLabel());
        assertNull(Sprite.currentPlayer);
        assertTrue(Sprite.players[0].getState() != Player.STARTED);
        Phone.press(Phone.FIRE);
        assertPlaying(0);

        // The emulator's pause must stop the player, and resuming must start the menu track again
        // within two seconds.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(GameMidlet.instance);
        phone.pauseApp();
        assertNull(Sprite.currentPlayer);
        assertTrue(Sprite.players[0].getState() != Player.STARTED);
        phone.startApp();
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Sprite.currentPlayer != null;
            }
        }, 2000);
        assertPlaying(0);

        RaceScreen race = Phone.race();
        // The race track is 1 plus the race index mod 6, so race 0 plays track 1.
        assertPlaying(1 + Util.currentLevel % 6);
        leaveRace(race);
    }

    private static void assertPlaying(int track) {
        assertEquals(track, Sprite.currentTrack);
        assertSame(Sprite.players[track], Sprite.currentPlayer);
        assertEquals(Player.STARTED, Sprite.currentPlayer.getState());
    }

    @Test
    public void carModelAndColourAreChosenInOptions() {
        Phone.mainMenu();
        // Two DOWN presses select model 2, and one selects colour 1; in the race, player slot 0
        // takes that model, and its car is 14 wide.
        Phone.choose(GameMidlet.getString(73));
        Phone.choose(GameMidlet.getString(74));
        assertEquals(8, Menu.currentMenu);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, Util.carModel);
        assertEquals(10, Menu.currentMenu);
        Phone.choose(GameMidlet.getString(75));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, Util.carSkin);
        RaceScreen race = Phone.race();
        assertEquals(2, Util.carModelByCar[0]);
        assertEquals(14, race.playerCar.width);
        leaveRace(race);
    }

    @Test
    public void playerTurnsBrakesAndFiresNitroThenPausesAndOpensRaceMenu() {
        RaceScreen race = Phone.race();
        final Tank car = (Tank) race.playerCar;
        // The car must first reach speed 1500, so that braking for 300 ms shows a drop.
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return car.speed2 >= 1500;
            }
        }, 5000);
        Entity.util.keyPressed(Phone.DOWN);
        int fast = car.speed2;
        Phone.pause(300);
        assertTrue(car.speed2 < fast);
        Entity.util.keyReleased(Phone.DOWN);
        int heading = car.heading;
        // Holding 6 turns right, which must take the heading past 180; one nitro leaves 9 and
        // gives a boost.
        Phone.hold(Canvas.KEY_NUM6, 150);
        assertNotEquals(heading, car.heading);
        assertTrue(car.heading > 180);
        Phone.hold(Canvas.KEY_NUM5, 150);
        assertEquals(9, car.nitros);
        assertTrue(car.nitroBoost > 0);

        // '*' toggles the pause, and the car must not move while paused.
        Phone.press(Canvas.KEY_STAR);
        assertTrue(Util.paused);
        int x = car.x;
        Phone.pause(200);
        assertEquals(x, car.x);
        Phone.press(Canvas.KEY_STAR);
        assertFalse(Util.paused);

        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Menu.menuActive);
        assertEquals(11, Menu.currentMenu);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Menu.menuActive);
        assertFalse(race.transitioning);
        leaveRace(race);
    }

    @Test
    public void singleRaceAiCarsLapAndResultsAppear() {
        // The test waits up to a minute for AI car 1 or 2 to finish a lap, then for the race end;
        // results in menu 12 must mention "Position", and FIRE leads to menu 13 or 27.
        final RaceScreen race = Phone.race();
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return race.cars[1].laps > 0 || race.cars[2].laps > 0;
            }
        }, 60000);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return race.raceState == 1 && RaceScreen.messageTimer < 0;
            }
        }, 60000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Menu.currentMenu == 12;
            }
        }, 5000);
        assertTrue(join(Menu.currentItems).indexOf("Position") >= 0);
        Phone.press(Phone.FIRE);
        assertTrue(Menu.currentMenu == 13 || Menu.currentMenu == 27);
        leaveRace(race);
    }

    @Test
    public void cupRaceGivesPointsAndGoesOnToTheNextRace() {
        Phone.mainMenu();
        Phone.choose(GameMidlet.getString(6));
        Phone.press(Phone.FIRE);
        assertEquals(1, RaceScreen.raceMode);
        assertEquals(GameMidlet.getString(86), Menu.racerNames[1]);
        final RaceScreen race = Phone.startedRace();
        assertEquals(0, Util.currentLevel);
        ((Tank) race.playerCar).takeDamage(1000);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return race.raceState == 1 && RaceScreen.messageTimer < 0;
            }
        }, 10000);
        int points = 0;
        for (int i = 0; i < 4; i++) {
            points += Menu.cupPoints[i];
        }
        assertEquals(0, Menu.cupPoints[0]);
        assertEquals(10 + 6, points);
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Menu.currentMenu == 12;
            }
        }, 5000);
        Phone.press(Phone.FIRE);
        // After the results, menu 17 must list the rivals, and FIRE must start the cup's second
        // race, race 1.
        assertEquals(17, Menu.currentMenu);
        assertTrue(join(Menu.currentItems).indexOf(GameMidlet.getString(86)) >= 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return RaceScreen.instance != null && RaceScreen.instance != race;
            }
        }, 20000);
        assertEquals(1, Util.currentLevel);
        assertEquals(1, Menu.cupRace);
        Phone.startedRace();
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(GameMidlet.getString(109));
        waitForMenuScreen();
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.mainMenu();
        Phone.choose(GameMidlet.getString(3));
        assertFalse(Util.gameActive);
    }

    private static void leaveRace(RaceScreen race) {
        // The left soft key is pressed only outside a transition; menu 11 is then opened directly,
        // so the quit entry is found either way.
        if (!race.transitioning) {
            Phone.press(Phone.LEFT_SOFT);
        }
        Menu.instance.openMenu(11, false);
        Phone.choose(GameMidlet.getString(34));
        waitForMenuScreen();
    }

    private static void waitForMenuScreen() {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return RaceScreen.instance == null && Util.screen == Menu.instance;
            }
        }, 20000);
    }

    private static String join(String[] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            sb.append(lines[i]).append('\n');
        }
        return sb.toString();
    }
}
