package com.zaltetia.ragib.appbackup.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
        assertThrows(IOException.class, () -> ApkInspector.getMinSdkVersion(notApk));
    }
}
