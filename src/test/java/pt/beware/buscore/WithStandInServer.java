package pt.beware.buscore;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import pt.beware.standin.StandInServer;

/**
 * A test class that runs the app against the stand-in server: the server runs for the whole class.
 * Kept as inherited @BeforeClass/@AfterClass (not a ClassRule) so that they run inside
 * Robolectric's sandbox, where the tests read what the server recorded.
 */
public abstract class WithStandInServer {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }
}
