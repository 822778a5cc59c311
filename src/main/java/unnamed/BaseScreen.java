/*
 * A screen is a canvas that keeps a Vector of items and lays them out top to bottom below a band
 * holding the title and status. It paints only the rows inside the scroll window, then pinned
 * items, the band and any loading overlay. Navigation goes through the private display method,
 * which sets app.current, calls onHide and onShow, and keeps a shown alert on top. Each screen
 * remembers the screen it was shown over for going back. The menu is rebuilt on every paint, and
 * the device commands are replaced only when it changed. The loading text, progress, popup and
 * alert are static, so they follow whichever screen is current.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A screen of the app: a canvas that stacks its items, moves the focus with the keys and offers
 * its menu as the device's commands. Menus, alerts and dialogs show as the device's own screens
 * over the current screen; loading and progress notices are drawn over it.
 */
public class BaseScreen extends Canvas implements DisplayHost, CommandListener {

    /** The running app. */
    public static MORANGE app;

    /**
     * The same object as ActionCommand.okCommand, so identity comparisons match either name.
     */
    public static final ActionCommand okCommand = ActionCommand.okCommand;
    /** Back; sorts after every other command. */
    public static final ActionCommand exitCommand = new ActionCommand("Back", Command.BACK, 10000);
    /**
     * MIDP treats lower priority numbers as more important, so Home (9000) sorts before Dismiss
     * (9500), Info (9600) and Back (10000).
     */
    public static final ActionCommand homeCommand = new ActionCommand("Home", Command.SCREEN, 9000);
    public static final ActionCommand dismissCommand = new ActionCommand(0, "Dismiss", Command.CANCEL, 9500, null);
    public static final ActionCommand infoCommand = new ActionCommand("Info", Command.HELP, 9600);
    /**
     * Recognised by identity in commandAction and sent to the progress dialog's listener, not to
     * the screen.
     */
    private static final ActionCommand progressCancelCommand = new ActionCommand(4, "Cancel", Command.CANCEL, 1, null);
    /**
     * Used only on popup lists, whose own listener closes the list without choosing anything.
     */
    private static final Command popupCancelCommand = new Command("Cancel", Command.BACK, 1);

    /** URL handlers by scheme. */
    private static final Hashtable routes = new Hashtable();

    /** The progress shown over the current screen, or null. */
    public static ProgressDialog progressDialog;
    /**
     * One overlay shared by every screen; while it is set, canInteract is false for all of them.
     */
    private static String loadingText;
    /**
     * The list or question alert on top; hidePopup returns the display to app.current when it is
     * still shown.
     */
    private static Displayable popup;
    /**
     * The last alert handed to the display; showOver and display use it to put that alert back
     * over a screen change.
     */
    private static Alert shownAlert;
    /**
     * These defaults hold until a screen reports a positive size; getContentWidth and
     * getViewHeight read them.
     */
    private static int viewWidth = 176, viewHeight = 208;

    public final Vector items = new Vector();
    public Font font = Resources.defaultFont;
    public int screenWidth, screenHeight;
    public int backgroundColor = 0xFFFFFF;
    public boolean stickToBottom;
    public boolean wrapFocus = true;
    /**
     * -1 means no focus; the insert and remove methods shift it so it keeps pointing at the same
     * item.
     */
    public int selectedIndex = -1;
    /** Bit 1: newer entries arrived while the screen was shown. */
    public int stateFlags;
    /**
     * The offset in pixels of the window into the content; scrollTo keeps it between 0 and
     * contentHeight - screenHeight.
     */
    public int scrollPos;
    public int padding = 2;
    /**
     * The height of the title and status band, recomputed by layout; the first item starts at this
     * y.
     */
    public int topOffset;
    /** Shown by empty lists. */
    public String emptyNotice;
    public boolean cancelled;
    /** Commands the server adds to this screen's menu. */
    public Vector menuCommands;
    public HttpLoader loader;
    public SearchListener listener;

    private BaseScreen previous;
    private String statusText;
    private boolean layoutValid;
    private int contentHeight;
    private CommandListener commandListener;
    private final Vector shownCommands = new Vector();

