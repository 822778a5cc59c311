/*
 * Shows a picker in a native LCDUI List and reports the choice to a ListListener. The constructor
 * fills the list from the items, preselecting each item's own check state in multi mode or the one
 * given index otherwise. commandAction always returns to the app's current screen first, and
 * Cancel then ends without a callback.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lets the user pick list items in the device's list; the listener gets the chosen item, or with
 * multi every item with its check state.
 */
public final class PickerScreen implements CommandListener {

    private static final Command OK = new Command("OK", Command.OK, 1);
    private static final Command CANCEL = new Command("Cancel", Command.BACK, 2);

    private final ListListener listener;
    private final Vector items;
    private final boolean multi;
    private final List list;

    public PickerScreen(ListListener listener, String title, Vector items, boolean sorted, boolean multi, int selected, boolean filter, boolean empty) {
        this.listener = listener;
        this.items = items;
        this.multi = multi;
        list = new List(title, multi ? List.MULTIPLE : List.IMPLICIT);
        for (int i = 0; i < items.size(); i++) {
            ListItem item = (ListItem) items.elementAt(i);
            // The shared blank image is passed as no icon, so a blank icon leaves no gap in the
            // row.
            list.append(item.label, item.icon == ImageUtil.blankImage ? null : item.icon);
            list.setSelectedIndex(i, multi ? item.isSelected() : i == selected);
        }
        if (multi) {
            list.addCommand(OK);
        }
        list.addCommand(CANCEL);
        list.setCommandListener(this);
    }

    public void show() {
        BaseScreen.display().setCurrent(list);
    }

    public void commandAction(Command c, Displayable d) {
        BaseScreen.app.current.show();
        if (c == CANCEL) {
            return;
        }
        // Any command other than Cancel counts as confirming, including the list's own select
        // command in single mode.
        Vector result = new Vector();
        for (int i = 0; i < items.size(); i++) {
            ListItem item = (ListItem) items.elementAt(i);
            if (multi) {
                // Multi mode writes each check state back into its item and returns all items;
                // single mode returns only the selected item, so picking index 1 of three gives a
                // one-element result.
                item.setSelected(list.isSelected(i));
                result.addElement(item);
            } else if (i == list.getSelectedIndex()) {
                result.addElement(item);
            }
        }
        listener.onListUpdated(result);
    }
}
