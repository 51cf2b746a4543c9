/*
 * Starts the score server from stubs/ScoreServer.java on port 8088 with this JVM's java launcher,
 * then checks that a mode 1 send shows a place in menu 29. With the server stopped, a mode 2 send
 * must show failure menu 31.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Sending a score to the online table: the stand-in server in stubs/ answers with a place. */
public class OnlineTest {

    @Test
    public void sentScoreShowsItsPlaceAndADownServerShowsFailure() throws Exception {
        Phone.mainMenu();
        Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "stubs/ScoreServer.java", "8088").redirectErrorStream(true).start();
        try {
            Phone.pause(200);
            // The server process needs time to start listening, so the send is retried up to 40
            // times, 250 ms apart, until it succeeds.
            for (int i = 0; i < 40 && !sent(1, 29, 30); i++) {
                Phone.pause(250);
            }
            assertEquals(29, Menu.currentMenu);
            assertTrue(Menu.currentItems[0].startsWith("Place "));
        } finally {
            server.destroy();
            server.waitFor();
        }
        sent(2, 32, 31);
        assertEquals(31, Menu.currentMenu);
    }

    private static boolean sent(int mode, final int success, final int failure) {
        // Returning to menu 0 first keeps an earlier result menu from satisfying the wait.
        Menu.instance.openMenu(0, false);
        Entity.util.sendScore(mode, Util.cupTableIds[0], Util.playerName, "61234");
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Menu.currentMenu == success || Menu.currentMenu == failure;
            }
        }, 10000);
        return Menu.currentMenu == success;
    }
}
