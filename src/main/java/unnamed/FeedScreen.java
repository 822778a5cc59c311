/*
 * Shows a feed of posts with a post input field, an optional upload button and a "View More"
 * footer, and keeps it in sync with the server over the shared packet connection. Requests go out
 * through sendRequest as FeedRequest packets. Replies come back through readMessage and then
 * handleMessage, which edits the item list while holding the items lock. Link actions on a post
 * either open a web screen or an app URL, or start an HTTP request. Each such request's loader is
 * mapped to its ContactRecord in pendingItems until onDataReceived consumes it. A timer redraws
 * the post entries every two minutes, and getInstance creates and returns the single instance.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FeedScreen extends BaseScreen
implements FileTransferCallback, PacketHandler, AttributeSink, DataHandler, DataListener
{
    /**
     * Set inside the constructor rather than in getInstance, so it is non-null from the moment
     * construction starts.
     */
    private static FeedScreen instance;

    private static final Command refreshCommand = new ActionCommand("Refresh", 1, 1);

    /**
     * Built once when the class loads; paint draws it centred while the screen has no items at
     * all.
     */
    private static final String loadingText = new StringBuffer()
        .append(Strings.get("Loading"))
        .append("...")
        .toString();

    /**
     * Compared with StringUtil.equals in setFilter. Only a real change clears the shown posts and
     * pending actions.
     */
    private String filter;

    // Widgets
    private TextInputItem postField;
    private ButtonItem feedList;
    private SnapshotPart progressItem;

    /**
     * Filled by postAction and emptied entry by entry in onDataReceived. setFilter clears it, so a
     * reply that arrives afterwards finds no record and is ignored.
     */
    private Hashtable pendingItems = new Hashtable(); // HttpLoader -> ContactRecord

    /**
     * When set, onShow takes loader and listener from it each time the screen is shown.
     */
    private MessageBus router;

    /**
     * Synchronized so that two first callers cannot both construct a screen.
     */
    public static synchronized FeedScreen getInstance() {
        if (instance == null) {
            new FeedScreen();
        }
        return instance;
    }

    private FeedScreen()
    {
        // The screen starts with its own loader; setRouter and onShow may later replace it with
        // the router's loader.
        super(new HttpLoader());
        instance = this;
        
        // Register for the ShowMain event
        MessageBus.register("moeventfeed:ShowMain", this);
        
        setStatusText("");
        // Makes this screen the handler for FeedRequest.TAG packets, which routes feed replies to
        // readMessage and handleMessage.
        MORANGE.instance.connection.handlers.register(FeedRequest.TAG, this);
        backgroundColor = 0xffffff;

        // The upload icon and the spacers around it are added only when file connections are
        // supported; otherwise progressItem stays null.
        boolean needUploadIcon = ConnectorFactory.isSupported();
        boolean wideButton = false;

        ButtonItem button = new ButtonItem(this, "", -1, true, (byte) 1);
        button.setStretch(true);
        button.setLayout(1024);
        button.marginLeft = 0;
        button.marginRight = 0;
        addItem(button);

        if (needUploadIcon) {
            Image icon = Resources.getImage(Resources.UPLOAD_ICON);

            addItem(new SpacerItem(this).setWidth(icon.getWidth() + 5).setLayout(1024));

            progressItem = new SnapshotPart(this, icon, 0);
            progressItem.setTag("sleep(0)");
            progressItem.setLayout(1024);
            addItem(progressItem);
            
            addItem(new SpacerItem(this).setLayout(1024));
            
            // True when the font height is closer to the icon height than the line height is. For
            // example, font 14, icon 16 and line height 20 give 2 < 4, so postField gets the extra
            // 16 layout bit.
            wideButton = (Math.abs(Resources.defaultFont.getHeight() - icon.getHeight()) <
                          Math.abs(Resources.lineHeight - icon.getHeight()));
        }

        // Text input 
        postField = new TextInputItem(this, null, Strings.get("What's on your mind?"), null, 4096, 0, true, -1);
        postField.setProperty("textOnEmpty", Strings.get("What's on your mind?"));
        postField.setProperty("bgGradientStart", "FFFFFF");
        postField.setProperty("bgGradientEnd", "EEEEEE");
        postField.setLayout(0x400 | (wideButton ? 16 : 0));

        addItem(postField);

        if (needUploadIcon) {
            // Spacer
            addItem(new SpacerItem(this).setStretch(true).setLayout(1026));
        }

        button = new ButtonItem(this, "", -1, true, (byte) 2);
        button.setStretch(true);
        addItem(button).setLayout(1024);

        // Progress
        SpacerItem progressBar = new SpacerItem(this, 4);
        progressBar.setLayout(1024);
        // The smallest possible sortKey. The footer uses the largest, so every post's key falls
        // between them.
        progressBar.sortKey = Long.MIN_VALUE;
        addItem(progressBar);
        
        feedList = new ButtonItem(this);
        feedList.setProperty("xMargin", 0);
        feedList.bgColor = 0xffffff;
        feedList.setNavigation(2);
        feedList.sortKey = Long.MAX_VALUE;

        // Gives the footer its "View More" label before it is added.
        resetViewMore();

        addItem(feedList);

        TimerTask timerRefresh = new TimerTask() {
            public void run() {
                setRefreshEnabled(false);
                // Walks items under their lock, like every other pass over items here;
                // setRefreshEnabled(false) and setRefreshEnabled(true) bracket the redraw of each entry.
                synchronized (items) {
                    for (int i = 0; i < items.size(); ++i) {
                        BaseItem item = (BaseItem) items.elementAt(i);
                        Object o = item.getData();
                        if (o instanceof PostEntry) {
                            ((PostEntry) o).refreshDisplay();
                        }
                    }
                }
                setRefreshEnabled(true);
            }
        };

        // Runs at once (delay 0) and then every 120000 ms.
        MORANGE.instance.timer.schedule(timerRefresh, 0L, 2 * 60 * 1000L);
    }

    // -----Filter
    
    public final void setFilter(String filter) {
        // An unchanged filter does nothing. A changed one drops all post entries and forgets
        // in-flight actions, but sends no request here.
        if (StringUtil.equals(filter, this.filter, true)) {
            return;
        }
        this.filter = filter;
        removeEntries();
        pendingItems.clear();
    }

    private void removeEntries() {
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                Object o = ((BaseItem) items.elementAt(i)).getData();
                if (o instanceof PostEntry) {
                    // Stepping i back makes the element that shifted into slot i get checked.
                    // Without it, two neighbouring posts would leave the second one in place.
                    items.removeElementAt(i);
                    --i;
                }
            }
        }
    }

    // -----View more / Loading...

    private void resetViewMore() {
        // The footer's label switches between "View More" (here) and "Loading..." (showLoading),
        // and each switch calls relayout.
        feedList.setTag("sleep(0)");
        feedList.setLabel(Strings.get("View More"));
        relayout();
    }

    private void showLoading() {
        feedList.setLabel(new StringBuffer().append(Strings.get("Loading")).append("...").toString());
        relayout();
    }

    // -----Send post

    public final void onItemChanged(BaseItem item) {
        if (item == postField) {
            String message = postField.getText();
            // Empty text is ignored. The field is cleared before posting, so the same text is not
            // sent twice.
            if (!StringUtil.isEmpty(message)) {
                postField.setText(null);
                PostEntry.post(message);
            }
        }
    }

    // -----File and request callbacks

    public final void onPictureCaptured(byte[] data, Image thumbnail) {
        FileItem fi = new FileItem(data);

        // Caps the captured data at 65535 bytes before it is posted.
        IoUtil.limitSize(fi, 65535);

        PostEntry.postPhoto(fi.data, thumbnail);
    }

    public final void onFilePicked(FileItem fileItem) {
        IoUtil.limitSize(fileItem, 65535);

        // Falls back to the default thumbnail when the picked file has none.
        PostEntry.postPhoto(fileItem.data, (fileItem.thumbnail == null) ? Resources.defaultThumbnail : fileItem.thumbnail);
    }

    public final void onFilePreviewPicked(FileItem fileItem) {
    }

    public final byte sendChunk(String key, String signature, String name,
                                      int size, int offset, byte[] data, Object lock) {
        return 0;
    }

    public final byte[] readChunk(int offset, int length, Object lock, int[] total) {
        return null;
    }

    public final void onTransferDone(String location, String name, byte result) {
        
    }

    // -----Click

    private int countEntries() {
        // Counts only PostEntry items; the buttons, spacers, progress bar and footer are left out.
        synchronized (items) {
            int count = 0;
            for (int i = 0; i < items.size(); ++i) {
                BaseItem item = (BaseItem) items.elementAt(i);

                Object o = item.getData();
                if (o instanceof PostEntry) {
                    ++count;
                }
            }
            return count;
        }
    }
    
    public final boolean onClick(BaseItem item) {
        if (item == feedList) {
            // Asks for ten more than are shown. For example, with 20 posts on screen, the request
            // asks for 30 and sends the versions of all 20 shown.
            sendCount(countEntries() + 10);
            return true;
        }
        else
        if (item == progressItem) {
            // progressItem is null when uploads aren't supported, and then this branch never
            // matches.
            ConnectorFactory.get(true).startPickFile(this, null, 1); // Pick a file to upload
            return true;
        }
        else {
            Object o = item.getData();

            if (o instanceof PostEntry) {
                PostEntry entry = (PostEntry) o;

                // Object slot 2 of a post's record holds its links as ContactRecords.
                Vector links = (Vector) entry.record.getObject((byte) 2);
                if (links != null && !links.isEmpty()) {
                    if (links.size() == 1) { // One link
                        ContactRecord rec = (ContactRecord) links.firstElement();
                        // A single link with flag 1 and without flag 2 is followed at once. http
                        // and https targets open in a WebLinkScreen; anything else opens through
                        // the moapp: scheme.
                        if (rec.hasFlag(1) && !(rec.hasFlag(2))) {
                            // Follow link
                            if (StringUtil.startsWith(rec.description, "http://")
                             || StringUtil.startsWith(rec.description, "https://")) {
                                WebLinkScreen link = new WebLinkScreen();
                                link.url = rec.description;
                                show(link);
                            }
                            else {
                                BaseScreen.openUrl("moapp:" + rec.description);
                            }
                            return true;
                        }
                    }
                    // Show a menu of the links
                    Vector commands = new Vector();
                    for (int i = 0; i < links.size(); ++i) {
                        ContactRecord rec = (ContactRecord) links.elementAt(i);
                        commands.addElement(new ActionCommand(0, rec.label, 1, i, rec));
                    }
                    commands.addElement(ActionCommand.cancelCommand);
                    showPopup("", this, commands, 0);
                    return true;
                }
            }
        }
     
        // Items with no links, and anything not handled above, go to the base class.
        return super.onClick(item);
    }

    // -----Action response

    public final void onDataReceived(Object connection, BaseScreen httpRequest, byte[] response) {
        HttpLoader conn = (HttpLoader) connection;
        conn.setActive(false);
        // Removing the loader here means each reply is handled once. Loaders not in the map are
        // ignored.
        ContactRecord rec = (ContactRecord) pendingItems.remove(conn);
        if (rec != null) {
            if (rec.hasFlag(4)) {
                // Flag 4 adds one to int slot 0 of the owning post's record.
                rec.owner.record.setInt((byte) 0, rec.owner.record.getInt((byte) 0) + 1);
                rec.owner.update();
            }
            else
            if (rec.hasFlag(8)) {
                // Flag 8 toggles bit 2 of byte slot 0. For example, 5 becomes 7, and 7 becomes 5.
                int postInfo = rec.owner.record.getByte((byte) 0);
                rec.owner.record.setByte((byte) 0, (byte) ((postInfo & 2) == 0
                                                        ? (postInfo | 2)
                                                        : (postInfo & ~2)));
                rec.owner.update();
                rec.updateLabel();
            }
            else {
                // Any other action reloads the default 20 entries.
                sendDefault();
            }
            Notifier.show(Strings.get("Posted"), null);
            // Clears the busy state that postAction set.
            rec.owner.setBusy(false);
        }
    }

    private void postAction(ContactRecord rec, String url) {
        // The loader goes into pendingItems before the request starts, so onDataReceived can
        // always find the record that belongs to it.
        rec.owner.setBusy(true);
        HttpLoader conn = new HttpLoader();
        pendingItems.put(conn, rec);
        conn.setOptions(conn.defaultOptions);
        conn.setHandler((DataHandler) this);
        conn.request(url, null, conn.defaultOptions, null, true, false);
    }

    // -----Menu / Events

    public final void buildMenu(Vector commands) {
        addMenuCommand(commands, refreshCommand);
    }

    public final boolean onCommand(Command command, Displayable d) {
        boolean handled = false;

        if (command == refreshCommand) {
            refresh();
            handled = true;
        }
        else
        if (command instanceof ActionCommand) {
            ActionCommand action = (ActionCommand) command;
            if (action.payload instanceof ContactRecord) {
                ContactRecord rec = (ContactRecord) action.payload;
                
                // Flag 6 is checked before flag 1. It opens a text dialog that carries the record,
                // instead of acting at once.
                if (rec.hasFlag(6))
                {
                    new InputDialog(Strings.get("Please input text"), null,
                                   4000, 0, rec).show(this);
                }
                else
                if (rec.hasFlag(1))
                {
                    BaseScreen.openUrl("moapp:" + rec.description);
                }
                else
                {
                    postAction(rec, rec.description);
                }
                handled = true;
            }
        }

        if (!handled) {
            // Commands not handled above go to the base class.
            return super.onCommand(command, d);
        }
        return handled;
    }

    public final void setAttribute(String key, Object value) {
        if (value instanceof ContactRecord) {
            ContactRecord rec = (ContactRecord) value;

            // The key is URL-encoded and appended to the record's description to form the target.
            // Flag 1 opens it as a moapp: URL, and otherwise it is posted as an action.
            String url = rec.description + StringUtil.urlEncode(key);

            if (rec.hasFlag(1)) {
                BaseScreen.openUrl("moapp:" + url);
            }
            else {
                postAction(rec, url);
            }
        }
    }
    
    // -----Request

    private void collectEntries(Vector params) {
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                BaseItem item = (BaseItem) items.elementAt(i);
                Object o = item.getData();
                if (o instanceof PostEntry) {
                    // Object slot 3 is the version byte array that removeEntriesFor and
                    // containsEntryFor match on; it is added in list order.
                    params.addElement(((PostEntry) o).record.getObject((byte) 3));
                }
            }
        }
    }

    private void sendCount(int count) {
        // Put up loading message
        showLoading();

        // Stamp version for each entry
        Vector params = new Vector();
        // The params are the count followed by one version per shown post. This is request type 4,
        // and its reply is handled by case 4 in handleMessage.
        params.addElement(new Integer(count));
        collectEntries(params);
        sendRequest((byte) 4, params, null);
    }
    
    public final void refresh() {
        sendDefault();
    }

    // -----Reload
    public final void onReload() {
        refresh();
        // Besides reloading the feed, this sends request type 3, whose reply replaces
        // menuCommands.
        sendRequest((byte) 3, null, null);
    }

    public final boolean supportsRefresh() {
        return true;
    }

    // -----Router
	public final void setRouter(MessageBus router) {
		this.router = router;
        // Switches loader at once, not only on the next onShow.
        this.loader = router.loader;
	}

    public final void onShow() {
        super.onShow();

        if (router != null) {
            loader = router.loader;
            listener = router.loader.owner.listener;
        }
    }

    private void sendDefault()
    {
        // The default page size is 20 posts.
        sendCount(20);
    }
    
    public static void sendRequest(byte which, Vector params, Object key) {
        // A reply key is generated only when an attachment key is given; a null key sends with a
        // null reply key.
        MORANGE.instance.connection.send(((key == null) ? null : IoUtil.nextKey()),
                                    FeedRequest.TAG,
                                    2,
                                    new FeedRequest().build(which, params),
                                    key);
    }

    public final Packet readMessage(int tag, InputStream in) throws IOException {
        // Only feed packets are parsed; any other tag yields null.
        if (tag == FeedRequest.TAG) {
            return new FeedRequest().read(in);
        }
        return null;
    }

    public final void handleMessage(String key, Packet msg) {
        // A response that fails IoUtil.checkResponse ends handling here.
        if (!IoUtil.checkResponse(msg, this)) {
            return;
        }

        FeedRequest request = (FeedRequest) msg;
        Vector entries = request.values;

        Object o = MORANGE.instance.connection.getAttachment(key);

        switch (request.type) 
        {
        case 3:
            if (!entries.isEmpty()) {
                // Adds a "-" separator command with a priority one above the last received
                // command. An empty list clears menuCommands.
                entries.addElement(new ActionCommand(0, "-", 1, ((ActionCommand) entries.lastElement()).priority + 1, null));
                menuCommands = (entries);
            }
            else {
                menuCommands = null;
            }
            break;

        case 4:
            setRefreshEnabled(false);
            synchronized (items) {
                invalidateLayout();
                // The first post's version and the selection are saved before any edits, so the
                // selection can be restored and newer arrivals detected.
                int firstVersion = getFirstVersion();
                int firstIndex   = selectedIndex;
                int i = 0;
                // The values are laid out as a remove count, that many version arrays, then new
                // PostEntry objects. For example, [2, v1, v2, p1, p2] removes v1 and v2 and
                // inserts p1 and p2.
                int removeCount = ((Integer) entries.elementAt(i++)).intValue();
                for (int j = 0; j < removeCount; ++j) { // Remove the listed entries
                    byte[] version = (byte[]) entries.elementAt(i++);
                    removeEntriesFor(version);
                }
                for (; i < entries.size(); ++i) { // Add new entries
                    PostEntry entry = (PostEntry) entries.elementAt(i);
                    // Skips a post whose version is already shown, so a repeated reply adds no
                    // duplicates.
                    if (containsEntryFor((byte[]) entry.record.getObject((byte) 3))) {
                        continue;
                    }
    
                    insertItem(entry.view, false);
                }
                setSelectedIndex(firstIndex);
        
                // Flag that newer entries arrived
                if (firstVersion != 0 && getFirstVersion() > firstVersion) {
                    stateFlags |= 1;
                }
            }
            setRefreshEnabled(true);

            resetViewMore();

            if (!entries.isEmpty()) {
                loader.fetch(this);
            }
            break;

        case 11:
        case 12:
            // Element 0 is a result byte. A non-zero value marks the attached post as failed; zero
            // means element 1 holds the post the server stored.
            byte result = ((Byte) entries.elementAt(0)).byteValue();
            if (result != 0) {
                PostEntry postEntry = (PostEntry) o;
                if (postEntry != null) {
                    postEntry.onPostFailed();
                }
                break;
            }
            PostEntry postEntry = (PostEntry) o;
            if (postEntry != null) {
                setRefreshEnabled(false);
                synchronized (items) {
                    // The placeholder is swapped for the server's entry only if it is still
                    // listed; setFilter may have removed it.
                    if (items.contains(postEntry.view)) {
                        invalidateLayout();
                        removeItem(postEntry.view); // Remove posting entry
                        postEntry = (PostEntry) entries.elementAt(1);
                        // Sets long slot 0 of the new entry's record to Long.MIN_VALUE before it
                        // is inserted.
                        postEntry.record.setLong((byte) 0, Long.MIN_VALUE);
                        insertItem(postEntry.view, false);
        
                        loader.fetch(this);
                    }
                }
                setRefreshEnabled(true);
            }
            break;

        case 21:
            // Cases 21 and 22 both reload the default 20 entries.
            sendDefault();
            break;
            
        case 22:
            refresh();
            break;
        }
    }
    
    private void removeEntriesFor(byte[] version) {
        // A null or empty version matches nothing. Every match is removed, not just the first.
        // Callers hold the items lock.
        if (version == null || version.length == 0) {
            return;
        }
        for (int i = 0; i < items.size(); ++i) {
            Object o = ((BaseItem) items.elementAt(i)).getData();
            if (o instanceof PostEntry) {
                PostEntry entry = (PostEntry) o;
                if (IoUtil.bytesEqual(version, (byte[]) entry.record.getObject((byte) 3))) {
                    items.removeElementAt(i);
                    --i;
                }
            }
        }
    }

    private boolean containsEntryFor(byte[] version) {
        // A null or empty version never counts as shown, so such posts are always inserted.
        if (version == null || version.length == 0) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            Object o = ((BaseItem) items.elementAt(i)).getData();
            if (o instanceof PostEntry) {
                PostEntry entry = (PostEntry) o;
                if (IoUtil.bytesEqual(version, (byte[]) entry.record.getObject((byte) 3))) {
                    return true;
                }
            }
        }
        return false;
    }

    private int getFirstVersion() {
        // Returns the version of the first PostEntry in list order, or 0 when no post is shown.
        for (int i = 0; i < items.size(); ++i) {
            Object o = ((BaseItem) items.elementAt(i)).getData();
            if (o instanceof PostEntry) {
                return ((PostEntry) o).version;
            }
        }
        return 0;
    }

    // -----Paint

    public final void paint(Graphics g) {
        super.paint(g);

        if (items.isEmpty()) {
            g.setFont(Resources.defaultFont);
            g.setColor(0xCCCCCC);

            String text = loadingText;
            // Centres the text horizontally and in the height above the soft key bar.
            g.drawString(text,
                         (screenWidth - g.getFont().stringWidth(text)) / 2,
                         (screenHeight - SoftKeyBar.getHeight()) / 2,
                         0);
        }
    }

    public final boolean allowsScrolling() {
        return false;
    }
}
