/*
 * Every test subclass goes through these helpers. install and installApk register packages with
 * Robolectric's package manager, start grants the storage permission and builds the activity, and
 * the await methods pump the main looper until background work has ended. The other helpers read
 * rows, dialogs and menus off the view tree, so tests can act as a user does. Tabs and menu items
 * are addressed by position, so changing their order in the activity breaks these tests.
 */
package com.zaltetia.ragib.appbackup.lite;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.design.widget.TabLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The one way the tests start MainActivity: packages installed in Robolectric's package manager,
 * storage permission granted, the activity set up and its first load awaited. Then it is driven
 * as a user would: tabs, row taps, menu items by position.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MainActivityTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Both are set by start and stay null until it runs.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Installs a package, version 1.0, whose APK is at sourceDir. */
    protected static PackageInfo install(String packageName, String label, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Both directories share the one path; a file has to exist there only when a test copies,
        // shares or measures it.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = sourceDir;
        // Fixed values that the row tests read back as the Lolipop(5.0) - Oreo(8.0) range;
        // sourceDir alone decides the tab: the tests place /data paths on Device, /mnt paths on SD
        // Card and anything else on System.
        info.applicationInfo.minSdkVersion = 21;
        info.applicationInfo.targetSdkVersion = 26;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /** Installs a package with a real APK of size bytes; its temporary path puts it on the System tab. */
    protected File installApk(String packageName, String label, int size) throws IOException {
        File apk = temp.newFile(packageName + ".apk");
        byte[] bytes = new byte[size];
        // The content is derived from the index, so a copy compared byte for byte with the
        // original checks real data rather than zeros.
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31);
        }
        Files.write(apk.toPath(), bytes);
        // temp.newFile names the file after the package, which the share tests check in the URI
        // path and display name.
        install(packageName, label, apk.getPath());
        return apk;
    }

    protected void start() {
        // Granting before setup keeps the activity from asking for the permission; StartTest
        // covers the request and its denial.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The first load runs off the main thread behind progressDialog, so no row exists until it
        // has been awaited.
        awaitLoad();
    }

    /** Waits until the loading dialog closes, then lets the list lay out its rows. */
    protected void awaitLoad() {
        waitUntil(() -> !activity.progressDialog.isShowing());
        shadowMainLooper().idleFor(Duration.ofMillis(100));
    }

    /** Waits for the rows' background details (AppDetailsTask). */
    protected void awaitDetails() {
        // Only rows that are laid out are checked, so rows scrolled off screen may still be
        // loading.
        waitUntil(() -> !loadingRow());
    }

    /** Waits for a toast that contains text, from work done on another thread. */
    protected String awaitToast(String text) {
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text));
        // The latest toast is read again after the wait; if the wait timed out, the returned text
        // makes the caller's assertion fail.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs what other threads post to the main looper until done holds, for ten seconds at most. */
    private static void waitUntil(BooleanSupplier done) {
        // A wall-clock deadline, because the awaited work runs on real threads that the shadow
        // looper does not control.
        long end = System.currentTimeMillis() + 10000;
        // Idling once before the first check runs whatever is already posted, so a condition
        // already met returns without sleeping.
        shadowMainLooper().idle();
        // On timeout the loop just ends without failing, and the caller's next assertion reports
        // the stall.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
            shadowMainLooper().idle();
        }
    }

    private boolean loadingRow() {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row's supported_os text reads this until its details are filled in.
            if ("Loading...".equals(text(list.getChildAt(i), R.id.supported_os))) {
                return true;
            }
        }
        return false;
    }

    protected TabLayout tabs() {
        return activity.findViewById(R.id.app_location);
    }

    protected void selectTab(int position) {
        tabs().getTabAt(position).select();
        // Idling 100 ms lets the new tab's rows be laid out before the test reads them.
        shadowMainLooper().idleFor(Duration.ofMillis(100));
    }

    protected ListView list() {
        return activity.findViewById(R.id.list);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The app names of the rows on screen. */
    protected String[] labels() {
        // Only laid-out children are read, so a long list yields just its visible part, starting
        // at the first visible row.
        String[] labels = new String[list().getChildCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = text(list().getChildAt(i), R.id.app_name);
        }
        return labels;
    }

    /** The row on screen whose app name is label. */
    protected View row(String label) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first match wins; when labels repeat, tests pick a row by index through
            // list().getChildAt instead.
            if (label.equals(text(list.getChildAt(i), R.id.app_name))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row for " + label);
    }

    protected void tap(String label) {
        tap(row(label));
    }

    protected void tap(View row) {
        // The adapter position and item id are passed as a real click passes them, so the
        // activity's listener gets the same arguments.
        int position = list().getPositionForView(row);
        list().performItemClick(row, position, list().getItemIdAtPosition(position));
        shadowMainLooper().idle();
    }

    /** Taps the row, then the item at position in its context menu. */
    protected void contextItem(String label, int position) {
        contextItem(row(label), position);
    }

    protected void contextItem(View row, int position) {
        // The row tap is expected to show an AlertDialog whose list holds the menu items; the item
        // is then clicked by position with a null view and id 0.
        tap(row);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, 0);
        shadowMainLooper().idle();
    }

    private MenuBuilder menu(int barId) {
        // The menu lives on an ActionMenuView somewhere under the bar and is found depth first;
        // the cast gives access to performItemAction and performIdentifierAction.
        return (MenuBuilder) find(activity.findViewById(barId), ActionMenuView.class).getMenu();
    }

    /** Picks the item at position in the action bar's menu. */
    protected void option(int position) {
        MenuBuilder menu = menu(R.id.action_bar);
        // Position indexes the menu's own item list, in the order the items were added.
        menu.performItemAction(menu.getItem(position), 0);
        shadowMainLooper().idle();
    }

    /** Picks an item of the open action mode's menu. */
    protected void modeItem(int id) {
        // Items of the action mode are addressed by id, not by position.
        menu(R.id.action_context_bar).performIdentifierAction(id, 0);
        shadowMainLooper().idle();
    }

    /** The bar of the open action mode. */
    protected ActionBarContextView modeBar() {
        return activity.findViewById(R.id.action_context_bar);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the view itself when it matches, otherwise the first
        // match among its descendants, or null when none matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String message(Dialog dialog) {
        // Reads the standard message TextView of the dialog's decor view, so it suits dialogs
        // built with a plain message.
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }
}
