/*
 * Checks FileItem's path normalizing, its root test, its sort order and its equality, with no
 * running app needed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of FileItem: paths, the root, order and equality.
 */
public class FileItemTest {

    @Test
    public void normalizesPathsAndKnowsTheRoot() {
        assertEquals("file:///", FileItem.normalizePath(null));
        assertEquals("file:///", FileItem.normalizePath(""));
        assertEquals("file:///c/a/", FileItem.normalizePath("file:///c/a/"));
        assertEquals("file:///c/a/", FileItem.normalizePath("/c/a/"));
        assertEquals("file:///c/a/", FileItem.normalizePath("c/a/"));
        // An item is root here only with both path and name null; a name alone or a path alone
        // makes it not root.
        assertTrue(new FileItem(null, null, null, 0, 0).isRoot());
        assertFalse(new FileItem(null, "c/", null, 0, 0).isRoot());
        assertFalse(new FileItem("c/", "", null, 0, 0).isRoot());
    }

    @Test
    public void sortsFoldersFirstThenByNameAndIsEqualByPathAndName() {
        FileItem folder = new FileItem("c/", "b/", null, 0, 0);
        FileItem up = new FileItem("c/", "..", null, 0, 0);
        FileItem file = new FileItem("c/", "a.txt", null, 0, 0);
        // Folders, whose names end in "/", sort before files whatever their names ("b/" before
        // "a.txt").
        assertTrue(folder.compareTo(file) < 0);
        assertTrue(file.compareTo(folder) > 0);
        // ".." sorts ahead of both files and folders.
        assertTrue(up.compareTo(file) < 0);
        assertTrue(up.compareTo(folder) < 0);
        // Among files, names compare in ascending order.
        assertTrue(file.compareTo(new FileItem("c/", "b.txt", null, 0, 0)) < 0);
        // Equality normalizes the path and ignores the data and the two ints.
        assertEquals(file, new FileItem("file:///c/", "a.txt", new byte[1], 5, 9));
        assertFalse(file.equals(new FileItem("e/", "a.txt", null, 0, 0)));
        // Names compare with case, and a String holding the same full path is not equal to the
        // item.
        assertFalse(file.equals(new FileItem("c/", "a.TXT", null, 0, 0)));
        assertFalse(file.equals("file:///c/a.txt"));
    }
}
