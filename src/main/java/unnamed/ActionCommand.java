package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * A menu command that may carry a payload and a submenu. Kinds of dialog buttons: 2 yes, 3 no,
 * 4 cancel.
 */
public class ActionCommand extends Command {

    public static final ActionCommand okCommand = new ActionCommand(2, "OK", Command.OK, 1, null);
    public static final ActionCommand cancelCommand = new ActionCommand(4, "Cancel", Command.CANCEL, 2, null);

    public int kind;
    public int priority;
    public Object payload;
    /** The submenu, shown when the command is chosen. */
    public final Vector children = new Vector();

    public ActionCommand(String label, int type, int priority) {
        this(0, label, type, priority, null);
    }

    public ActionCommand(int kind, String label, int type, int priority, Object payload) {
        // The label goes through Strings.get before Command sees it, so getLabel returns that
        // result.
        super(Strings.get(label), type, priority);
        this.kind = kind;
        this.priority = priority;
        this.payload = payload;
    }

    public int getPriority() {
        return priority;
    }

    public void add(Command child) {
        // A child already present is not added again.
        if (!children.contains(child)) {
            children.addElement(child);
        }
    }

    public void clear() {
        children.removeAllElements();
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }
}
