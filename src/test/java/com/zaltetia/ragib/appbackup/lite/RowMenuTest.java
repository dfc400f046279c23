/*
 * Installs two packages with real APK files, Notes of 3000 bytes and Maps of 2000, opens the
 * System tab where their temporary paths put them, and waits for the row details. Each test then
 * taps a row and picks a context menu item by position: 0 opens, 1 backs up, 2 shares, 3 deletes
 * the backup, 4 uninstalls, 5 shows the store page and 6 shows app info. Backups are looked for in
 * the AppBackup folder of external storage, named from the label and the version.
 */
package com.zaltetia.ragib.appbackup.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The row details and the jobs of a row's context menu, items by position. */
public class RowMenuTest extends MainActivityTestBase {

    /**
     * Kept so that backup copies and the shared file's name can be compared with it.
     */
    private File notesApk;
    private File backupDir;

    @Before
    public void installApps() throws IOException {
        notesApk = installApk("com.example.notes", "Notes", 3000);
        installApk("com.example.maps", "Maps", 2000);
        backupDir = new File(Environment.getExternalStorageDirectory(), "AppBackup");
    }

    private void startOnSystemTab() {
        start();
        // Tab 2 is System.
        selectTab(2);
        // Size, install date and supported OS are filled in by the background details task, so
        // they can't be read before this wait.
        awaitDetails();
    }

    private int image(String label, int id) {
        ImageView image = row(label).findViewById(id);
        // 0 stands for no image; otherwise the result is the drawable resource the image was
        // created from, compared with R.drawable ids.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private void writeBackup(String name, int size) throws IOException {
        // isDirectory lets an existing folder pass, and mkdirs creates the folder when it is
        // missing.
        assertTrue(backupDir.isDirectory() || backupDir.mkdirs());
        Files.write(new File(backupDir, name).toPath(), new byte[size]);
    }

    @Test
    public void rowDetailsAndDeleteBackupFollowTheBackupFile() throws IOException {
        // Same name pattern and same size as the Notes APK, so this file counts as its backup.
        writeBackup("Notes_V_1.0.apk", 3000);
        // Another size than the APK's: not a backup of it
        writeBackup("Maps_V_1.0.apk", 10);
        startOnSystemTab();

        // 3000 / 1024 = 2.9296875 KB, shown as 2.92 KB, so the value is cut to two decimals rather
        // than rounded to 2.93.
        assertEquals("2.92 KB", text(row("Notes"), R.id.app_size));
        assertEquals("Version: 1.0", text(row("Notes"), R.id.version_name));
        assertEquals("Package: com.example.notes", text(row("Notes"), R.id.package_name));
        assertTrue(text(row("Notes"), R.id.install_date).startsWith("Install Date: "));
        // Both ends come from the minSdkVersion 21 and targetSdkVersion 26 that install sets.
        assertEquals("Supported OS: Lolipop(5.0) - Oreo(8.0)", text(row("Notes"), R.id.supported_os));
        assertNotNull(((ImageView) row("Notes").findViewById(R.id.app_icon)).getDrawable());
        // The storage icon follows the tab that the path chose.
        assertEquals(R.drawable.system, image("Notes", R.id.storage_icon));
        assertEquals(R.drawable.backup_available, image("Notes", R.id.backup_availability));
        // Maps has no availability image at all, since its 10-byte file does not match the
        // 2000-byte APK.
        assertEquals(0, image("Maps", R.id.backup_availability));

        contextItem("Notes", 3);
        // The file is removed and the row's mark is cleared right after the menu item, with no
        // await.
        assertEquals("Notes was removed from backup folder", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(backupDir, "Notes_V_1.0.apk").exists());
        assertEquals(0, image("Notes", R.id.backup_availability));

        contextItem("Maps", 3);
        // On a size mismatch nothing is deleted: the Maps file stays, and the toast says no backup
        // exists.
        assertEquals("Backup is not available for Maps", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(backupDir, "Maps_V_1.0.apk").exists());
    }

    @Test
    public void openStartsTheLaunchIntentOrToasts() {
        ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering an activity with a MAIN and LAUNCHER filter gives Notes a launch intent;
        // Maps gets none.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        startOnSystemTab();

        contextItem("Notes", 0);
        // The context menu dialog is titled with the row's label.
        assertEquals("Notes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        contextItem("Maps", 0);
        // With no launch intent nothing starts, and a toast explains why.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open the application."));
    }

    @Test
    public void backupCopiesTheApkAndMarksTheRow() throws IOException {
        startOnSystemTab();

        contextItem("Notes", 1);

        // The copy runs off the main thread, so the toast is awaited; its text names the backup
        // without the extension.
        assertEquals("Notes_V_1.0 saved at " + backupDir.getAbsolutePath(), awaitToast("saved at"));
        // Comparing bytes checks the content, not only the size that row matching uses.
        assertArrayEquals(Files.readAllBytes(notesApk.toPath()),
                Files.readAllBytes(new File(backupDir, "Notes_V_1.0.apk").toPath()));
        assertEquals(R.drawable.backup_available, image("Notes", R.id.backup_availability));
    }

    @Test
    public void shareSendsTheApkThroughTheFileProvider() throws IOException {
        startOnSystemTab();

        contextItem("Notes", 2);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri apk = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The APK goes out as a content URI of the app's FileProvider, wrapped in a chooser.
        assertEquals("com.example.appbackup.lite.fileprovider", apk.getAuthority());
        // The provider resolves the URI to the APK itself
        try (Cursor file = activity.getContentResolver().query(apk, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(notesApk.getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 3000 is the size installApps gave the Notes APK.
            assertEquals(3000, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void uninstallResultReloadsTheList() {
        startOnSystemTab();

        contextItem("Notes", 4);
        // Uninstall is started for a result, and the result handler is what reloads the list.
        ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        assertEquals("package:com.example.notes", uninstall.intent.getDataString());

        // The package leaves the package manager before the result arrives, so the reload finds it
        // gone, as after a real uninstall.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.notes");
        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        awaitLoad();

        // What remains is the app itself and Maps.
        assertEquals("System(2)", tabs().getTabAt(2).getText());
        assertArrayEquals(new String[]{"AppBackup Lite", "Maps"}, labels());
    }

    @Test
    public void storePageAndAppInfo() {
        startOnSystemTab();

        contextItem("Notes", 5);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.notes", store.getDataString());

        // Item 6 opens a dialog instead of starting an activity.
        contextItem("Notes", 6);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Notes", text(info.getWindow().getDecorView(), R.id.alertTitle));
        String message = message(info);
        // The size line shows the cut KB value together with the exact byte count.
        assertTrue(message, message.contains("Package:\ncom.example.notes\n\nVersion:\n1.0\n\n"
                + "Compatible OS range:\nLolipop(5.0) - Oreo(8.0)\n\nAPK size :  2.92 KB(3000 Bytes)"));

        // The positive button leads to the system's app details screen for the package.
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.notes", settings.getDataString());
    }

    @Test
    public void rowOfARemovedApkToastsInsteadOfTheMenu() {
        startOnSystemTab();
        // The package stays installed while its file is gone, the state a stale list can be in.
        assertTrue(notesApk.delete());

        tap("Notes");

        assertEquals("Application uninstalled. Please refresh...", ShadowToast.getTextOfLatestToast());
        // No dialog was ever shown, so the menu never opened.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