    public BaseScreen() {
        this(null, null, false);
    }

    public BaseScreen(HttpLoader loader) {
        this(null, loader, false);
    }

    public BaseScreen(String title, HttpLoader loader, boolean fullScreen) {
        setTitle(title);
        setFullScreenMode(fullScreen);
        this.loader = loader;
        if (loader != null) {
            loader.owner = this;
        }
        // Goes through the override, so this screen is also recorded as the fallback for popup and
        // dialog choices.
        setCommandListener(this);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // getWidth can be 0 before the canvas is shown, so only a positive size replaces the
        // shared view size.
        if (screenWidth > 0) {
            viewWidth = screenWidth;
            viewHeight = screenHeight;
        }
    }

    // -----Statics

    /** Repaints the current screen. */
    public static void requestRepaint() {
        // Does nothing until the app has a current screen.
        if (app != null && app.current != null) {
            app.current.repaint();
        }
    }

    public static int getContentWidth() {
        // Leaves a 2 px margin on each side.
        return viewWidth - 4;
    }

    public static int getViewHeight() {
        return viewHeight;
    }

    public static void register(String scheme, ModuleListener handler) {
        routes.put(scheme, handler);
    }

    /** The handler of the url's scheme (the text before the first ':'), or null. */
    public static ModuleListener find(String url) {
        // For "chat:open" the colon is at 4, so the handler registered under "chat" is returned; a
        // url with no colon, or starting with one, gets none.
        int colon = StringUtil.indexOf(url, ":", 0);
        return colon > 0 ? (ModuleListener) routes.get(url.substring(0, colon)) : null;
    }

    public static void unregister(String url) {
        if (find(url) != null) {
            // Cuts at the same first colon that find used.
            routes.remove(url.substring(0, url.indexOf(':')));
        }
    }

    /** "moapp:" urls go to the module of their scheme; any other url to the device. */
    public static void openUrl(String url) {
        String inner = StringUtil.removePrefix(url, "moapp:");
        // With no handler, or when handleUrl returns false, the url goes to the device through
        // MORANGE.openUrl.
        ModuleListener handler = find(inner);
        if (handler == null || !handler.handleUrl(inner)) {
            MORANGE.openUrl(inner);
        }
    }

    static Display display() {
        return Display.getDisplay(app);
    }

    private static Displayable underlying() {
        // Before any screen is current, alerts sit over the main screen.
        return app.current != null ? app.current : app.mainScreen;
    }

    /** Shows a text over the current screen for timeout ms, or until dismissed with FOREVER. */
    public static void alert(String text, Image image, int timeout) {
        if (app == null) {
            return;
        }
        // When VOLUME is 0 the alert has no type, so the device plays no alert sound.
        Alert a = new Alert(null, text, image, Settings.getInt("VOLUME", 1) == 0 ? null : AlertType.INFO);
        a.setTimeout(timeout);
        showOver(a);
    }

    /**
     * The device shows an alert at once but a screen only in turn, so a screen change still
     * queued would cover the alert: it is shown again after that.
     */
    private static void showOver(final Alert a) {
        shownAlert = a;
        display().setCurrent(a, underlying());
        // callSerially runs after the display events already queued, so the check sees any screen
        // change made just before.
        display().callSerially(new Runnable() {
            public void run() {
                // Skipped when a newer alert has replaced this one or it is already on screen.
                if (shownAlert == a && !a.isShown()) {
                    display().setCurrent(a, underlying());
                }
            }
        });
    }

    // -----Items

    public BaseItem addItem(BaseItem item) {
        // Every change to the Vector locks items, as layout, paint and the input handlers do.
        synchronized (items) {
            items.addElement(item);
        }
        invalidateLayout();
        repaint();
        return item;
    }

    public void insertItem(BaseItem item, int index) {
        synchronized (items) {
            // The index is clamped to 0..size; index 99 on three items appends.
            items.insertElementAt(item, Math.max(0, Math.min(index, items.size())));
            // Inserting at or before the focused index shifts the focus by one, so it stays on the
            // same item.
            if (selectedIndex >= index && selectedIndex >= 0) {
                selectedIndex++;
            }
        }
        invalidateLayout();
        repaint();
    }

