import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Records, unlocks and settings kept in the phone's record store across a restart. */
public class RecordsTest {

    @BeforeClass
    public static void phone() {
        Phone.boot();
    }

    @Test
    public void savedRecordsComeBackAfterLoading() {
        long raceTime = Util.raceTimes[4];
        String raceName = Util.raceNames[4];
        int cupTime = Util.bestTimes[1];
        boolean sound = Util.soundOn[0];
        int model = Util.carColor, colour = Util.firstCarSkin, races = Util.raceNumber;

        Util.raceTimes[4] = 61230;
        Util.raceNames[4] = "ACE";
        Util.bestTimes[1] = 190000;
        Util.bestNames[1] = "ACE";
        Menu.cupUnlocks[1][0] = 1;
        Util.soundOn[0] = false;
        Util.carColor = 1;
        Util.firstCarSkin = 6;
        Util.needsRedraw = true;
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return !Util.needsRedraw;
            }
        }, 2000);

        Util.raceTimes[4] = 0;
        Util.raceNames[4] = null;
        Util.bestTimes[1] = 0;
        Util.soundOn[0] = true;
        Util.carColor = 0;
        Util.firstCarSkin = 0;
        Util.hasSave = false;
        Util.load();
        assertTrue(Util.hasSave);
        assertEquals(61230, Util.raceTimes[4]);
        assertEquals("ACE", Util.raceNames[4]);
        assertEquals(190000, Util.bestTimes[1]);
        assertEquals("ACE", Util.bestNames[1]);
        assertEquals(1, Menu.cupUnlocks[1][0]);
        assertEquals(0, Menu.cupUnlocks[2][0]);
        assertEquals(false, Util.soundOn[0]);
        assertEquals(1, Util.carColor);
        assertEquals(6, Util.firstCarSkin);

        // the records menus show them
        String[] page = Menu.buildRaceRecordText(26);
        assertEquals("-> ACE: 1:01:23", page[9]);

        Util.raceTimes[4] = raceTime;
        Util.raceNames[4] = raceName;
        Util.bestTimes[1] = cupTime;
        Util.bestNames[1] = "---";
        Menu.cupUnlocks[1][0] = 0;
        Util.soundOn[0] = sound;
        Util.carColor = model;
        Util.firstCarSkin = colour;
        Util.raceNumber = races;
        Util.save();
    }
}
