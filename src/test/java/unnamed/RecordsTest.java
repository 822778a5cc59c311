/*
 * Checks the app's record classes by direct calls. StateBlock setters set one bit per slot in a
 * mask for each kind, mergeFrom takes only the slots set in its source, and copyFrom replaces the
 * target's values and masks. NamedEntry compares only its first argument, and ItemKey needs the
 * same type instance and an equal value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The app's records: a StateBlock's set masks and the equality of named entries and
 * item keys.
 */
public class RecordsTest {

    private static StateBlock block() {
        return new StateBlock(new StateSchema() {
            public byte getLevelCode() { return 3; }
            public byte getFontSize() { return 3; }
            public byte getAlign() { return 2; }
            public byte getStyle() { return 2; }
            public byte getWeight() { return 2; }
            public byte getDepth() { return 2; }
        });
    }

    @Test
    public void stateBlockCopiesAndMergesBySetSlots() {
        StateBlock a = block();
        assertEquals("", a.getString((byte) 1));
        a.setString((byte) 0, "old");
        a.setInt((byte) 0, 5);
        a.setInt((byte) 2, 6);
        a.setObject((byte) 0, "picture");

        StateBlock b = block();
        b.setString((byte) 1, "new");
        b.setInt((byte) 2, 7);
        b.setBoolean((byte) 1, true);
        a.mergeFrom(b);
        assertEquals("old", a.getString((byte) 0));
        assertEquals("new", a.getString((byte) 1));
        assertEquals(5, a.getInt((byte) 0));
        assertEquals(7, a.getInt((byte) 2));
        assertTrue(a.getBoolean((byte) 1));
        // Masks hold one bit per set slot: strings at 0 and 1 give 1+2=3, and ints at 0 and 2 give
        // 1+4=5.
        assertEquals(3, a.stringMask);
        assertEquals(5, a.intMask);
        assertFalse(a.hasInt((byte) 1));

        StateBlock c = block();
        c.setLong((byte) 1, 9L);
        c.copyFrom(b);
        // copyFrom drops what c alone had set, so the long at slot 1 reads back 0 and its mask is
        // 0.
        assertEquals(0L, c.getLong((byte) 1));
        assertEquals(0, c.longMask);
        assertEquals("new", c.getString((byte) 1));
        assertEquals(b.intMask, c.intMask);

        c.copyFrom(a);
        // After copying a, the object a holds at slot 0 reads as null in c, and an unset string
        // slot reads as the empty string.
        assertNull(c.getObject((byte) 0));
        assertEquals("", c.getString((byte) 2));
    }

    @Test
    public void namedEntriesAreEqualByName() {
        NamedEntry a = new NamedEntry("home", 1, "x", 2);
        assertTrue(a.equals(new NamedEntry("home", 3, "y", 4)));
        assertFalse(a.equals(new NamedEntry("work", 1, "x", 2)));
        assertFalse(a.equals("home"));
    }

    @Test
    public void itemKeysMatchByTypeAndValue() {
        ItemType type = new ItemType() {
        };
        ItemKey key = new ItemKey(type, "42");
        // A new String instance shows that the value is compared by equality, not identity.
        assertTrue(key.matches(type, new String("42")));
        assertFalse(key.matches(type, "43"));
        assertFalse(key.matches(new ItemType() {
        }, "42"));
        assertFalse(key.matches(type, null));
        assertTrue(new ItemKey(null, null).matches(null, null));
    }
}
