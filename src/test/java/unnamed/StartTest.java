/*
 * Starts the app once with a fresh registration. It checks the credentials notice, the stored
 * LAST_USER and PASSWORD_ settings, the current main screen and the name of the friend service's
 * own peer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The first start: the app registers a new account, shows its credentials and logs in.
 */
public class StartTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startRegistered();
    }

    @Test
    public void firstStartRegistersShowsCredentialsAndLogsIn() {
        Alert notice = alertWith("Please take note");
        // A test of indexOf > 0 requires some leading text before the credentials, so they cannot
        // sit at the very start of the message.
        assertTrue(notice.getString().indexOf("Username: " + app.username) > 0);
        assertTrue(notice.getString().indexOf("Password: " + app.password) > 0);
        assertEquals(app.username, Settings.get("LAST_USER"));
        assertEquals(app.password, Settings.get("PASSWORD_" + app.username));
        assertEquals(app.mainScreen, app.current);
        assertEquals(app.username, FriendService.getInstance().selfPeer.getName());
        waitUntil("main screen titled", () -> app.username.equals(app.mainScreen.getTitle()));
    }
}
