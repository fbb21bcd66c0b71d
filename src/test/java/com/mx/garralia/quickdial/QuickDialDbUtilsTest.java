/*
 * Walks a folder through its life in the quick dial table: two tiles are added, grouped into a
 * folder at the second tile's position, one tile is taken out, and the folder is dissolved. The
 * checks cover the return value for a duplicate URL, the folderId written to the children, and
 * what happens to the folder's last tile. That last tile inherits the folder's position, and the
 * folder row stays in the table marked hidden.
 */
package com.mx.garralia.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mx.garralia.database.BrowserDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickDialDbUtilsTest {

    @Test
    public void aFolderLeftWithOneTileGivesItsPlaceToThatTile() {
        // the database stays open across tests in this JVM; start from an empty table
        BrowserDatabase.getInstance().getCurrentDatabase().delete("mxquickdial", null, null);
        long a = QuickDialDbUtils.addQuickDialWithIcon("A", "http://a.example/", null, null);
        long b = QuickDialDbUtils.addQuickDialWithIcon("B", "http://b.example/", null, null);
        int place = QuickDialDbUtils.getQuickDial(b).position;
        // Adding a URL that is already stored returns -2 instead of a new row id, even when the
        // title differs.
        assertEquals(-2, QuickDialDbUtils.addQuickDialWithIcon("A2", "http://a.example/", null, null));

        // The folder takes over place, which is tile b's position, and gets both tiles as
        // children.
        long folder = QuickDialDbUtils.insertFolder("F", null, place, a, b);
        assertEquals(folder, QuickDialDbUtils.getQuickDial(a).folderId);
        assertEquals(2, QuickDialDbUtils.countUnshowingChildren(folder));

        // Clearing b's parent leaves a as the folder's only child before removeFromFolder runs.
        QuickDialDbUtils.updateParent(b, null);
        QuickDialDbUtils.removeFromFolder(QuickDialDbUtils.getQuickDial(folder));

        QuickDialInfo left = QuickDialDbUtils.getQuickDial(a);
        // -1 is the folderId the tile has once it is back at the top level.
        assertEquals(-1L, left.folderId);
        assertEquals(place, left.position);
        assertTrue(QuickDialDbUtils.getQuickDial(folder).hidden);
    }
}
