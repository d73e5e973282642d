/*
 * Checks that UnzipUtil.unZip reads an archive from the install folder, extracts it into
 * clientUpdateData and returns the entry names in archive order. For a missing archive it returns
 * an empty array.
 */
package com.company;

import static com.company.InstallFolder.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UnzipUtilTest {

    @Test
    void flatArchiveIsUnpackedIntoClientUpdateData() throws Exception {
        InstallFolder.lay();
        InstallFolder.zip("flat.zip", "a.txt", "first", "b.txt", "second");
        assertArrayEquals(new String[]{"a.txt", "b.txt"}, UnzipUtil.unZip("flat.zip"));
        assertEquals("second", read("clientUpdateData/b.txt"));
    }

    @Test
    void missingArchiveGivesNoNames() throws Exception {
        InstallFolder.lay();
        // A missing archive gives a zero-length array, not an exception.
        assertEquals(0, UnzipUtil.unZip("missing.zip").length);
    }
}
