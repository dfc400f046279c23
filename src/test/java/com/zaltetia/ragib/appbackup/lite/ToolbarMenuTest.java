/*
 * Drives the toolbar menu by position: 0 search, 1 selection mode, 2 refresh, 3 delete all
 * backups, 4 and 6 store pages, 5 feedback mail and 7 about. Search and selection both open an
 * action mode; modeBar reads its bar, and modeItem picks its items by id. Selection is kept across
 * tabs, so the bar shows the current tab's count as title and the total as subtitle. Leaving the
 * activity or closing the mode ends either mode.
 */
package com.zaltetia.ragib.appbackup.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** The jobs of the toolbar menu, items by position, with the search and selection modes. */
public class ToolbarMenuTest extends MainActivityTestBase {

    /**
     * The folder the activity backs up to, checked for what the jobs wrote or deleted.
     */
    private final File backupDir = new File(Environment.getExternalStorageDirectory(), "AppBackup");

    private static boolean shaded(View row) {
        // A selected row has exactly this background colour; any other background counts as not
        // selected.
        return row.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) row.getBackground()).getColor() == 0xFFD3D3D3;
    }

    private void assertMode(String title, String subtitle) {
        assertEquals(title, modeBar().getTitle().toString());
        assertEquals(subtitle, modeBar().getSubtitle().toString());
    }

    private Intent startedView() {
        // Takes the next started activity off the queue, so each call checks a different start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    @Test
    public void searchListsMatchingLabelsHighlightedThenEndsWithTheTabs() {
        install("com.example.notes", "Notes", "/data/app/notes.apk");
        install("com.example.game", "Game Center", "/mnt/asec/game.apk");
        install("com.example.camera", "Camera", "/data/app/camera.apk");
        start();

        // Search hides the tabs and looks through all apps at once.
        option(0);
        assertEquals(View.GONE, tabs().getVisibility());
        EditText searchKey = activity.findViewById(R.id.search_key);
        searchKey.setText("AM");
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        awaitDetails();

        // The match ignores case: Camera and Game Center both hold "am" at index 1, and Notes has
        // none; the SD Card app is listed with the Device one.
        assertArrayEquals(new String[]{"Camera", "Game Center"}, labels());
        Spanned camera = (Spanned) ((TextView) row("Camera").findViewById(R.id.app_name)).getText();
        ForegroundColorSpan[] match = camera.getSpans(0, camera.length(), ForegroundColorSpan.class);
        assertEquals(1, match.length);
        // The highlight spans characters 1 to 3 of "Camera", the matched "am".
        assertEquals(1, camera.getSpanStart(match[0]));
        assertEquals(3, camera.getSpanEnd(match[0]));
        ImageView storage = row("Game Center").findViewById(R.id.storage_icon);
        // Each result keeps the storage icon of where it is installed, since the tabs are hidden.
        assertEquals(R.drawable.sd_card, shadowOf(storage.getDrawable()).getCreatedFromResId());

        searchKey.setText("");
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        // The three apps and the app itself
        assertEquals(4, list().getCount());

        // Installed during the search, so it shows up only if closing the search reloads the list.
        install("com.example.alpha", "Alpha", "/data/app/alpha.apk");
        activity.findViewById(R.id.action_mode_close_button).performClick();
        awaitLoad();
        assertEquals(View.VISIBLE, tabs().getVisibility());
        // Device now holds Notes, Camera and the new Alpha, and Alpha sorts first.
        assertEquals("Device(3)", tabs().getTabAt(0).getText());
        assertEquals("Alpha", text(list().getChildAt(0), R.id.app_name));
    }

    @Test
    public void selectionCountsTapsOverAllTabs() {
        install("com.example.alpha", "Alpha", "/data/app/alpha.apk");
        install("com.example.beta", "Beta", "/data/app/beta.apk");
        install("com.example.gamma", "Gamma", "/mnt/asec/gamma.apk");
        install("com.example.delta", "Delta", "/mnt/asec/delta.apk");
        start();

        option(1);
        assertEquals("Select Items", modeBar().getTitle().toString());
        // In selection mode a tap toggles the row instead of opening its menu.
        tap("Alpha");
        assertMode("1 item", "Total selected: 1");
        assertTrue(shaded(row("Alpha")));
        tap("Beta");
        assertMode("2 items", "Total selected: 2");
        // A second tap on the same row deselects it.
        tap("Beta");
        assertMode("1 item", "Total selected: 1");
        assertFalse(shaded(row("Beta")));

        selectTab(1);
        // Changing tab sets the title's count to zero, while the subtitle keeps the one selection
        // from Device.
        assertMode("0 item", "Total selected: 1");
        // msmi3 selects every row of the current tab: Delta and Gamma, 2 here and 3 in all.
        modeItem(R.id.msmi3);
        assertMode("2 items", "Total selected: 3");
        assertTrue(shaded(row("Delta")) && shaded(row("Gamma")));
        // msmi4 clears only the current tab's selection; Alpha on Device stays counted.
        modeItem(R.id.msmi4);
        assertMode("0 item", "Total selected: 1");
        assertFalse(shaded(row("Delta")));

        // After msmi5, Alpha on the Device tab is no longer shaded either.
        modeItem(R.id.msmi5);
        selectTab(0);
        assertFalse(shaded(row("Alpha")));
    }

    @Test
    public void shareSelectedSendsEveryApkInOneChooser() throws IOException {
        installApk("com.example.maps", "Maps", 2000);
        installApk("com.example.notes", "Notes", 3000);
        start();
        option(1);
        // Selection mode is opened before switching to System, where the two APKs are.
        selectTab(2);

        // With nothing selected, share and backup both only show a toast.
        modeItem(R.id.msmi1);
        assertEquals("Please select at least one app", ShadowToast.getTextOfLatestToast());
        modeItem(R.id.msmi2);
        assertEquals("Please select at least one app", ShadowToast.getTextOfLatestToast());

        tap("Maps");
        tap("Notes");
        modeItem(R.id.msmi1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Both APKs go in one ACTION_SEND_MULTIPLE intent as content URIs, in the order selected:
        // Maps, then Notes.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> apks = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, apks.size());
        assertTrue(apks.get(0).toString().startsWith("content://com.example.appbackup.lite.fileprovider/"));
        assertTrue(apks.get(1).getPath().endsWith("/com.example.notes.apk"));
    }

    @Test
    public void backupSelectedCopiesEachApkAndListsTheFailures() throws IOException {
        File maps = installApk("com.example.maps", "Maps", 2000);
        File notes = installApk("com.example.notes", "Notes", 3000);
        // Its APK does not exist, so its backup fails
        install("com.example.ghost", "Ghost", "/data/app/ghost.apk");
        start();
        option(1);
        // Ghost is on Device, so the selection spans two tabs.
        tap("Ghost");
        selectTab(2);
        tap("Maps");
        tap("Notes");

        modeItem(R.id.msmi2);

        // The count is of selected apps, 3, including Ghost's failure; only two files are written.
        assertEquals("Backup complete (3 file(s))\n Saved at " + backupDir.getAbsolutePath(),
                awaitToast("Backup complete"));
        assertArrayEquals(Files.readAllBytes(maps.toPath()), Files.readAllBytes(new File(backupDir, "Maps_V_1.0.apk").toPath()));
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(new File(backupDir, "Notes_V_1.0.apk").toPath()));
        assertEquals(2, backupDir.list().length);
        String progress = null;
        String failures = null;
        // Every dialog the job showed is searched: the progress dialog is found by its
        // progress_count view, and the failure list by a message that starts with ">>".
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.getWindow().getDecorView();
            if (view.findViewById(R.id.progress_count) != null) {
                progress = text(view, R.id.file_name) + " " + text(view, R.id.progress_count);
            } else if (view.findViewById(android.R.id.message) != null && message(dialog).startsWith(">>")) {
                failures = text(view, R.id.alertTitle) + message(dialog);
            }
        }
        // The progress dialog ends on the last file, Notes, as number 3 of 3.
        assertEquals("Extracting :  Notes 3/3", progress);
        assertEquals("Failed backups:>>  Ghost\n", failures);
        // The job reloads the list when it finishes, and this waits for that reload.
        awaitLoad();
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void refreshReloadsKeepingTheScrollPosition() {
        // Twenty labels, App 10 to App 29, which sort by number.
        for (int i = 10; i < 30; i++) {
            install("com.example.app" + i, "App " + i, "/data/app/app" + i + ".apk");
        }
        start();
        list().setSelection(5);
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        // Sorts first, so after the reload every row moves down by one.
        install("com.example.new", "App 00", "/data/app/new.apk");

        option(2);
        awaitLoad();

        assertEquals("Device(21)", tabs().getTabAt(0).getText());
        // The position is kept, not the row: position 5 held App 15 and now holds App 14, because
        // App 00 was added ahead of App 10 to App 13.
        assertEquals(5, list().getFirstVisiblePosition());
        assertEquals("App 14", text(list().getChildAt(0), R.id.app_name));
    }

    @Test
    public void deleteAllBackupsAsksThenEmptiesTheFolder() throws IOException {
        start();
        option(3);
        // Nothing to delete gives a toast and no dialog.
        assertEquals("Backup directory is already empty...", ShadowToast.getTextOfLatestToast());
        // A missing folder has nothing to delete either
        assertTrue(backupDir.delete());
        option(3);
        assertEquals("Backup directory is already empty...", ShadowToast.getTextOfLatestToast());
        assertTrue(backupDir.mkdir());

        Files.write(new File(backupDir, "Notes_V_1.0.apk").toPath(), new byte[10]);
        File folder = new File(backupDir, "old");
        assertTrue(folder.mkdir());
        Files.write(new File(folder, "Maps_V_1.0.apk").toPath(), new byte[10]);
        option(3);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("All the saved backups will be deleted.\n\nAre you sure to proceed ?", message(confirm));
        // Only the positive button deletes; the file and the non-empty subfolder both go.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();

        assertEquals(0, backupDir.list().length);
        assertEquals("All saved backups were deleted", ShadowToast.getTextOfLatestToast());
        // Waits for the reload that follows the deletion.
        awaitLoad();
    }

    @Test
    public void storeFeedbackAndAboutItems() {
        start();

        option(4);
        // Item 4 opens the store page of the pro app.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.appbackup.pro", startedView().getDataString());
        option(6);
        // Item 6 opens this app's own store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.zaltetia.ragib.appbackup.lite", startedView().getDataString());
        option(5);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // Feedback is a mailto view intent inside a chooser.
        assertEquals("mailto", mail.getData().getScheme());

        option(7);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("About App Backup Lite", text(about.getWindow().getDecorView(), R.id.alertTitle));
        // The about text includes where backups are saved.
        assertTrue(message(about).contains("Backup location : \n" + backupDir.getAbsolutePath() + "\n"));
    }

    @Test
    public void leavingEndsAnOpenSearchOrSelection() {
        install("com.example.alpha", "Alpha", "/data/app/alpha.apk");
        start();

        option(0);
        // Stopping while search is open brings the tabs back.
        controller.pause().stop();
        assertEquals(View.VISIBLE, tabs().getVisibility());

        // The restart is followed by a load, which has to end before selection mode is used.
        controller.restart().resume();
        awaitLoad();
        option(1);
        tap("Alpha");
        assertTrue(shaded(row("Alpha")));
        controller.pause().stop();
        // Stopping also removes the selection shading.
        assertFalse(shaded(row("Alpha")));
    }
}