    /**
     * Inserts by sortKey, searching from the end: after the last item with a smaller key, and
     * after equal keys too unless beforeEqual.
     */
    public void insertItem(BaseItem item, boolean beforeEqual) {
        synchronized (items) {
            // Scans from the end. Keys [1,3,3,5] and a new key 3 stop at index 2 and insert at 3
            // when beforeEqual is false; when it is true the scan stops at index 0 and inserts at
            // 1. An empty list inserts at 0.
            int i = items.size() - 1;
            for (; i >= 0; i--) {
                long other = ((BaseItem) items.elementAt(i)).sortKey;
                if (other < item.sortKey || (!beforeEqual && other == item.sortKey)) {
                    break;
                }
            }
            // The monitor on items is reentrant, so calling the locking insert from inside this
            // block is allowed.
            insertItem(item, i + 1);
        }
    }

    public void removeItem(BaseItem item) {
        synchronized (items) {
            int i = items.indexOf(item);
            if (i >= 0) {
                items.removeElementAt(i);
                // With focus 4 and item 2 removed, focus becomes 3. Removing the focused last item
                // moves the focus to the new last item. Removing a focused item in the middle
                // keeps the index, which now points at the following item.
                if (selectedIndex > i || selectedIndex >= items.size()) {
                    selectedIndex--;
                }
            }
        }
        invalidateLayout();
        repaint();
    }

    /** Removes every item. */
    public void clearSelected() {
        // The focus and scroll reset together with the items, so no index points into the empty
        // list.
        synchronized (items) {
            items.removeAllElements();
            selectedIndex = -1;
            scrollPos = 0;
        }
        invalidateLayout();
        repaint();
    }

    /** Removes the buttons at the end of the screen. */
    public void clearFooter() {
        synchronized (items) {
            // Removes from the end only and stops at the first item that is not a button;
            // removeItem locks items again, which the reentrant monitor allows.
            while (!items.isEmpty() && items.lastElement() instanceof ButtonItem) {
                removeItem((BaseItem) items.lastElement());
            }
        }
    }

    public BaseItem addText(String text) {
        return addItem(new TextItem(this, text));
    }

    public BaseItem addMessage(String text, int style) {
        return addItem(new TextItem(this, text, style));
    }

    public void appendBlankLine() {
        // An empty row one font line high.
        addItem(new SpacerItem(this, font.getHeight()));
    }

    /** The focused item, or null when none is focused or the focused one is hidden. */
    public BaseItem getFocusedItem() {
        synchronized (items) {
            // The range check covers -1 and an index left past the end after removals.
            BaseItem item = selectedIndex >= 0 && selectedIndex < items.size() ? (BaseItem) items.elementAt(selectedIndex) : null;
            return item != null && item.visible ? item : null;
        }
    }

    public void setFocus(BaseItem item) {
        setSelectedIndex(items.indexOf(item));
    }

    public void setSelectedIndex(int index) {
        // An index past the end clears the focus; a negative one is stored as it is, and
        // getFocusedItem treats it as no focus.
        selectedIndex = index < items.size() ? index : -1;
        BaseItem item = getFocusedItem();
        if (item != null) {
            // ensureVisible needs the current y and height, so a stale layout is redone first.
            if (!layoutValid) {
                layout();
            }
            ensureVisible(item);
        }
        repaint();
    }

    /** Below the title band and above the bottom edge. */
    public boolean isFullyVisible(BaseItem item) {
        // An item is drawn at y - scrollPos, and the band covers the top topOffset pixels. So the
        // item counts only when its top is at or below the band and its bottom is on screen.
        return item.y - topOffset >= scrollPos && item.y + item.height <= scrollPos + screenHeight;
    }

    private void ensureVisible(BaseItem item) {
        // The bottom is checked first. For an item taller than the space, the top check then wins
        // and keeps its top in view.
        if (item.y + item.height > scrollPos + screenHeight) {
            scrollTo(item.y + item.height - screenHeight);
        }
        if (item.y - topOffset < scrollPos) {
            scrollTo(item.y - topOffset);
        }
    }

