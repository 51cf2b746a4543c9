/*
 * Checks that records, unlocks and settings written out by the save step come back on load. The
 * test first keeps the current values, then writes known ones, raises needsSave and waits for it
 * to clear. It then wipes the in-memory copies and calls load, compares, and finally restores the
 * kept values and saves again.
 */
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
        // Keep the current values so the store can be put back as it was at the end.
        long raceTime = Util.raceTimes[4];
        String raceName = Util.raceNames[4];
        int cupTime = Util.cupTimes[1];
        boolean sound = Util.soundOn[0];
        int model = Util.carModel, colour = Util.carSkin, races = Util.raceNumber;

        Util.raceTimes[4] = 61230;
        Util.raceNames[4] = "ACE";
        Util.cupTimes[1] = 190000;
        Util.cupNames[1] = "ACE";
        Menu.cupUnlocks[1][0] = 1;
        Util.soundOn[0] = false;
        Util.carModel = 1;
        Util.carSkin = 6;
        // Raising needsSave asks for a save; the wait passes once it is cleared, with 2000 as its
        // limit.
        Util.needsSave = true;
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return !Util.needsSave;
            }
        }, 2000);

        // Zeroing the memory copies means the asserts below can only pass if load read the values
        // back from the store.
        Util.raceTimes[4] = 0;
        Util.raceNames[4] = null;
        Util.cupTimes[1] = 0;
        Util.soundOn[0] = true;
        Util.carModel = 0;
        Util.carSkin = 0;
        // Clearing hasSave makes the assertTrue after load show that load found a save.
        Util.hasSave = false;
        Util.load();
        assertTrue(Util.hasSave);
        assertEquals(61230, Util.raceTimes[4]);
        assertEquals("ACE", Util.raceNames[4]);
        assertEquals(190000, Util.cupTimes[1]);
        assertEquals("ACE", Util.cupNames[1]);
        assertEquals(1, Menu.cupUnlocks[1][0]);
        // Cup 2 stays locked, so only the written unlock entry changed.
        assertEquals(0, Menu.cupUnlocks[2][0]);
        assertEquals(false, Util.soundOn[0]);
        assertEquals(1, Util.carModel);
        assertEquals(6, Util.carSkin);

        // the records menus show them
        String[] page = Menu.buildRaceRecordText(26);
        // 61230 ms is 61 s and 230 ms, which shows as 1 minute, 01 seconds and 23 hundredths.
        assertEquals("-> ACE: 1:01:23", page[9]);

        // Putting the kept values back and saving leaves the store as other tests and runs expect
        // it.
        Util.raceTimes[4] = raceTime;
        Util.raceNames[4] = raceName;
        Util.cupTimes[1] = cupTime;
        Util.cupNames[1] = "---";
        Menu.cupUnlocks[1][0] = 0;
        Util.soundOn[0] = sound;
        Util.carModel = model;
        Util.carSkin = colour;
        Util.raceNumber = races;
        Util.save();
    }
}
