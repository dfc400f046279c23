/*
 * Covers the first start: which tab each install path lands on, how rows are ordered and counted,
 * and what a denied storage permission does.
 */
package com.zaltetia.ragib.appbackup.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

public class StartTest extends MainActivityTestBase {

    @Test
    public void grantedStartListsAppsInTheirTabsInLabelOrder() {
        // Paths under /data go to Device, under /mnt to SD Card, and anything else to System.
        install("com.example.zeta", "Zeta", "/data/app/zeta.apk");
        install("com.example.alpha", "alpha", "/data/app/alpha.apk");
        install("com.example.beta", "Beta", "/data/app/beta.apk");
        install("com.example.camera", "Camera", "/mnt/asec/camera.apk");
        install("com.example.vendor", "Vendor", "/vendor/app/vendor.apk");
        start();

        // Starting creates the AppBackup folder on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "AppBackup").isDirectory());
        assertEquals("Device(3)", tabs().getTabAt(0).getText());
        assertEquals("SD Card(1)", tabs().getTabAt(1).getText());
        // The app itself is installed too, with its APK outside /data and /mnt
        assertEquals("System(2)", tabs().getTabAt(2).getText());
        // The order ignores case: alpha comes before Beta, although plain string order puts
        // lowercase letters after uppercase ones.
        assertArrayEquals(new String[]{"alpha", "Beta", "Zeta"}, labels());
        selectTab(1);
        assertArrayEquals(new String[]{"Camera"}, labels());
        selectTab(2);
        assertArrayEquals(new String[]{"AppBackup Lite", "Vendor"}, labels());
    }

    @Test
    public void labelsThatRepeatOrDifferOnlyInCaseAreAllListedAndActOnTheirOwnPackage() throws IOException {
        // Three packages, two with the same label and one differing only in case; none of them is
        // merged.
        installApk("com.example.notes", "notes", 10);
        installApk("com.example.Notes", "Notes", 10);
        installApk("com.example.other", "Notes", 10);
        start();
        selectTab(2);

        assertEquals("System(4)", tabs().getTabAt(2).getText());
        // Equal labels stay separate rows, with the app itself first.
        assertArrayEquals(new String[]{"AppBackup Lite", "Notes", "notes", "Notes"}, labels());
        // Index 3 is the row of com.example.other, so the check below ties the row to its package
        // rather than to its label.
        assertEquals("Package: com.example.other", text(list().getChildAt(3), R.id.package_name));
        // The last row's store page is its own package's
        contextItem(list().getChildAt(3), 5);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void deniedPermissionToastsAndFinishes() {
        // Without grantPermissions the setup asks for the storage permission; start is not used
        // here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The result is delivered by hand, with request code 0 and a denial.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Storage(Read and/or Write) permission is not granted."));
        // A denied permission finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
