/*
 * Lists installed apps in three tabs (device, SD card, system) and lets the user open, back up,
 * share, uninstall or inspect one app from a context menu, or back up and share many at once from
 * a selection action mode. Loading runs on a worker thread started by reloadList, which fills
 * packageMap and the three AppListAdapter instances and then hands off to refreshAdapters on the
 * UI thread behind a modal progress dialog. onStart drives the flow: it either asks for storage
 * permission or calls resetState and then reloadList, and uninstalls started for a result,
 * multi-app backups, search exits and the refresh item all end in reloadList again. Selection
 * state lives in each adapter's checkedItems, with per-tab totals in selectedCounts, and ending
 * the selection mode clears it. APK copies go to AppUtils.backupDir, which createBackupDirectory
 * sets up before use.
 */
package com.zaltetia.ragib.appbackup.lite;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Implements the permission callback so that onRequestPermissionsResult receives the outcome of
 * the storage request made in onStart.
 */
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request code passed with the storage permission request; onRequestPermissionsResult never
     * compares against it and reacts to any result it receives.
     */
    private final static int   STORAGE_PERMISSION_CODE = 0;
    /**
     * Uninstalls launched with this code come back through onActivityResult, which reloads the
     * list so the removed app drops out of its tab.
     */
    private final static int   UNINSTALL_REQUEST_CODE  = 1;
    private TabLayout          tabLayout;
    private ListView           listView;
    /**
     * Every loaded package, keyed by a label-based string and sorted by key. Only the search
     * filter reads it; the tabs use the adapters instead. Each load replaces the whole map.
     */
    private SortedMap<String, PackageInfo> packageMap;
    /**
     * The three adapters are rebuilt on every load by loadPackages on a worker thread and attached
     * to listView later on the UI thread. Throughout this class, tab index 0 shows deviceAdapter,
     * 1 shows sdCardAdapter and 2 shows systemAdapter.
     */
    private AppListAdapter     systemAdapter;
    private AppListAdapter     deviceAdapter;
    private AppListAdapter     sdCardAdapter;
    // selected item counts per tab: device, SD card, system
    private int[]               selectedCounts;
    /**
     * Non-null only while the multi-select action mode is active. The row click handler, the tab
     * listener and the context menu builder all branch on it.
     */
    private ActionMode selectionMode;
    /**
     * Non-null while the search bar action mode is active; onStop ends it if it is still open.
     */
    private ActionMode searchMode;
    /**
     * Points at a view in the dialog of the current batch backup. It is set at the start of each
     * batch and then updated only from runnables posted to the UI thread.
     */
    private ProgressBar        progressBar;
    private TextView fileNameText;
    private TextView progressCountText;
    /**
     * First visible row to return to after the list is rebuilt; -1 means no position. It is saved
     * before a refresh, on pause, when search starts, when selection ends and before bulk actions,
     * and refreshAdapters resets it to -1 when it is out of range.
     */
    private int                savedScrollPosition = -1;
    /**
     * Non-cancellable loading dialog that reloadList shows for the duration of each background
     * load.
     */
    AlertDialog progressDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only uninstall requests are handled, and the result code is ignored, so the list reloads
        // whether the user confirmed or cancelled the uninstall.
        switch (requestCode) {
            case UNINSTALL_REQUEST_CODE:
                reloadList();
        }
    }

    private void initViews() {
        // The loading dialog is built once per activity and reused by every reloadList call.
        // Disabling both cancel paths keeps the user from dismissing it while the adapters are
        // being replaced.
        AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(this);
        progressDialogBuilder.setView(LayoutInflater.from(progressDialogBuilder.getContext()).inflate(R.layout.data_load_page, null));
        progressDialog = progressDialogBuilder.create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        tabLayout = findViewById(R.id.app_location);
        listView = findViewById(R.id.list);
        // Doubling the default scroll friction makes flings on this long list slow down and stop
        // sooner.
        listView.setFriction(ViewConfiguration.getScrollFriction() * 2);
        // Registering the list enables the long-press context menu; a plain tap reaches the same
        // menu through showContextMenuForChild.
        registerForContextMenu(listView);
        // Both action modes start inactive; the handlers treat null as normal browsing.
        selectionMode = null;
        searchMode = null;
    }

    private void setupListeners() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs attaches that tab's adapter. During selection it also retitles
                // the action mode with that tab's count and the total across all three tabs. For
                // example, counts {2, 0, 1} on tab 0 give "2 items" with "Total selected: 3"; a
                // count of 0 or 1 uses the singular "item".
                switch (tab.getPosition()) {
                    case 0:
                        listView.setAdapter(deviceAdapter);
                        if (selectionMode != null) {
                            selectionMode.setTitle(selectedCounts[0] + (selectedCounts[0] > 1 ? " items" : " item"));
                            selectionMode.setSubtitle("Total selected: " + (selectedCounts[0] + selectedCounts[1] + selectedCounts[2]));
                        }
                        break;
                    case 1:

                        listView.setAdapter(sdCardAdapter);
                        if (selectionMode != null) {
                            selectionMode.setTitle(selectedCounts[1] + (selectedCounts[1] > 1 ? " items" : " item"));
                            selectionMode.setSubtitle("Total selected: " + (selectedCounts[0] + selectedCounts[1] + selectedCounts[2]));
                        }
                        break;
                    case 2:
                        listView.setAdapter(systemAdapter);
                        if (selectionMode != null) {
                            selectionMode.setTitle(selectedCounts[2] + (selectedCounts[2] > 1 ? " items" : " item"));
                            selectionMode.setSubtitle("Total selected: " + (selectedCounts[0] + selectedCounts[1] + selectedCounts[2]));
                        }
                        break;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside selection mode a tap opens the row's context menu, but only after
                // checking that the APK file still exists on disk.
                if (selectionMode == null) {
                    // The item comes from whichever adapter is attached at the moment, so this
                    // also works while the search adapter is shown.
                    PackageInfo packageInfo = (PackageInfo) parent.getItemAtPosition(position);
                    // the app may have been uninstalled since the list was loaded
                    if (packageInfo != null && new File(packageInfo.applicationInfo.publicSourceDir).exists()) {
                        MainActivity.this.listView.showContextMenuForChild(view);
                    } else {
                        try {
                            Toast.makeText(MainActivity.this, "Application uninstalled. Please refresh...", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // In selection mode a tap toggles the row in the current tab's checkedItems,
                    // moves that tab's count up or down by one, and swaps the row background
                    // between the ripple drawable and the highlight colour. The child index is the
                    // adapter position minus the first visible position: with row 10 at the top,
                    // tapping position 13 changes child 3.
                    switch (tabLayout.getSelectedTabPosition()) {
                        case 0:
                            if (deviceAdapter.checkedItems.valueAt(position)) {
                                selectedCounts[0]--;
                                deviceAdapter.checkedItems.put(position, false);
                                listView.getChildAt(position - listView.getFirstVisiblePosition()).setBackgroundResource(R.drawable.list_ripple);
                            } else {
                                selectedCounts[0]++;
                                deviceAdapter.checkedItems.put(position, true);
                                listView.getChildAt(position - listView.getFirstVisiblePosition()).setBackgroundColor(Color.parseColor("#D3D3D3"));
                            }
                            // The title uses this tab's count and the subtitle the sum of all
                            // three tabs, matching what the tab listener shows.
                            selectionMode.setTitle(selectedCounts[0] + (selectedCounts[0] > 1 ? " items" : " item"));
                            selectionMode.setSubtitle("Total selected: " + (selectedCounts[0] + selectedCounts[1] + selectedCounts[2]));
                            break;
                        case 1:
                            if (sdCardAdapter.checkedItems.valueAt(position)) {
                                selectedCounts[1]--;
                                sdCardAdapter.checkedItems.put(position, false);
                                listView.getChildAt(position - listView.getFirstVisiblePosition()).setBackgroundResource(R.drawable.list_ripple);
                            } else {
                                selectedCounts[1]++;
                                sdCardAdapter.checkedItems.put(position, true);
                                listView.getChildAt(position - listView.getFirstVisiblePosition()).setBackgroundColor(Color.parseColor("#D3D3D3"));
                            }
                            selectionMode.setTitle(selectedCounts[1] + (selectedCounts[1] > 1 ? " items" : " item"));
                            selectionMode.setSubtitle("Total selected: " + (selectedCounts[0] + selectedCounts[1] + selectedCounts[2]));
                            break;
                        case 2:
                            if (systemAdapter.checkedItems.valueAt(position)) {
                                selectedCounts[2]--;
                                systemAdapter.checkedItems.put(position, false);
                                listView.getChildAt(position - listView.getFirstVisiblePosition()).setBackgroundResource(R.drawable.list_ripple);
                            } else {
                                selectedCounts[2]++;
                                systemAdapter.checkedItems.put(position, true);
                                listView.getChildAt(position - listView.getFirstVisiblePosition()).setBackgroundColor(Color.parseColor("#D3D3D3"));
                            }
                            selectionMode.setTitle(selectedCounts[2] + (selectedCounts[2] > 1 ? " items" : " item"));
                            selectionMode.setSubtitle("Total selected: " + (selectedCounts[0] + selectedCounts[1] + selectedCounts[2]));
                            break;
                    }
                }
            }
        });
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu is filled only outside selection mode; while selecting, nothing is
                // added.
                if (selectionMode == null) {
                    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    View selectedView = info.targetView;
                    // The header uses the label shown in the row. The same label names the backup
                    // file that the delete-backup item looks for.
                    final String appName = ((TextView) selectedView.findViewById(R.id.app_name)).getText().toString();
                    final PackageInfo selectedPackage = (PackageInfo) MainActivity.this.listView.getItemAtPosition(info.position);
                    // the app may have been uninstalled since the list was loaded
                    if (selectedPackage != null && new File(selectedPackage.applicationInfo.publicSourceDir).exists()) {
                        MenuInflater inflater = new MenuInflater(MainActivity.this.listView.getContext());
                        menu.setHeaderTitle(appName);
                        menu.setHeaderIcon(getPackageManager().getApplicationIcon(selectedPackage.applicationInfo));
                        inflater.inflate(R.menu.context_menu, menu);
                        // Listeners are bound by item index, so the context menu resource must
                        // keep this order: open, back up, share, delete backup, uninstall, store
                        // listing, details. Open starts the package's launch intent, and any
                        // exception from starting it ends in the toast.
                        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    startActivity(getPackageManager().getLaunchIntentForPackage(selectedPackage.packageName));
                                } catch (Exception e) {
                                    try {
                                        Toast.makeText(MainActivity.this, "Could not open the application. Application is not installed or not allowed to run. Please refresh or restart if it continues to happen", Toast.LENGTH_SHORT).show();
                                    } catch (Exception f) {
                                        f.printStackTrace();
                                    }
                                }
                                return true;
                            }
                        });
                        menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The backup goes ahead only if usable space on the backup volume
                                // is strictly larger than the installed APK. Otherwise the dialog
                                // states the shortfall: a 50 MB APK with 20 MB usable asks for 30
                                // MB more.
                                if (AppUtils.backupDir.getUsableSpace() > new File(selectedPackage.applicationInfo.publicSourceDir).length()) {
                                    // info.targetView is passed along so that saveBackup can set
                                    // the row's backup icon when the copy finishes.
                                    MainActivity.this.saveBackup(info.targetView, selectedPackage);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setMessage("There is not enough space to save the selected application. You need " + AppUtils.formatSize(new File(selectedPackage.applicationInfo.publicSourceDir).length() - AppUtils.backupDir.getUsableSpace()) + " of additional space to save this application. Free up some data and try again...");
                                    builder.setPositiveButton("OK", null);
                                    builder.show();
                                }
                                return true;
                            }
                        });
                        menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    // FileProvider turns the installed APK path into a content
                                    // URI. The authority must match a provider declared for this
                                    // app, and any exception here ends in the toast.
                                    Uri shareUri = FileProvider.getUriForFile(MainActivity.this, "com.example.appbackup.lite.fileprovider", new File(selectedPackage.applicationInfo.publicSourceDir));
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                                    // The wildcard MIME type leaves the choice open to any app
                                    // that accepts shared content.
                                    shareIntent.setType("*/*");
                                    startActivity(Intent.createChooser(shareIntent, "Share using"));
                                } catch (Exception e) {
                                    try {
                                        Toast.makeText(MainActivity.this, "Could not share the application. Please refresh or restart the application if it continues to happen", Toast.LENGTH_SHORT).show();
                                    } catch (Exception f) {
                                        f.printStackTrace();
                                    }
                                }
                                return true;
                            }
                        });
                        menu.getItem(3).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The expected backup path is rebuilt from the displayed label and
                                // version name, passed through sanitizeFileName and given an .apk
                                // extension.
                                File selectedFile = new File(AppUtils.backupDir + File.separator + AppUtils.sanitizeFileName(appName + "_V_" + selectedPackage.versionName) + ".apk");
                                // A file counts as this app's backup only if it exists and its
                                // length equals the installed APK's length. A same-named file of
                                // another size is reported as unavailable and is left untouched.
                                if (selectedFile.exists() && (selectedFile.length() == (new File(selectedPackage.applicationInfo.publicSourceDir).length()))) {
                                    // When the delete succeeds, the row's backup icon is cleared
                                    // at once, without reloading the list.
                                    if (selectedFile.delete()) {
                                        ((ImageView) info.targetView.findViewById(R.id.backup_availability)).setImageDrawable(null);
                                        try {
                                            Toast.makeText(MainActivity.this, appName + " was removed from backup folder", Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            Toast.makeText(MainActivity.this, "Could not remove " + appName + " from backup folder", Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    try {
                                        Toast.makeText(MainActivity.this, "Backup is not available for " + appName, Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                                return true;
                            }
                        });
                        menu.getItem(4).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    // The package: URI names the app to remove.
                                    Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.fromParts("package", selectedPackage.packageName, null));
                                    // The uninstall is started for a result only from Android O
                                    // on, so only there does onActivityResult reload the list
                                    // afterwards; on older releases this path does not reload.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startActivityForResult(uninstallIntent, UNINSTALL_REQUEST_CODE);
                                    } else {
                                        startActivity(uninstallIntent);
                                    }
                                } catch (Exception e) {
                                    try {
                                        Toast.makeText(MainActivity.this, "Could not uninstall the application. Please refresh or restart the application if it continues to happen", Toast.LENGTH_SHORT).show();
                                    } catch (Exception f) {
                                        f.printStackTrace();
                                    }
                                }
                                return true;
                            }
                        });
                        menu.getItem(5).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Opens the store listing for this package through a plain view
                                // intent.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + selectedPackage.packageName));
                                startActivity(intent);
                                return true;
                            }
                        });
                        menu.getItem(6).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // On Android N and later the minimum SDK is read from
                                // ApplicationInfo, where that field exists. Older releases parse
                                // it out of the APK with ApkInspector, and a parse failure shows a
                                // placeholder instead.
                                String minSdk;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    minSdk = AppUtils.formatSdkVersion(selectedPackage.applicationInfo.minSdkVersion);
                                } else {
                                    try {
                                        minSdk = AppUtils.formatSdkVersion(ApkInspector.getMinSdkVersion(new File(selectedPackage.applicationInfo.publicSourceDir)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        minSdk = "[NOT AVAILABLE]";
                                    }
                                }
                                String targetSdk = AppUtils.formatSdkVersion(selectedPackage.applicationInfo.targetSdkVersion);
                                // Both the size and the install time come from the installed APK
                                // file; the date shown is the file's last-modified time.
                                File sourceApk = new File(selectedPackage.applicationInfo.publicSourceDir);
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setIcon(getPackageManager().getApplicationIcon(selectedPackage.applicationInfo));
                                builder.setTitle(appName);
                                // The process name, backup agent name and class name can be null,
                                // so each shows a placeholder in that case rather than the text
                                // null.
                                builder.setMessage("App name:\n" + appName + "\n\nPackage:\n" + selectedPackage.packageName + "\n\nVersion:\n" + selectedPackage.versionName + "\n\nCompatible OS range:\n" + minSdk + " - " + targetSdk + "\n\nAPK size :  " + AppUtils.formatSize(sourceApk.length()) + "(" + sourceApk.length() + " Bytes)" + "\n\nData directory path:\n" + selectedPackage.applicationInfo.dataDir + File.separator + "\n\nLibrary Directory:\n" + selectedPackage.applicationInfo.nativeLibraryDir + File.separator + "\n\nProcess Name:\n" + (selectedPackage.applicationInfo.processName == null ? "[Not Available]" : selectedPackage.applicationInfo.processName) + "\n\nBackup Agent Name:\n" + (selectedPackage.applicationInfo.backupAgentName == null ? "[Not Available]" : selectedPackage.applicationInfo.backupAgentName) + "\n\nClass Name:\n" + (selectedPackage.applicationInfo.className == null ? "[Not Available]" : selectedPackage.applicationInfo.className) + "\n\nInstalled on:\n" + new Date(sourceApk.lastModified()).toString());
                                builder.setNegativeButton("Close", null);
                                // The Advanced button opens the system app details screen for the
                                // package.
                                builder.setPositiveButton("Advanced", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", selectedPackage.packageName, null));
                                            startActivity(appSettingsIntent);
                                        } catch (Exception e) {
                                            try {
                                                Toast.makeText(MainActivity.this, "Could not open setting. Please refresh or restart the application if it continues to happen", Toast.LENGTH_SHORT).show();
                                            } catch (Exception f) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                AlertDialog appInfoDialog = builder.create();
                                appInfoDialog.show();
                                return true;
                            }
                        });
                    } else {
                        // Reached when the APK disappeared between loading the list and building
                        // the menu.
                        try {
                            Toast.makeText(MainActivity.this, "Application uninstalled. Please refresh...", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Click handlers take a row's package from the list's adapter, so apps that share a label
     * each act on their own package.
     */
    private void loadPackages() {
        // Runs on the worker thread started by reloadList, so it only builds data. Updating the
        // tabs and attaching adapters waits for refreshAdapters on the UI thread.
        InstalledPackages packages = new InstalledPackages(getApplicationContext());
        // The label-keyed map is what the search filter iterates.
        packageMap = packages.getPackagesByLabel();
        // Each tab gets its own adapter and icon resource, built from the device, SD card and
        // system lists that InstalledPackages returns.
        deviceAdapter = new AppListAdapter(getApplicationContext(), packages.getDevicePackages(), R.drawable.device);
        sdCardAdapter = new AppListAdapter(getApplicationContext(), packages.getSdCardPackages(), R.drawable.sd_card);
        systemAdapter = new AppListAdapter(getApplicationContext(), packages.getSystemPackages(), R.drawable.system);
    }

    private void refreshAdapters() {
        // Tab texts carry the row counts; for example, 42 device apps show as "Device(42)".
        tabLayout.getTabAt(0).setText("Device(" + deviceAdapter.getCount() + ")");
        tabLayout.getTabAt(1).setText("SD Card(" + sdCardAdapter.getCount() + ")");
        tabLayout.getTabAt(2).setText("System(" + systemAdapter.getCount() + ")");
        // The current tab's adapter must be attached again because loadPackages replaced the
        // adapter objects. An unexpected tab position falls back to the device list.
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                listView.setAdapter(deviceAdapter);
                break;
            case 1:
                listView.setAdapter(sdCardAdapter);
                break;
            case 2:
                listView.setAdapter(systemAdapter);
                break;
            default:
                listView.setAdapter(deviceAdapter);
                break;
        }
        // the saved position may be past the end of a shorter list
        if (savedScrollPosition >= listView.getCount()) {
            savedScrollPosition = -1;
        }
        listView.setSelection(savedScrollPosition);
    }

    private void reloadList() {
        try {
            // The modal dialog blocks interaction while the adapters are swapped out.
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Package loading runs off the UI thread. Only refreshAdapters and dismissing the dialog
        // are posted back, in that order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadPackages();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each UI step has its own try block, so a failed refresh is logged and
                        // the dialog below is still dismissed.
                        try {
                            refreshAdapters();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Overwrites keys 0 through size minus one of the device adapter's checkedItems with the given
     * value. The size is read once, before the loop.
     */
    private void setDeviceSelection(boolean isSelected) {
        for (int i = 0, l = deviceAdapter.checkedItems.size(); i < l; i++) {
            deviceAdapter.checkedItems.put(i, isSelected);
        }
    }

    /**
     * Same as setDeviceSelection, applied to the SD card adapter.
     */
    private void setSdCardSelection(boolean isSelected) {
        for (int i = 0, l = sdCardAdapter.checkedItems.size(); i < l; i++) {
            sdCardAdapter.checkedItems.put(i, isSelected);
        }
    }

    /**
     * Same as setDeviceSelection, applied to the system adapter.
     */
    private void setSystemSelection(boolean isSelected) {
        for (int i = 0, l = systemAdapter.checkedItems.size(); i < l; i++) {
            systemAdapter.checkedItems.put(i, isSelected);
        }
    }

    /**
     * Only the rows currently on screen are repainted. The child index is position minus first
     * visible position, so a list showing rows 5 to 12 repaints children 0 to 7.
     */
    private void setListItemsBackground(boolean isSelected) {
        int lastPosition = listView.getLastVisiblePosition();
        int position = listView.getFirstVisiblePosition();
        while (position <= lastPosition) {
            if (isSelected) {
                listView.getChildAt(position - listView.getFirstVisiblePosition()).setBackgroundColor(Color.parseColor("#D3D3D3"));
            } else {
                listView.getChildAt(position - listView.getFirstVisiblePosition()).setBackgroundResource(R.drawable.list_ripple);
            }
            position++;
        }
    }

    /**
     * Unchecks every row in all three tabs and repaints the visible rows. selectedCounts is left
     * as it is and is zeroed when the next selection mode is created.
     */
    private void clearSelection() {
        selectionMode = null;
        setDeviceSelection(false);
        setSdCardSelection(false);
        setSystemSelection(false);
        setListItemsBackground(false);
    }

    /**
     * Backs up all checked apps from the three tabs in one batch: collect them, check space, close
     * the selection mode, then copy them on a worker thread behind a progress dialog and report
     * any failures.
     */
    private void backupSelectedApps() {
        final PackageManager packageManager = getPackageManager();
        final List<PackageInfo> selectedPackages = new ArrayList<>(0);
        // Checked rows are gathered tab by tab in device, SD card, system order. Each checked key
        // is looked up as a position in its adapter, and entries stored as false are skipped.
        for (int i = 0, length = deviceAdapter.checkedItems.size(); i < length; i++) {
            int key = deviceAdapter.checkedItems.keyAt(i);
            if (deviceAdapter.checkedItems.get(key)) {
                selectedPackages.add(deviceAdapter.getItem(key));
            }
        }
        for (int i = 0, length = sdCardAdapter.checkedItems.size(); i < length; i++) {
            int key = sdCardAdapter.checkedItems.keyAt(i);
            if (sdCardAdapter.checkedItems.get(key)) {
                selectedPackages.add(sdCardAdapter.getItem(key));
            }
        }
        for (int i = 0, length = systemAdapter.checkedItems.size(); i < length; i++) {
            int key = systemAdapter.checkedItems.keyAt(i);
            if (systemAdapter.checkedItems.get(key)) {
                selectedPackages.add(systemAdapter.getItem(key));
            }
        }
        if (selectedPackages.size() == 0) {
            try {
                Toast.makeText(MainActivity.this, "Please select at least one app", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The total APK size is compared with usable space, and usable space must be strictly
            // greater. For APKs of 10, 20 and 30 MB the total is 60 MB; with 50 MB usable, the
            // dialog asks for 10 MB more.
            long totalSize = 0, availableSpace = AppUtils.backupDir.getUsableSpace();
            for (int i = 0, j = selectedPackages.size(); i < j; i++) {
                totalSize += new File(selectedPackages.get(i).applicationInfo.publicSourceDir).length();
            }
            if (availableSpace > totalSize) {
                if (selectionMode != null) {
                    // finish() runs SelectionCallback.onDestroyActionMode, which clears every
                    // adapter's checkedItems. The selected packages must therefore be collected
                    // into selectedPackages before this call.
                    selectionMode.finish();
                    Toast.makeText(MainActivity.this, "Backing up " + selectedPackages.size() + " apps...", Toast.LENGTH_SHORT).show();
                }
                // The user cannot dismiss this dialog; it is dismissed once every app has been
                // tried.
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                final View progressView = LayoutInflater.from(builder.getContext()).inflate(R.layout.multi_backup_progress_layout, null);
                builder.setView(progressView);
                builder.setCancelable(false);
                final AlertDialog multiBackupDialog = builder.create();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // All view updates are posted to the UI thread, where they run in the
                        // order posted. So this setup, which also sets the progress maximum, runs
                        // before any per-app label or progress update.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // These three fields now point at the views of this batch's
                                // dialog, replacing any from an earlier batch.
                                MainActivity.this.progressBar = progressView.findViewById(R.id.backup_progress);
                                MainActivity.this.fileNameText = progressView.findViewById(R.id.file_name);
                                MainActivity.this.progressCountText = progressView.findViewById(R.id.progress_count);
                                MainActivity.this.progressBar.setProgress(0);
                                MainActivity.this.progressBar.setMax(selectedPackages.size());
                                multiBackupDialog.show();
                            }
                        });
                        // This list is filled only on the worker thread and read only in the final
                        // posted runnable, which is posted after the loop has finished.
                        final List<PackageInfo> failedPackages = new ArrayList<>(0);
                        for (int j = 0, countFile = selectedPackages.size(); j < countFile; j++) {
                            // The loop index is copied to a final local so the posted Runnables can
                            // capture it.
                            final int index = j;
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.fileNameText.setText("Extracting :  " + packageManager.getApplicationLabel(selectedPackages.get(index).applicationInfo));
                                    // The counter is 1-based: the third of five apps reads "3/5".
                                    MainActivity.this.progressCountText.setText((index + 1) + "/" + progressBar.getMax());
                                }
                            });
                            // Copies run one at a time on this thread. A false result records the
                            // package and the batch carries on. The name passed is the label, then
                            // "_V_", then the version name.
                            if (!AppUtils.backupApk(selectedPackages.get(j).applicationInfo, packageManager.getApplicationLabel(selectedPackages.get(j).applicationInfo).toString() + "_V_" + selectedPackages.get(j).versionName)) {
                                failedPackages.add(selectedPackages.get(j));
                            }
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.progressBar.setProgress(index + 1);
                                }
                            });
                        }
                        // Final report: dismiss the dialog, list any failures by label, reload the
                        // list so the backup icons refresh, then toast the number of apps
                        // attempted, which includes the failed ones.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                multiBackupDialog.dismiss();
                                if (failedPackages.size() > 0) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle("Failed backups");
                                    StringBuilder message = new StringBuilder();
                                    for (int i = 0, l = failedPackages.size(); i < l; i++) {
                                        message.append(">>  ").append(packageManager.getApplicationLabel(failedPackages.get(i).applicationInfo)).append("\n");
                                    }
                                    builder.setTitle("Failed backups:");
                                    builder.setMessage(message.toString());
                                    builder.setPositiveButton("Close", null);
                                    builder.show();
                                }
                                reloadList();
                                try {
                                    Toast.makeText(MainActivity.this, "Backup complete (" + selectedPackages.size() + " file(s))\n Saved at " + AppUtils.backupDir.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).start();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("There is not enough space to save the selected applications. You need " + AppUtils.formatSize(totalSize - availableSpace) + " of additional space to save the selected application(s). Free up some data and try again...");
                builder.setPositiveButton("OK", null);
                builder.show();
            }
        }
    }

    /**
     * Single-app backup started from the context menu. The view passed in is the row the menu came
     * from, and it receives the backup icon on success.
     */
    private void saveBackup(final View view, PackageInfo packageInfo) {
        if (packageInfo == null) {
            try {
                Toast.makeText(MainActivity.this, "Application uninstalled. Please refresh the list...", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Uses the same naming as the batch backup: label, "_V_", version name.
            final String label = getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString() + "_V_" + packageInfo.versionName;
            Toast.makeText(MainActivity.this, "Saving " + label, Toast.LENGTH_SHORT).show();
            final ApplicationInfo application = packageInfo.applicationInfo;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean backupSuccess = false;
                    int i = 0;
                    // The pre-increment makes i equal 1 and then 2 inside the loop and 3 to stop.
                    // So there are at most two attempts, and the loop ends early once one
                    // succeeds.
                    while (++i < 3 && !backupSuccess) {
                        // recreate the backup directory before each attempt
                        createBackupDirectory();
                        backupSuccess = AppUtils.backupApk(application, label);
                    }
                    // Copied to a final local so the UI runnable can capture it.
                    final boolean success = backupSuccess;
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                ((ImageView) view.findViewById(R.id.backup_availability)).setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.backup_available));
                            }
                            // The toast either names the backup folder or reports the failure.
                            String message = (success ? (label + " saved at " + AppUtils.backupDir.getAbsolutePath()) : "Could not backup " + label);
                            try {
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }).start();
        }
    }

    /**
     * backupDir is reassigned on every call to an "AppBackup" folder under the external storage
     * root. mkdir creates only that last folder, and a failure is reported (on the UI thread, as
     * backups call this from worker threads) but does not stop the caller.
     */
    private void createBackupDirectory() {
        AppUtils.backupDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "AppBackup");
        if (!AppUtils.backupDir.exists()) {
            if (!AppUtils.backupDir.mkdir()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(MainActivity.this, "Could not create backup directory. Application may not work properly. Reinstall if necessary...", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and listeners are set up here. Package data is loaded from onStart once storage
        // permission is confirmed, so the adapters stay null until then.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        setupListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Toolbar listeners are bound by index, so the toolbar menu resource must keep this order:
        // search, select, refresh, delete all backups, a fixed store listing, feedback mail, this
        // app's store listing, about.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The tabs are hidden while searching and shown again in
                // SearchCallback.onDestroyActionMode.
                MainActivity.this.tabLayout.setVisibility(View.GONE);
                searchMode = MainActivity.this.startSupportActionMode(MainActivity.this.new SearchCallback());
                return true;
            }
        });
        menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Starting the selection mode zeroes selectedCounts in
                // SelectionCallback.onCreateActionMode.
                selectionMode = startSupportActionMode(MainActivity.this.new SelectionCallback("Select Items", ""));
                return true;
            }
        });

        menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The scroll position is remembered so that refreshAdapters can return to it after
                // the reload.
                savedScrollPosition = listView.getFirstVisiblePosition();
                reloadList();
                return true;
            }
        });
        menu.getItem(3).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String[] backupApks = AppUtils.backupDir.list();
                // A missing folder lists as null: nothing to delete either.
                if (backupApks == null || backupApks.length == 0) {
                    try {
                        Toast.makeText(MainActivity.this, "Backup directory is already empty...", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    savedScrollPosition = listView.getFirstVisiblePosition();
                    // Deletion happens only after confirmation. The scroll position is saved first
                    // because the reload rebuilds every adapter.
                    new AlertDialog.Builder(MainActivity.this).setMessage("All the saved backups will be deleted.\n\nAre you sure to proceed ?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The reload after deletion makes rows drop their backup icons. The
                            // backup actions create the folder again if it is missing.
                            AppUtils.deleteRecursively(AppUtils.backupDir);
                            MainActivity.this.reloadList();
                            try {
                                Toast.makeText(MainActivity.this, "All saved backups were deleted", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton("Cancel", null).show();
                }
                return true;
            }
        });
        menu.getItem(4).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.appbackup.pro"));
                startActivity(intent);
                return true;
            }
        });
        menu.getItem(5).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent feedbackIntent = new Intent(Intent.ACTION_VIEW);
                // Feedback goes out as a mailto view intent with the subject and recipient in the
                // URI, offered through a chooser.
                feedbackIntent.setData(Uri.parse("mailto:?subject=Feedback for AppBackup Lite&body=&to=developer@appbackup.example"));
                startActivity(Intent.createChooser(feedbackIntent, "Send feed using"));
                return true;
            }
        });
        menu.getItem(6).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Store listing of this app, built from its own package name.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intent);
                return true;
            }
        });
        menu.getItem(7).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("About App Backup Lite");
                builder.setIcon(R.drawable.app_icon);
                // The about text includes the current backup folder path.
                builder.setMessage("AppBackup Lite is a personally developed android application that lets you to backup, share and manage the applications of your android device\n\nNote that some applications may not install on some devices and some devices will not be able to run some applications as expected(or will not be able to run them at all). This may happen because of the limitations of your phone's Operating System(OS) and hardware, AppBackup has nothing to do with it.\n\n\nBackup location : \n" + AppUtils.backupDir.getAbsolutePath() + "\n\n\nDeveloper :  Jane Doe\nEmail :  developer@appbackup.example\nPhone :  +10000000000");
                builder.setPositiveButton("Close", null);
                builder.show();
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on pause so that the reload triggered from onStart can restore it.
        savedScrollPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, matching the single permission requested in onStart.
        // If it is granted, the folder and counts are prepared and the list is loaded; if it is
        // denied, a toast explains and the activity closes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            resetState();
            reloadList();
        } else {
            try {
                Toast.makeText(MainActivity.this, "Storage(Read and/or Write) permission is not granted. Please allow the permission or go to \"Settings >> Application >> ApkShare >> Permission\" to change the permission.", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    private boolean hasUngrantedPermission(String[] permissions) {
        // Before Android M, permissions are granted at install time, so none can be missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        // Returns true at the first permission not granted; an empty array yields false.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    private void resetState() {
        // Runs before every load from onStart or the permission callback. The fresh zeroed array
        // discards any earlier counts.
        createBackupDirectory();
        selectedCounts = new int[3];
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs each time the activity becomes visible, so returning from another app either
        // reloads the list or asks for permission again.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (hasUngrantedPermission(permissions)) {
            // The rationale toast appears only when the system reports that an explanation should
            // be shown; the request is made either way.
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                try {
                    Toast.makeText(MainActivity.this, "Permission is needed to read and write data from and to the storage", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ActivityCompat.requestPermissions(MainActivity.this, permissions, STORAGE_PERMISSION_CODE);
        } else {
            resetState();
            reloadList();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ending the action modes here runs their onDestroyActionMode callbacks. These clear the
        // selections, restore the tabs and, for search, start a reload.
        if (selectionMode != null) {
            selectionMode.finish();
        }
        if (searchMode != null) {
            searchMode.finish();
        }
    }

    /**
     * Action mode callbacks for multi-select. The title and subtitle given to the constructor stay
     * shown until the first tap retitles the mode with counts.
     */
    class SelectionCallback implements ActionMode.Callback {
        private String title;
        private String subtitle;

        SelectionCallback(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.multi_select_menu, menu);
            mode.setTitle(title);
            mode.setSubtitle(subtitle);
            // Counts restart at zero for each new selection session; the array is null only before
            // resetState has run.
            if (selectedCounts != null) {
                selectedCounts[2] = selectedCounts[1] = selectedCounts[0] = 0;
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The menu ids map to share, back up, select all, clear and close. Every click returns
            // true, including ids not listed here.
            switch (item.getItemId()) {
                case R.id.msmi1:
                    // Share collects checked packages from all three tabs in the same order as
                    // backupSelectedApps.
                    final List<PackageInfo> sharedPackages = new ArrayList<>(0);
                    for (int i = 0, length = deviceAdapter.checkedItems.size(); i < length; i++) {
                        int key = deviceAdapter.checkedItems.keyAt(i);
                        if (deviceAdapter.checkedItems.get(key)) {
                            sharedPackages.add(deviceAdapter.getItem(key));
                        }
                    }
                    for (int i = 0, length = sdCardAdapter.checkedItems.size(); i < length; i++) {
                        int key = sdCardAdapter.checkedItems.keyAt(i);
                        if (sdCardAdapter.checkedItems.get(key)) {
                            sharedPackages.add(sdCardAdapter.getItem(key));
                        }
                    }
                    for (int i = 0, length = systemAdapter.checkedItems.size(); i < length; i++) {
                        int key = systemAdapter.checkedItems.keyAt(i);
                        if (systemAdapter.checkedItems.get(key)) {
                            sharedPackages.add(systemAdapter.getItem(key));
                        }
                    }
                    if (sharedPackages.size() > 0) {
                        // The mode is closed before the chooser opens; the packages were already
                        // collected above.
                        if (selectionMode != null) {
                            selectionMode.finish();
                        }
                        ArrayList<Uri> sharedFiles = new ArrayList<>(0);
                        for (int i = 0, length = sharedPackages.size(); i < length; i++) {
                            // Each installed APK becomes a content URI through the same
                            // FileProvider authority used by the single-app share.
                            sharedFiles.add(FileProvider.getUriForFile(MainActivity.this, "com.example.appbackup.lite.fileprovider", new File(sharedPackages.get(i).applicationInfo.publicSourceDir)));
                        }
                        // ACTION_SEND_MULTIPLE carries the whole list of URIs in EXTRA_STREAM.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sharedFiles);
                        shareIntent.setType("*/*");
                        MainActivity.this.startActivity(Intent.createChooser(shareIntent, "Share using"));
                    } else {
                        try {
                            Toast.makeText(MainActivity.this, "Please select at least one app", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case R.id.msmi2:
                    // The folder may be missing after all backups were deleted, so it is recreated
                    // before the space check reads it.
                    if (!AppUtils.backupDir.exists()) {
                        createBackupDirectory();
                    }
                    savedScrollPosition = listView.getFirstVisiblePosition();
                    MainActivity.this.backupSelectedApps();
                    break;

                case R.id.msmi3:
                    try {
                        Toast.makeText(MainActivity.this, "All item(s) selected", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MainActivity.this.setListItemsBackground(true);
                    // Select all affects only the current tab: its checkedItems are set and its
                    // count becomes the attached adapter's row count, while the other tabs' counts
                    // stay as they were. With 40 device rows and 3 system rows already checked,
                    // the subtitle reads "Total selected: 43".
                    switch (tabLayout.getSelectedTabPosition()) {
                        case 0:
                            setDeviceSelection(true);
                            if (mode != null) {
                                selectedCounts[0] = listView.getAdapter().getCount();
                                mode.setTitle(selectedCounts[0] + (selectedCounts[0] > 1 ? " items" : " item"));
                                mode.setSubtitle("Total selected: " + (selectedCounts[0] + selectedCounts[1] + selectedCounts[2]));
                            }
                            break;
                        case 1:
                            setSdCardSelection(true);
                            if (mode != null) {
                                selectedCounts[1] = listView.getAdapter().getCount();
                                mode.setTitle(selectedCounts[1] + (selectedCounts[1] > 1 ? " items" : " item"));
                                mode.setSubtitle("Total selected: " + (selectedCounts[0] + selectedCounts[1] + selectedCounts[2]));
                            }
                            break;
                        case 2:
                            setSystemSelection(true);
                            if (mode != null) {
                                selectedCounts[2] = listView.getAdapter().getCount();
                                mode.setTitle(selectedCounts[2] + (selectedCounts[2] > 1 ? " items" : " item"));
                                mode.setSubtitle("Total selected: " + (selectedCounts[0] + selectedCounts[1] + selectedCounts[2]));
                            }
                            break;
                    }
                    break;

                case R.id.msmi4:
                    try {
                        Toast.makeText(MainActivity.this, "Selections cleared", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MainActivity.this.setListItemsBackground(false);
                    // Clear likewise touches only the current tab and sets its count to 0, which
                    // is why the title uses the singular form directly.
                    switch (tabLayout.getSelectedTabPosition()) {
                        case 0:
                            setDeviceSelection(false);
                            if (mode != null) {
                                selectedCounts[0] = 0;
                                mode.setTitle(selectedCounts[0] + " item");
                                mode.setSubtitle("Total selected: " + (selectedCounts[0] + selectedCounts[1] + selectedCounts[2]));
                            }
                            break;
                        case 1:
                            setSdCardSelection(false);
                            if (mode != null) {
                                selectedCounts[1] = 0;
                                mode.setTitle(selectedCounts[1] + " item");
                                mode.setSubtitle("Total selected: " + (selectedCounts[0] + selectedCounts[1] + selectedCounts[2]));
                            }
                            break;
                        case 2:
                            setSystemSelection(false);
                            if (mode != null) {
                                selectedCounts[2] = 0;
                                mode.setTitle(selectedCounts[2] + " item");
                                mode.setSubtitle("Total selected: " + (selectedCounts[0] + selectedCounts[1] + selectedCounts[2]));
                            }
                            break;
                    }
                    break;
                case R.id.msmi5:
                    // Close ends the mode, which runs onDestroyActionMode.
                    mode.finish();
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends: the close item, back, share, batch backup or onStop. It
            // saves the scroll position and then clears all selections.
            selectionMode = null;
            savedScrollPosition = listView.getFirstVisiblePosition();
            clearSelection();
        }
    }

    /**
     * Action mode callbacks that replace the tabs with a search field and filter packageMap as the
     * user types.
     */
    class SearchCallback implements ActionMode.Callback {
        InputMethodManager inputMethodManager;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The position is saved so the list can return to it after search ends and the list
            // reloads.
            savedScrollPosition = listView.getFirstVisiblePosition();
            mode.setTitle(null);
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.search_bar, null);
            mode.setCustomView(view);
            final EditText searchKey = view.findViewById(R.id.search_key);
            searchKey.requestFocus();
            // Kept in a field so that onDestroyActionMode can hide the keyboard again.
            inputMethodManager = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(searchKey, InputMethodManager.SHOW_IMPLICIT);
            }
            searchKey.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Case-insensitive substring match on the label part of the map keys (before
                    // the NUL). An empty query matches every entry, and results follow the sorted
                    // key order.
                    List<PackageInfo> foundPackages = new ArrayList<>(0);
                    for (Map.Entry<String, PackageInfo> packageInfoEntry : packageMap.entrySet()) {
                        String key = packageInfoEntry.getKey();
                        if (key.substring(0, key.lastIndexOf('\0')).toUpperCase().contains(s.toString().toUpperCase())) {
                            foundPackages.add(packageInfoEntry.getValue());
                        }
                    }
                    // A new SearchAdapter holding the query is attached on every change, replacing
                    // whatever adapter the list showed before.
                    listView.setAdapter(new SearchAdapter(getApplicationContext(), foundPackages, s.toString()));
                }
            });
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The search mode has no menu items to update, so returning false tells the framework
            // nothing changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // No menu items are inflated for search, so there are no clicks to handle.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The keyboard is hidden only if a view still has focus and the input manager was
            // obtained.
            View currentFocus = MainActivity.this.getCurrentFocus();
            if (currentFocus != null && inputMethodManager != null) {
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
            tabLayout.setVisibility(View.VISIBLE);
            // The adapter for the selected tab is put back first, and then the whole list is
            // reloaded from scratch.
            switch (tabLayout.getSelectedTabPosition()) {
                case 0:
                    listView.setAdapter(deviceAdapter);
                    break;
                case 1:
                    listView.setAdapter(sdCardAdapter);
                    break;
                case 2:
                    listView.setAdapter(systemAdapter);
                    break;
            }
            searchMode = null;
            reloadList();
        }
    }
}
