/*
 * Builds the home menu once as a singleton and routes its commands. Each menu row wraps an
 * ActionCommand, and onCommand opens the matching screen or leaves the app. As a list listener it
 * shows the name of the first chosen account. As a file callback it reports a picked file's name
 * and size.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The screen after login; it leads to every part of the app. Back leaves the app.
 */
public final class MainScreen extends BaseScreen implements ListListener, FileTransferCallback {

    private static MainScreen instance;

    /**
     * The priorities order these commands in the device menu, with Friends first.
     */
    private final ActionCommand friendsCommand = new ActionCommand("Friends", Command.SCREEN, 1);
    private final ActionCommand feedCommand = new ActionCommand("Feed", Command.SCREEN, 2);
    private final ActionCommand filesCommand = new ActionCommand("Local Files", Command.SCREEN, 3);
    private final ActionCommand settingsCommand = new ActionCommand("Settings", Command.SCREEN, 4);
    private final ActionCommand accountsCommand = new ActionCommand("IM Accounts", Command.SCREEN, 5);

    public static synchronized MainScreen getInstance() {
        if (instance == null) {
            instance = new MainScreen();
        }
        return instance;
    }

    private MainScreen() {
        super(Strings.get("Home"), null, false);
        addItem(new CommandItem(this, friendsCommand, 0));
        addItem(new CommandItem(this, feedCommand, 0));
        // Local Files is offered only when the factory reports file access.
        if (ConnectorFactory.isSupported()) {
            addItem(new CommandItem(this, filesCommand, 0));
        }
        addItem(new CommandItem(this, settingsCommand, 0));
        addItem(new CommandItem(this, accountsCommand, 0));
        // Focus starts on the first row, Friends.
        setSelectedIndex(0);
    }

    /** Shows the own name. */
    public void refresh() {
        // The title follows the own peer's display name before the base refresh runs.
        setTitle(FriendService.getInstance().selfPeer.getDisplayName());
        super.refresh();
    }

    /**
     * Returns true for each command it handles and false for any other command.
     */
    public boolean onCommand(Command c, Displayable d) {
        if (c == exitCommand) {
            MORANGE.instance.exit();
        } else if (c == friendsCommand) {
            FriendListScreen.getInstance().show();
        } else if (c == feedCommand) {
            FeedScreen.getInstance().show();
            // Showing the feed also starts a reload each time.
            FeedScreen.getInstance().onReload();
        } else if (c == filesCommand) {
            FileAccess files = ConnectorFactory.get(true);
            // Nothing happens when the factory gives null.
            if (files != null) {
                files.startPickFile(this, null, 0);
            }
        } else if (c == settingsCommand) {
            SettingsListener.instance.show();
        } else if (c == accountsCommand) {
            MessengerAccount.showPicker(this);
        } else {
            return false;
        }
        return true;
    }

    /** The chosen messenger account type. */
    public void onListUpdated(Vector items) {
        // Only the first chosen row counts; an empty choice shows nothing.
        if (!items.isEmpty()) {
            showAlert(((MessengerAccount) ((ListItem) items.elementAt(0)).getData()).name, 0);
        }
    }

    /** A file picked in Local Files: its name and size. */
    public void onFilePicked(FileItem item) {
        // Without loaded data, the size comes from flags; 1500 bytes show as 2KB, because
        // toKilobytes rounds up.
        showAlert(item.name + " (" + IoUtil.toKilobytes(item.data == null ? item.flags : item.data.length) + "KB)", 0);
    }

    public void onFilePreviewPicked(FileItem item) {
        onFilePicked(item);
    }

    public void onTransferDone(String location, String name, byte result) {
    }

    public byte[] readChunk(int offset, int length, Object lock, int[] total) {
        return null;
    }

    public byte sendChunk(String key, String signature, String name, int size, int offset, byte[] data, Object lock) {
        return 0;
    }
}
