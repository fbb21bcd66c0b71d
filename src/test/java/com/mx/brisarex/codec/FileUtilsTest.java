/*
 * Checks FileUtils on a temporary folder: writing, appending and reading text, then moving, sizing
 * and deleting a small directory tree.
 */
package com.mx.brisarex.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writtenTextReadsBackAndAppendsAfterIt() {
        // makeDirs must create both missing levels, notes and u1.
        String dir = tmp.getRoot() + "/notes/u1";
        assertTrue(FileUtils.makeDirs(dir));
        String path = dir + "/a.txt";

        assertTrue(FileUtils.writeFile("first", path));
        // The appended text follows the first write, so the read gives "first\nsecond".
        assertTrue(FileUtils.appendText(path, "\nsecond"));
        assertEquals("first\nsecond", FileUtils.readFile(path));

        // writeFile replaces the content rather than appending, so only "new" is read back.
        assertTrue(FileUtils.writeFile("new", path));
        assertEquals("new", FileUtils.readFile(new File(path)));
    }

    @Test
    public void moveAndDeleteWorkOnWholeTrees() {
        String dir = tmp.getRoot() + "/cache";
        FileUtils.makeDirs(dir + "/deep/er");
        FileUtils.writeBytes(new byte[] { 1, 2, 3 }, dir + "/deep/er/x.bin");
        // The size counts files in nested folders, here one 3-byte file two levels down.
        assertEquals(3, FileUtils.getDirSize(new File(dir)));

        assertTrue(FileUtils.moveFile(dir + "/deep/er/x.bin", dir + "/y.bin"));
        assertFalse(FileUtils.exists(dir + "/deep/er/x.bin"));
        assertEquals(3, FileUtils.readBytes(dir + "/y.bin").length);

        // delete removes a directory that still holds a file, and readFile then returns null for
        // the missing file.
        assertTrue(FileUtils.delete(dir));
        assertFalse(FileUtils.exists(dir));
        assertNull(FileUtils.readFile(dir + "/y.bin"));
    }
}