    // -----Layout

    /** true lays the screen out and repaints it after items changed; false does nothing here. */
    public void setRefreshEnabled(boolean enabled) {
        if (enabled) {
            invalidateLayout();
            repaint();
        }
    }

    public void invalidateLayout() {
        layoutValid = false;
    }

    public void relayout() {
        synchronized (items) {
            layoutValid = false;
            layout();
        }
        repaint();
    }

    public boolean needsRefresh() {
        return !layoutValid;
    }

    public void layout() {
        synchronized (items) {
            // Read before the heights change, so a screen that sticks to the bottom stays at the
            // bottom when rows grow.
            boolean atBottom = isAtBottom();
            font = Resources.defaultFont;
            // One band row each for the title and the status, each one font height plus 2; a 14 px
            // font with both gives 32.
            topOffset = ((getTitle() == null ? 0 : 1) + (statusText == null ? 0 : 1)) * (font.getHeight() + 2);
            int y = topOffset;
            for (int i = 0; i < items.size(); i++) {
                BaseItem item = (BaseItem) items.elementAt(i);
                item.y = y;
                // Hidden items keep a y but take no height.
                item.height = item.visible ? item.measure(screenWidth) : 0;
                y += item.height;
            }
            contentHeight = y;
            layoutValid = true;
            if (stickToBottom && atBottom) {
                scrollToBottom();
            } else {
                // Clamps the old position to the new content height.
                scrollTo(scrollPos);
            }
        }
    }

    public void paint(Graphics g) {
        // The size is read again on every paint so later size changes reach the layout and the
        // shared view size.
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        synchronized (items) {
            if (!layoutValid) {
                layout();
            }
            g.setColor(getBackground());
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Items are drawn in content coordinates; pinned items, the band and the overlay come
            // afterwards in screen coordinates, on top.
            g.translate(0, -scrollPos);
            paintContent(g);
            g.translate(0, scrollPos);
            for (int i = 0; i < items.size(); i++) {
                BaseItem item = (BaseItem) items.elementAt(i);
                if (item.visible && item.pinX != -32768) {
                    item.paint(g, item.pinX, item.pinY, screenWidth, i == selectedIndex);
                }
            }
        }
        g.setFont(font);
        g.setColor(0xDDDDDD);
        // The band is drawn after the content so scrolled rows never cover it.
        g.fillRect(0, 0, screenWidth, topOffset);
        g.setColor(0x333333);
        int line = 1;
        if (getTitle() != null) {
            BaseItem.drawText(g, Strings.get(getTitle()), 2, line, screenWidth - 4);
            line += font.getHeight() + 2;
        }
        if (statusText != null) {
            BaseItem.drawText(g, statusText, 2, line, screenWidth - 4);
        }
        String overlay = loadingText;
        if (overlay != null) {
            if (progressDialog != null) {
                // Appends the progress, such as " 40%", while a progress is shown.
                overlay += " " + progressDialog.progress + "%";
            }
            int h = font.getHeight() + 8;
            g.setColor(0x444444);
            // A box centred vertically, 4 px in from each side, drawn over everything else.
            g.fillRect(4, (screenHeight - h) / 2, screenWidth - 8, h);
            g.setColor(0xFFFFFF);
            BaseItem.drawText(g, overlay, 8, (screenHeight - h) / 2 + 4, screenWidth - 16);
        }
        // The menu is recomputed on each paint; setupCommands returns early when nothing changed.
        setupCommands();
    }

    public void paintContent(Graphics g) {
        for (int i = 0; i < items.size(); i++) {
            BaseItem item = (BaseItem) items.elementAt(i);
            // Only rows that overlap the visible window are painted.
            if (item.visible && item.pinX == -32768 && item.y + item.height > scrollPos && item.y < scrollPos + screenHeight) {
                g.setFont(Resources.defaultFont);
                item.paint(g, 0, item.y, screenWidth, i == selectedIndex);
            }
        }
    }

    public int getRowHeight() {
        return font.getHeight() + 2 * padding;
    }

    public int iconWidth() {
        return GroupRef.getIconSize();
    }

