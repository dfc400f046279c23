/*
 * Checks getMinSdkVersion against the resources package the build writes under target, and checks
 * that both a file that is no zip and a zip without AndroidManifest.xml end in an IOException.
 */
package com.zaltetia.ragib.appbackup.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApkInspectorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void readsMinSdkVersionFromTheApkTheBuildMakes() throws IOException {
        // aapt packs src/main/AndroidManifest.xml, whose uses-sdk gives minSdkVersion 16
        assertEquals(16, ApkInspector.getMinSdkVersion(new File("target/resources.ap_")));
    }

    @Test
    public void throwsOnAFileThatIsNoApk() throws IOException {
        File notApk = temp.newFile("notes.apk");
        Files.write(notApk.toPath(), "not a zip".getBytes("UTF-8"));
        // Plain text fails as a zip as soon as ZipFile opens it.
        assertThrows(IOException.class, () -> ApkInspector.getMinSdkVersion(notApk));

        // A zip, but without a manifest
        File zip = temp.newFile("notes.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(1);
        }
        // This zip opens, so here the failure is the FileNotFoundException for the missing
        // manifest, which is itself an IOException.
        assertThrows(IOException.class, () -> ApkInspector.getMinSdkVersion(zip));
    }
}
