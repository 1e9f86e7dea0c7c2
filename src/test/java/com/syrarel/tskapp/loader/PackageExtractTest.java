/*
 * Checks PackageLoader.extractZip on an archive built in a temporary folder. A normal entry is
 * written under the target with its own bytes, and an entry whose name climbs out with ".." does
 * not land beside the target. The archive is deleted after a successful extract, and an empty file
 * that is not an archive returns false.
 */
package com.syrarel.tskapp.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageExtractTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractsInsideTheTargetAndDeletesTheArchive() throws Exception {
        File zip = tmp.newFile("course.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (String name : new String[] { "lesson-01/a.txt", "../evil.txt" }) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        File target = new File(tmp.getRoot(), "extract");

        // Returns true even though the ".." entry is not written outside the target.
        assertTrue(PackageLoader.extractZip(zip.getPath(), target.getPath()));
        assertEquals("lesson-01/a.txt", new String(Files.readAllBytes(new File(target, "lesson-01/a.txt").toPath()), "UTF-8"));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(zip.exists());
        // not an archive
        assertFalse(PackageLoader.extractZip(tmp.newFile("bad.zip").getPath(), target.getPath()));
    }
}