    /** Screens take any number of items. */
    public boolean isFull() {
        return false;
    }

    public void scrollTo(int pos) {
        // The upper bound is applied first. Content shorter than the screen gives a negative
        // bound, which Math.max raises to 0; for example, 150 px of content on a 208 px screen
        // stays at 0.
        scrollPos = Math.max(0, Math.min(pos, contentHeight - screenHeight));
        repaint();
    }

    public void scrollToBottom() {
        // scrollTo clamps the oversized value to contentHeight - screenHeight.
        scrollTo(contentHeight);
    }

    public boolean isAtBottom() {
        // Also true whenever the content fits on one screen.
        return scrollPos >= contentHeight - screenHeight;
    }

    public int getBackground() {
        return backgroundColor;
    }

    /** Shows the screen again, in the current text size. */
    public void refresh() {
        font = Resources.defaultFont;
        relayout();
    }

    /** Clears what a request left behind. */
    public void reset() {
        cancelled = false;
    }

    public void setTitle(String title) {
        super.setTitle(title);
        invalidateLayout();
        repaint();
    }

    public void setStatusText(String text) {
        // Empty or null text removes the status row; relayout then shrinks the band.
        statusText = StringUtil.isEmpty(text) ? null : text;
        relayout();
    }

    public void clearStatus() {
        setStatusText(null);
    }

    // -----Navigation

    public void show() {
        BaseScreen current = app.current;
        // Records the screen to return to; showing the screen that is already current keeps its
        // old link.
        if (current != this && current != null) {
            previous = current;
        }
        display(this);
    }

    public void show(BaseScreen next) {
        next.show();
    }

    private static void display(BaseScreen screen) {
        BaseScreen current = app.current;
        // app.current changes before onHide and onShow run, so both see the new screen as current.
        app.current = screen;
        if (current != screen) {
            if (current != null) {
                current.onHide();
            }
            // The new screen is laid out again on its next paint.
            screen.invalidateLayout();
            screen.onShow();
        }
        // An alert already on screen stays on top, and the new screen lies under it for when the
        // alert closes.
        if (shownAlert != null && shownAlert.isShown()) {
            display().setCurrent(shownAlert, screen);
        } else {
            display().setCurrent(screen);
        }
        screen.repaint();
    }

    /** The user's way back; leaves the screen. */
    public void goBack() {
        cancelInput();
    }

    /**
     * Leaves this screen for the one shown before it, or the main screen. The main screen itself
     * leaves whatever screen is current.
     */
    public void cancelInput() {
        // When Back reaches the main screen, the screen being left is the current one.
        BaseScreen leaving = this == app.mainScreen ? app.current : this;
        // Without a previous link the target is the main screen.
        BaseScreen target = leaving == null || leaving.previous == null ? app.mainScreen : leaving.previous;
        if (target != null && target != app.current) {
            display(target);
        }
    }

    public boolean isActive() {
        return app != null && app.current == this;
    }

