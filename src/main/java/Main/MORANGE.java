/*
 * Sets up the app's shared services on the first start and picks the first screen from stored
 * settings. A device with no last user gets the main screen and a background registration task.
 * One with a default user and a stored password logs in automatically on a new thread. Any other
 * device gets the login form, filled in with the last user. login() runs a connection attempt
 * while the current screen shows a status, then shows either the main screen or an alert and the
 * login form.
 */
package Main;

import java.util.Timer;

import javax.microedition.midlet.MIDlet;

import unnamed.BaseScreen;
import unnamed.ChatHub;
import unnamed.Client;
import unnamed.CommunityManager;
import unnamed.Device;
import unnamed.ErrorHandler;
import unnamed.Extension;
import unnamed.FriendService;
import unnamed.LoginForm;
import unnamed.MainScreen;
import unnamed.MessengerAccount;
import unnamed.ObjectRegistry;
import unnamed.Platform;
import unnamed.RegisterTask;
import unnamed.ServerConnection;
import unnamed.Settings;
import unnamed.SoftKeyBar;
import unnamed.StringUtil;

/**
 * The MIDlet. The app property Server-Address (host:port) names the server.
 */
public class MORANGE extends MIDlet {

    /**
     * Set once in startApp and then read by the static helpers; normalizeUsername dereferences it,
     * so it must not run before the first start.
     */
    public static MORANGE instance;
    /** The app's screen while it is in the foreground, else null. */
    public static Object activeView;
    public static Extension extension;
    public static Platform platform;
    public static final Device device = new Device();
    /** The touch menu bar of touch devices; null on key devices. */
    public static SoftKeyBar touchMenu;

    public ServerConnection connection;
    public final Timer timer = new Timer();
    public final ErrorHandler errorHandler = new ErrorHandler();
    public BaseScreen mainScreen;
    public BaseScreen current;

    public String username;
    public String password;
    public String installToken;
    public String domainSuffix;
    public boolean showDomainSuffix;
    public boolean validateUsername = true;
    public String defaultUsername;
    public String defaultUser;
    public boolean plainPasswordInput;

    public static void log(String text) {
        System.out.println(text);
    }

    public static String getSystemProperty(String key) {
        return System.getProperty(key);
    }

    /** Hands the url to the device. */
    public static void openUrl(String url) {
        try {
            // Any exception from platformRequest is only logged, so a url the device cannot open
            // does nothing visible.
            instance.platformRequest(url);
        } catch (Exception e) {
            log("openUrl " + url + ": " + e);
        }
    }

    /** Adds the domain suffix when the app has one. */
    public static String normalizeUsername(String username) {
        String suffix = instance.domainSuffix;
        // Trims the name before the check; with suffix "@a", both "ann " and "ann@a" become
        // "ann@a".
        username = username.trim();
        return StringUtil.isEmpty(suffix) || username.endsWith(suffix) ? username : username + suffix;
    }

    public String getProperty(String key, String def) {
        String v = getAppProperty(key);
        return v == null ? def : v;
    }

    public String getUsername() {
        return username;
    }

    protected void startApp() {
        // A later startApp follows a pause: the services already exist, so only the foreground
        // view is restored.
        if (instance != null) {
            activeView = current;
            return;
        }
        instance = this;
        // Screens read app in show() and display(), so it must be set before anything is shown.
        BaseScreen.app = this;
        // The default "" is used when the descriptor has no Server-Address property.
        connection = new ServerConnection(getProperty("Server-Address", ""));
        FriendService.getInstance();
        ObjectRegistry.register(ChatHub.getInstance());
        CommunityManager.ensureInstance();
        MessengerAccount.initDefaults();
        Client.getInstance();
        mainScreen = MainScreen.getInstance();
        String lastUser = Settings.get("LAST_USER");
        defaultUser = Settings.get("DEFAULT_USER", "");
        // No LAST_USER stored: the main screen shows and registration runs on its own thread.
        if (StringUtil.isEmpty(lastUser)) {
            mainScreen.show();
            new Thread(new RegisterTask()).start();
        } else if (!StringUtil.isEmpty(defaultUser) && Settings.get("PASSWORD_" + defaultUser) != null) {
            username = defaultUser;
            password = Settings.get("PASSWORD_" + defaultUser);
            mainScreen.show();
            // login waits for connect to return, so it runs on a separate thread instead of the
            // one that called startApp.
            new Thread() {
                public void run() {
                    autoLogin(true);
                }
            }.start();
        } else {
            new LoginForm(lastUser, Settings.get("PASSWORD_" + lastUser)).show();
        }
        // Whatever show() made current becomes the foreground view.
        activeView = current;
    }

    protected void pauseApp() {
        activeView = null;
    }

    protected void destroyApp(boolean unconditional) {
        connection.close();
        timer.cancel();
    }

    public void exit() {
        // A MIDlet that calls notifyDestroyed gets no destroyApp call from the platform, so
        // cleanup runs here first.
        destroyApp(true);
        notifyDestroyed();
    }

    /** Logs in with the stored username and password. */
    public void autoLogin(boolean save) {
        login(username, password, save);
    }

    /**
     * Connects and logs in; on success the main screen shows, on failure the reason and the login
     * form. save keeps the password for the next start once the server has taken it.
     */
    public void login(String user, String pass, boolean save) {
        username = user;
        password = pass;
        FriendService.getInstance();
        // The screen is captured before connecting, so the status and any alert go to that screen
        // even if the current screen changes meanwhile.
        BaseScreen screen = current;
        screen.setStatusText(unnamed.Strings.get("Connecting") + "...");
        // A null result means success; otherwise it is the text shown in the alert.
        String error = connection.connect(user, pass);
        screen.clearStatus();
        if (error == null) {
            // The password is stored only after the server has accepted it.
            if (save) {
                Settings.put("PASSWORD_" + user, pass);
            }
            mainScreen.show();
        } else {
            screen.showAlert(error, 1);
            // Opens a login form only when one is not already current, so forms do not stack.
            if (!(current instanceof LoginForm)) {
                new LoginForm(user, pass).show();
            }
        }
    }
}
