/*
 * Checks the login form against the server: a stored password logs the last user back in, while an
 * empty or wrong password is refused and leaves the stored password as it was.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logging in through the login form (its Login command, then MORANGE.login) against the server
 * stand-in, with the account the first start registered.
 */
public class LoginTest extends AppTest {

    private static String password;

    @BeforeClass
    public static void start() throws Exception {
        startRegistered();
        // Kept before any test runs, to check later that a refused login did not overwrite it.
        password = app.password;
    }

    @Test
    public void loginFormLogsInWithLastUserAndTheStoredPassword() throws Exception {
        // Closed so the login has to reconnect.
        app.connection.close();
        // A null user name lets the form fall back to the last user, which DEFAULT_USER holds
        // after the login.
        LoginForm form = new LoginForm(null, Settings.get("PASSWORD_" + app.username));
        form.show();
        press(form, "Login");
        waitUntil("logged in", () -> app.connection.isConnected() && app.current == app.mainScreen);
        assertEquals(app.username, Settings.get("DEFAULT_USER"));
    }

    @Test
    public void emptyPasswordIsAskedForAndAWrongOneIsRefusedAndNotKept() throws Exception {
        LoginForm form = new LoginForm(app.username, "");
        form.show();
        press(form, "Login");
        // Refused with an alert on the form.
        alertWith("Please input username and password.");

        form = new LoginForm(app.username, password + "x");
        form.show();
        press(form, "Login");
        alertWith("Wrong username or password.");
        // After a wrong password the connection stays closed, the form stays current and the
        // stored password is unchanged.
        assertFalse(app.connection.isConnected());
        assertSame(form, app.current);
        assertEquals(password, Settings.get("PASSWORD_" + app.username));
    }
}