    public boolean canInteract() {
        // A loading overlay on any screen blocks interaction on all of them.
        return isActive() && loadingText == null;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    // -----Input

    protected void keyPressed(int keyCode) {
        handleKey(keyCode);
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public boolean handleKey(int keyCode) {
        int action;
        try {
            // getGameAction throws for key codes that are not valid; such keys are not handled.
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return false;
        }
        if (action == UP || action == DOWN) {
            moveFocus(action == UP ? -1 : 1);
            return true;
        }
        if (action == FIRE) {
            BaseItem item = getFocusedItem();
            // FIRE with no visible focused item is not handled.
            return item != null && onClick(item);
        }
        return false;
    }

    private void moveFocus(int step) {
        synchronized (items) {
            int n = items.size();
            // At most n steps, so a screen with nothing focusable ends the search. With n=4, focus
            // 3 and step 1, index 4 wraps to 0 when wrapFocus is set.
            for (int i = selectedIndex + step, tries = 0; tries < n; i += step, tries++) {
                if (i < 0 || i >= n) {
                    if (!wrapFocus) {
                        break;
                    }
                    i = step > 0 ? 0 : n - 1;
                }
                BaseItem item = (BaseItem) items.elementAt(i);
                if (item.focusable && item.visible) {
                    setSelectedIndex(i);
                    return;
                }
            }
        }
        // When no item was found in that direction, the view scrolls a third of a screen instead.
        scrollTo(scrollPos + step * screenHeight / 3);
    }

    protected void pointerPressed(int x, int y) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                BaseItem item = (BaseItem) items.elementAt(i);
                // Pinned items are tested at their pinned y, others at their scrolled position;
                // only y is tested.
                int top = item.pinX != -32768 ? item.pinY : item.y - scrollPos;
                if (item.visible && item.focusable && y >= top && y < top + item.height) {
                    setSelectedIndex(i);
                    onClick(item);
                    return;
                }
            }
        }
    }

    /** The user chose an item. */
    public boolean onClick(BaseItem item) {
        // By default the item reports the click back through activate to onItemChanged.
        item.activate();
        return true;
    }

    /** An item reports that the user changed it. */
    public void onItemChanged(BaseItem item) {
    }

    // -----Commands

    /** True when the screen handled the command. */
    public boolean onCommand(Command command, Displayable d) {
        return false;
    }

    public void commandAction(Command c, Displayable d) {
        // Any popup closes first, so a screen shown by the command is not covered by it.
        hidePopup();
        // The progress Cancel reaches the progress listener and skips the screen's own handling.
        if (c == progressCancelCommand && progressDialog != null && progressDialog.listener != null) {
            progressDialog.listener.commandAction(c, d);
        } else if (!onCommand(c, d)) {
            if (c == exitCommand) {
                goBack();
            } else if (c == homeCommand) {
                app.mainScreen.show();
            } else if (c instanceof ActionCommand && ((ActionCommand) c).hasChildren()) {
                // A command with children opens them as a submenu, and the choice comes back to
                // this screen.
                showPopup(c.getLabel(), this, ((ActionCommand) c).children, 0);
            } else if (c instanceof ActionCommand && ((ActionCommand) c).payload instanceof String) {
                // A String payload is opened as a url, through the module routes or the device.
                openUrl((String) ((ActionCommand) c).payload);
            }
        }
    }

    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
        // Displayable has no getter for its listener, so a copy is kept for popups and dialogs.
        super.setCommandListener(listener);
    }

    /** Where this screen's commands go. */
    public CommandListener getCommandListener() {
        return commandListener;
    }

    public Vector getMenuItems() {
        Vector v = new Vector();
        buildMenu(v);
        addMenuItems(v);
        // Back comes after the screen's and the server's commands and is added only once.
        addMenuCommand(v, exitCommand);
        if (progressDialog != null) {
            addMenuCommand(v, progressCancelCommand);
        }
        return v;
    }

    public void buildMenu(Vector commands) {
    }

    /** Adds the server's commands. */
    public void addMenuItems(Vector commands) {
        Vector extra = menuCommands;
        for (int i = 0; extra != null && i < extra.size(); i++) {
            addMenuCommand(commands, (Command) extra.elementAt(i));
        }
    }

    /** Adds a command once; null is skipped. */
    public void addMenuCommand(Vector commands, Command command) {
        if (command != null && !commands.contains(command)) {
            commands.addElement(command);
        }
    }

    /** Offers the current menu as the device's commands. */
    public void setupCommands() {
        Vector wanted = getMenuItems();
        for (int i = wanted.size() - 1; i >= 0; i--) {
            // "-" marks a separator, which has no device command.
            if ("-".equals(((Command) wanted.elementAt(i)).getLabel())) {
                wanted.removeElementAt(i);
            }
        }
        synchronized (shownCommands) {
            // Compared by identity and order; an unchanged menu avoids removing and re-adding the
            // device commands on every paint.
            boolean same = wanted.size() == shownCommands.size();
            for (int i = 0; same && i < wanted.size(); i++) {
                same = wanted.elementAt(i) == shownCommands.elementAt(i);
            }
            if (same) {
                return;
            }
            for (int i = 0; i < shownCommands.size(); i++) {
                removeCommand((Command) shownCommands.elementAt(i));
            }
            IoUtil.copyInto(wanted, shownCommands);
            for (int i = 0; i < wanted.size(); i++) {
                addCommand((Command) wanted.elementAt(i));
            }
        }
    }

    // -----Popups

    /** A menu of the commands; the chosen one goes to listener, or to this screen. */
    public void showPopup(String title, final CommandListener listener, Vector commands, int selected) {
        final Vector shown = new Vector();
        // In an IMPLICIT list, choosing an entry fires List.SELECT_COMMAND.
        final List list = new List(StringUtil.nonNull(title), List.IMPLICIT);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (!"-".equals(c.getLabel())) {
                // shown follows the list entries without separators, so a list index maps to its
                // command.
                shown.addElement(c);
                list.append(Strings.get(c.getLabel()), null);
            }
        }
        if (selected >= 0 && selected < list.size()) {
            // A selected index out of range is ignored.
            list.setSelectedIndex(selected, true);
        }
        list.addCommand(popupCancelCommand);
        list.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                hidePopup();
                if (c == List.SELECT_COMMAND && list.getSelectedIndex() >= 0) {
                    Command chosen = (Command) shown.elementAt(list.getSelectedIndex());
                    (listener != null ? listener : commandListener).commandAction(chosen, BaseScreen.this);
                }
            }
        });
        // Remembered so hidePopup can return from the list to app.current.
        popup = list;
        display().setCurrent(list);
    }

    public void hidePopup() {
        Displayable shown = popup;
        popup = null;
        // The display returns to the screen only while the popup is still shown; otherwise it is
        // left as it is.
        if (shown != null && shown.isShown() && app.current != null) {
            display(app.current);
        }
    }

    /** flags bit 1 keeps the alert until it is dismissed. */
    public void showAlert(String text, int flags) {
        // Without bit 1 the alert closes after 2000 ms.
        alert(text, null, (flags & 1) != 0 ? Alert.FOREVER : 2000);
    }

    /**
     * A question with the buttons that flags asks for: 4 Yes (kind 2), 8 No (kind 3), 16 Cancel
     * (kind 4), each carrying payload; 32 waits for whatever comes next. The button goes to
     * callback, or to this screen.
     */
    public void showDialog(String text, int flags, final DialogCallback callback, Object payload) {
        Alert a = new Alert(null, text, null, null);
        a.setTimeout(Alert.FOREVER);
        String[] labels = { "Yes", "No", "Cancel" };
        for (int i = 0; i < 3; i++) {
            // Bits 4, 8 and 16 map to i 0, 1 and 2; flags 12 give Yes (kind 2, OK) and No (kind 3,
            // CANCEL).
            if ((flags & (4 << i)) != 0) {
                a.addCommand(new ActionCommand(2 + i, labels[i], i == 0 ? Command.OK : Command.CANCEL, i + 1, payload));
            }
        }
        // 28 is 4|8|16; an alert with no buttons keeps the device's own dismissal and gets no
        // listener.
        if ((flags & 28) != 0) {
            a.setCommandListener(new CommandListener() {
                public void commandAction(Command c, Displayable d) {
                    // Cleared first so display does not put the answered alert back over the next
                    // screen.
                    shownAlert = null;
                    (callback != null ? callback : commandListener).commandAction(c, BaseScreen.this);
                    hidePopup();
                }
            });
            // Recorded as the popup so hidePopup returns to the current screen once a button is
            // chosen.
            popup = a;
        }
        showOver(a);
    }

    public void showLoading(String text) {
        loadingText = text;
        // The overlay is shared, so the current screen is repainted rather than this one.
        requestRepaint();
    }

    public void setProgressText(String text) {
        showLoading(text);
    }

    public void hideLoading() {
        loadingText = null;
        // Also drops the progress, so its Cancel leaves the menu at the next paint.
        progressDialog = null;
        requestRepaint();
    }

    /** Shows a progress with a Cancel command; the caller sets its listener. */
    public void showProgress(String title, String text, Object lock) {
        // A new progress clears any earlier cancel; the title becomes the overlay text.
        cancelled = false;
        progressDialog = new ProgressDialog();
        loadingText = title;
        requestRepaint();
    }
}
