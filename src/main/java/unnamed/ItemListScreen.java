/*
 * A list screen over BaseScreen's items, with open, new, delete, search and select commands, a
 * filter-driven visible subset, optional persistence through an ItemStore, and background
 * deletion. The selection field switches the screen into a selection mode, and removeCommand in
 * that field means delete mode. setFilterText and addItem pass items through updateSelection,
 * which keeps selectedItems equal to the items that match the filter; painting reads selectedItems
 * for the empty notice and the count. Subclasses supply createItem for loadFromStore and
 * onItemSelected for the open action.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ItemListScreen extends BaseScreen {
    /**
     * One loader shared by every instance through the base constructor, set in the static block.
     */
    private static final HttpLoader DEFAULT_LOADER;
    private static final Command openCommand = new ActionCommand("Open", 8, 1);
    private static final Command newCommand = new ActionCommand("New", Command.SCREEN, 100);
    private static final Command deleteCommand = new ActionCommand("Delete", Command.SCREEN, 200);
    private static final Command selectAllCommand = new ActionCommand("Select All", Command.SCREEN, 400);
    private static final Command selectNoneCommand = new ActionCommand("Select None", Command.SCREEN, 500);
    /**
     * Given a priority 100 below the exit command's.
     */
    private static final Command searchCmd = new ActionCommand("Search", Command.SCREEN, exitCommand.getPriority() - 100);
    
    /**
     * Payload of the delete confirmation; commandAction deletes only when the returned command
     * carries this exact object.
     */
    public static final Object CONFIRM_TOKEN = new Object();

    public ItemFilter filter;
    /**
     * Holds the items that match filter, not the checked ones. updateSelection maintains it, and
     * paintContent uses it.
     */
    public Vector selectedItems = new Vector();
    public boolean showCount = true;

    /**
     * Passed to IoUtil.insertItem for every added item.
     */
    public int mode;
    /**
     * These start as the shared commands. Menu building and commandAction both compare against
     * these fields, so replacing one changes both what is shown and how it is handled.
     */
    public Command defaultCommand;
    public Command refreshCommand;
    public Command findCommand;
    public Command removeCommand;
    public Command selectAllAction;
    public Command selectNoneAction;
    public Command backCommand;
    /**
     * Non-null means selection mode, holding the command that started it.
     */
    public Object selection;
    public ItemStore storeListener;
    /**
     * When false, a matching item is added to selectedItems only once.
     */
    public boolean allowDuplicates = false;

    public ItemListScreen(String title, int mode) {
        super(DEFAULT_LOADER);
        setTitle(title);
        this.filter = null;
        this.mode = mode;
        this.defaultCommand = openCommand;
        this.refreshCommand = newCommand;
        this.findCommand = searchCmd;
        this.removeCommand = deleteCommand;
        this.selectAllAction = selectAllCommand;
        this.selectNoneAction = selectNoneCommand;
        this.backCommand = exitCommand;
    }

    /**
     * Sets the field directly on each selectable item, while setItemsSelected goes through
     * setSelected.
     */
    private void setAllSelected(boolean selected) {
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                ListItem item;
                if ((item = getItemAt(items, i)) != null && item.isSelectable()) {
                    item.selected = selected;
                }
            }
        }

        invalidateLayout();
        repaint();
    }

    /**
     * Enters selection mode for target with every selectable item preselected.
     */
    public final void selectTarget(Object target) {
        selection = target;
        setAllSelected(true);
        invalidateLayout();
        repaint();
    }

    /**
     * Leaves selection mode and unchecks items both through the field and through setSelected.
     */
    public final void clearSelection() {
        selection = null;
        setAllSelected(false);
        selectNone();
        invalidateLayout();
        repaint();
    }

    /**
     * hidePopup runs first, and onCommand may consume the command before any check below.
     */
    public void commandAction(Command command, Displayable screen) {
        hidePopup();
        if (onCommand(command, screen)) {
            return;
        }

        if (command == defaultCommand) {
            ListItem item;
            if ((item = getCurrentItem()) != null) {
                onItemSelected(item);
            }
        } else {
            // The first delete press enters delete mode. A later press asks for confirmation only
            // when at least one item is checked.
            if (command == removeCommand) {
                if (selection == null) {
                    selectTarget(removeCommand);
                } else if (countSelected() > 0) {
                    showDialog(Strings.get("Confirm to delete?"), 12, null, CONFIRM_TOKEN);
                }
            } else if (command == backCommand) {
                onBack();
            } else if (command == refreshCommand) {
                refresh();
            } else if (command == selectAllAction) {
                selectAll();
            } else if (command == selectNoneAction) {
                selectNone();
            } else if (command == findCommand) {
                listener.startSearch();
            } else if (command instanceof ActionCommand) {
                ActionCommand actionCommand;
                // Kind 2 with CONFIRM_TOKEN starts the background delete. Kind 3 does nothing.
                // Kind 4 sets cancelled, which stops the delete loop, and wakes any thread waiting
                // on the payload.
                switch ((actionCommand = (ActionCommand) command).kind) {
                    case 2:
                        if (actionCommand.payload == CONFIRM_TOKEN) {
                            deleteSelected();
                        }
                        break;
                    case 3:
                        return;
                    case 4:
                        hideLoading();
                        cancelled = true;
                        Object payload;
                        if ((payload = actionCommand.payload) != null) {
                            synchronized (payload) {
                                payload.notifyAll();
                            }
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * In delete mode the method returns right after adding remove, so addMenuItems and the
     * infoCommand removal are skipped. Outside selection mode, search and delete need a non-empty
     * list, search is dropped when isFull is true, and open needs a focused item.
     */
    public final Vector getMenuItems() {
        Vector vector;
        addMenuCommand(vector = super.getMenuItems(), backCommand);
        if (selection != null) {
            addMenuCommand(vector, backCommand);
            addMenuCommand(vector, selectAllAction);
            addMenuCommand(vector, selectNoneAction);
            if (selection == removeCommand) {
                addMenuCommand(vector, removeCommand);
                return vector;
            }
        } else {
            addMenuCommand(vector, refreshCommand);
            if (!items.isEmpty()) {
                addMenuCommand(vector, findCommand);
                addMenuCommand(vector, removeCommand);
            }
            if (isFull()) {
                vector.removeElement(findCommand);
            }

            if (getCurrentItem() != null) {
                addMenuCommand(vector, defaultCommand);
            }
        }
        addMenuItems(vector);
        vector.removeElement(infoCommand);
        return vector;
    }

    /**
     * In delete mode, back only leaves the mode and stays on this screen. Otherwise it goes back
     * and then clears the selection.
     */
    public void onBack() {
        if (selection != removeCommand || removeCommand == null) {
            super.goBack();
        }
        clearSelection();
    }

    /**
     * A null item is ignored. A match adds the item, or adds it again only when allowDuplicates is
     * true; a miss removes every copy. The item is then told whether it matched.
     */
    public final void updateSelection(ListItem item) {
        if (item == null) {
            return;
        }
        boolean matched;
        if (matched = item.matches(filter)) {
            if (allowDuplicates || !selectedItems.contains(item)) {
                selectedItems.addElement(item);
            }
        } else {
            while (selectedItems.removeElement(item));
        }
        item.updateState(matched, false);
    }

    /**
     * IoUtil.insertItem picks the position from mode over indexes 0 to size-1, then the filter is
     * applied to the item.
     */
    public void addItem(ListItem item) {
        IoUtil.insertItem(items, item, mode, 0, items.size() - 1);
        updateSelection(item);
    }

    public void refreshSelection() {
        // setRefreshEnabled(false) and setRefreshEnabled(true) bracket the bulk update so per-item changes are applied
        // together.
        setRefreshEnabled(false);

        // Applies the filter again to each item while holding the items lock.
        synchronized (items) {
            for (int j = 0; j < items.size(); j++) {
                updateSelection(getItemAt(items, j));
            }
        }
        setRefreshEnabled(true);
    }

    public final void refreshIfNeeded() {
        if (needsRefresh()) {
            relayout();
        }
    }

    public void onShow() {
        refreshIfNeeded();
    }

    /**
     * Empties the filtered list before the base clear.
     */
    public final void clearSelected() {
        synchronized (selectedItems) {
            selectedItems.removeAllElements();
        }
        super.clearSelected();
    }

    /**
     * Removes every copy from the filtered list before the base removal, then rebuilds the layout
     * if needed.
     */
    public final void removeItem(BaseItem item) {
        synchronized (selectedItems) {
            while (selectedItems.removeElement(item));
        }
        super.removeItem(item);
        refreshIfNeeded();
    }

    public final void addAll(Vector list) {
        addItems(list, true);
    }

    /**
     * With clear true, existing content is cleared first, and null entries are skipped. The
     * parameter hides the field, so the loop reads the given vector.
     */
    public final void addItems(Vector items, boolean clear) {
        if (clear) {
            clearSelected();
        }
        setRefreshEnabled(false);
        for (int i = 0; i < items.size(); i++) {
            ListItem item;
            if ((item = getItemAt(items, i)) != null) {
                addItem(item);
            }
        }
        setRefreshEnabled(true);
    }

    public final ListItem getCurrentItem() {
        return (ListItem) super.getFocusedItem();
    }

    private static ListItem getItemAt(Vector list, int index) {
        return (ListItem) list.elementAt(index);
    }

    /**
     * Returns null for null or empty input. An element equal to target wins; otherwise the first
     * element for which equalsItem is true.
     */
    public static ListItem findEquivalent(Vector items, ListItem target) {
        if (target == null || items == null || items.isEmpty()) {
            return null;
        }
        if (items.contains(target)) {
            return target;
        }
        synchronized (items) {
            for (int j = 0; j < items.size(); j++) {
                ListItem item;
                if ((item = (ListItem) items.elementAt(j)) != null && item.equalsItem(target)) {
                    return item;
                }
            }
            return null;
        }
    }

    public final ListItem findItem(ListItem item) {
        return findEquivalent(items, item);
    }

    private void setItemsSelected(boolean flag) {
        synchronized (items) {
            for (int j = 0; j < items.size(); j++) {
                ListItem item;
                if ((item = getItemAt(items, j)) != null && item.isSelectable()) {
                    item.setSelected(flag);
                }
            }
        }
        invalidateLayout();
        repaint();
    }

    public final void selectAll() {
        setItemsSelected(true);
    }

    public final void selectNone() {
        setItemsSelected(false);
    }

    /**
     * Counts items whose own checked state is set, not the size of selectedItems.
     */
    public final int countSelected() {
        int count = 0;
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                ListItem item;
                if ((item = getItemAt(items, i)) != null && item.isSelected()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Runs on a new thread. Checked items are gathered under the items lock, then removed one by
     * one outside it, inside a store batch. The loop stops once cancelled is set. Progress shows
     * the index before each removal, so three items show 0/3, 1/3 and 2/3. Afterwards loading is
     * hidden and selection mode ends.
     */
    public final void deleteSelected() {
        Thread thread;
        (thread = new Thread() {

            private final ItemListScreen screen;
            {
                this.screen = ItemListScreen.this;
            }

            public final void run() {
                screen.setRefreshEnabled(false);
                screen.hidePopup();
                screen.showLoading(Strings.get("Deleting"));

                Vector toRemove = new Vector();
                synchronized (getItems(screen)) {
                    for (int i = 0; i < getItemVector(screen).size(); i++) {
                        ListItem item;
                        if ((item = itemAt(getItemList(screen), i)) != null) {
                            if (item.isSelected()) {
                                toRemove.addElement(item);
                            }
                        }
                    }
                }
                if (screen.storeListener != null) {
                    screen.storeListener.startBatch();
                }
                for (int i = 0; i < toRemove.size() && !((ItemListScreen)screen).cancelled; i++) {
                    screen.removeEntry((ListItem) toRemove.elementAt(i), true);
                    screen.setProgressText(Strings.get("Deleting") + " (" + i + "/" + toRemove.size() + ")");
                }
                if (screen.storeListener != null) {
                    screen.storeListener.endBatch();
                }
                screen.hideLoading();
                screen.setRefreshEnabled(true);
                screen.clearSelection();
                screen.hidePopup();
            }
        })
        .start();
    }

    /**
     * Creates the filter on first use, so later calls share one object.
     */
    public final ItemFilter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    public boolean isSearchable() {
        return true;
    }

    /**
     * Compares by reference: the same String object returns at once, but an equal, distinct one
     * still refilters. New text scrolls to the top and applies the filter again.
     */
    public final void setFilterText(String text) {
        if (text == getFilter().text)
            return;
        getFilter().text = text;
        scrollTo(0);
        super.scrollPos = 0;

        refreshSelection();
        refreshIfNeeded();
    }

    public final int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * The custom notice is used unless it is empty or the screen was cancelled.
     */
    public String getEmptyText() {
        if (!cancelled && !StringUtil.isEmpty(emptyNotice)) {
            return Strings.get(emptyNotice);
        }

        return Strings.get("There is no item in this list.");
    }

    /**
     * Ends any batch on the previous store before switching. A null store detaches it.
     */
    public final void setStore(ItemStore store) {
        if (storeListener != null) {
            storeListener.endBatch();
        }
        storeListener = store;
    }

    /**
     * Adds the item to the store in insert-all mode and then to the list. Returns its store index,
     * or -1 when there is no store.
     */
    public final int removeAndReturnIndex(ListItem item) {
        int index = addToStoreAt((StoreEntry) item, true);
        addItem(item);
        return index;
    }

    public final void addToStore(StoreEntry item) {
        if (storeListener != null) {
            storeListener.add(item);
        }
    }

    public final int[] getStoreIndexes() {
        if (storeListener != null) {
            return storeListener.getIndexes();
        }
        return null;
    }

    /**
     * Returns -1 with no store; otherwise the item's store index read after removal.
     */
    public final int removeFromStore(StoreEntry item) {
        if (storeListener == null) {
            return -1;
        }
        storeListener.remove(item);
        return item.getStoreIndex();
    }

    /**
     * Returns -1 with no store. An index of 0 or below goes through addAll with the item list;
     * otherwise insertAll when isSprite is true, or insert. If the list size changed, the filter
     * is applied again. Returns the item's index afterwards.
     */
    public final int addToStoreAt(StoreEntry item, boolean isSprite) {
        if (storeListener == null) {
            return -1;
        }
        int size = items.size();
        if (item.getStoreIndex() <= 0) {
            storeListener.addAll(item, items);
        } else if (isSprite) {
            storeListener.insertAll(item, items);
        } else {
            storeListener.insert(item);
        }

        if (items.size() != size) {
            refreshSelection();
        }

        return item.getStoreIndex();
    }

    /**
     * begin and end bracket the whole load, including the early return when there are no indexes.
     * Null results from createItem are skipped, and an exception is logged so the remaining
     * indexes still load.
     */
    public void loadFromStore() {
        if (storeListener == null) {
            return;
        }
        storeListener.begin();

        int[] indexes;
        if ((indexes = getStoreIndexes()) == null) {
            storeListener.end();
            return;
        }

        setRefreshEnabled(false);
        for (int j = 0; j < indexes.length; j++) {
            int index = indexes[j];

            try {
                ListItem item;
                if ((item = createItem(index)) != null) {
                    addToStore((StoreEntry) item);
                    addItem(item);
                }
            } catch (Exception e) {
                MORANGE.log("buildFromStore: " + e);
            }
        }
        storeListener.end();

        hideLoading();
        setRefreshEnabled(true);
    }

    /**
     * The default null means loadFromStore adds nothing unless a subclass builds items here.
     */
    public ListItem createItem(int index) {
        return null;
    }

    /**
     * Null returns false. List items go to onItemClick and count as handled; other items go to the
     * base handler.
     */
    public final boolean onClick(BaseItem item) {
        if (item == null) {
            return false;
        }

        if (item instanceof ListItem) {
            onItemClick((ListItem) item);
            return true;
        }

        return super.onClick(item);
    }

    /**
     * Removes under the items lock; the delete thread calls this for each item.
     */
    public void removeEntry(ListItem item, boolean selected) {
        synchronized (items) {
            removeItem(item);
        }
    }

    public void onItemSelected(ListItem item) {}

    /**
     * A click runs the same action as the open command.
     */
    public void onItemClick(ListItem item) {
        onItemSelected(item);
    }

    /**
     * When no item matches, the empty text is centred: a clip width of 240, text width of 100 and
     * icon width of 20 give x 60. Otherwise, with showCount set, the count is drawn as (n), 16
     * pixels in from the right edge and vertically centred in a row below topOffset.
     */
    public final void paintContent(Graphics g) {
        super.paintContent(g);
        
        g.setFont(font);
        if (selectedItems.isEmpty()) {
            g.setColor(13421772);
            String emptyText = getEmptyText();
            int xPos = (g.getClipWidth() - font.stringWidth(emptyText) - iconWidth()) / 2;
            int yPos = (g.getClipHeight() - padding - getRowHeight()) / 2;
            g.drawString(emptyText, xPos, yPos, 0);
        }

        if (showCount && !selectedItems.isEmpty()) {
            String count = String.valueOf(selectedItems.size());
            int width = font.stringWidth(count);
            int xPos = g.getClipWidth() - width - font.stringWidth("()") - 16;
            int yPos = topOffset + (getRowHeight() - font.getHeight()) / 2;

            g.setColor(Colors.countColor);
            g.drawChar('(', xPos, yPos, 0);
            xPos += font.charWidth('(');
            g.drawString(count, xPos, yPos, 0);
            g.drawChar(')', xPos + width, yPos, 0);
        }
    }

    /**
     * Accessors for items, used by the delete thread.
     */
    public static Vector getItems(ItemListScreen screen) {
        return screen.items;
    }

    public static Vector getItemVector(ItemListScreen screen) {
        return screen.items;
    }

    public static Vector getItemList(ItemListScreen screen) {
        return screen.items;
    }

    public static ListItem itemAt(Vector list, int index) {
        return getItemAt(list, index);
    }

    static {
        DEFAULT_LOADER = new HttpLoader();
    }
}
