/*
 * Keeps ids in insertion order, each stored as text and as an Integer; toString joins the text
 * forms with commas.
 */
package unnamed;

import java.util.Vector;

/**
 * User ids; each entry is {id text, Integer id}.
 */
public final class IdList {

    private final Vector entries = new Vector();

    public void add(int id) {
        entries.addElement(new Object[] { String.valueOf(id), new Integer(id) });
    }

    public Object[] get(int index) {
        return (Object[]) entries.elementAt(index);
    }

    public int size() {
        return entries.size();
    }

    /** The ids, comma separated. */
    public String toString() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < entries.size(); i++) {
            // Ids 4, 7 and 9 give "4,7,9"; an empty list gives an empty string.
            b.append(i > 0 ? "," : "").append(get(i)[0]);
        }
        return b.toString();
    }
}
