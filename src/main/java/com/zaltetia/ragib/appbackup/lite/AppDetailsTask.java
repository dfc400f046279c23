/*
 * Fills one app-list row in two passes. First, onPreExecute runs on the UI thread and shows
 * loading placeholders. Next, doInBackground loads the app icon, a storage icon, the supported OS
 * range and a backup-present icon into fields. Finally, onPostExecute copies those fields into the
 * views. Views and context are held through weak references, and each view is written only if it
 * is still reachable. The single Integer passed to execute is either a drawable resource id or a
 * storage type code, depending on storageMode, and the backup check builds its path from
 * AppUtils.backupDir.
 */
package com.zaltetia.ragib.appbackup.lite;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;

public class AppDetailsTask extends AsyncTask<Integer, Void, Void> {

    /**
     * Weak so that a queued or running task does not keep a row's views or the context from being
     * collected; every use re-reads get(), which may return null.
     */
    private WeakReference<ImageView> appIconRef, backupIconRef, storageIconRef;
    private WeakReference<TextView> supportedOsRef;
    private WeakReference<Context> contextRef;
    private String fileName, supportedOsText;
    private ApplicationInfo appInfo;
    private boolean storageMode;
    private Drawable appIconDrawable, backupIconDrawable, storageIconDrawable, placeholderDrawable;
    /**
     * Byte length of the installed APK; doInBackground compares it with the backup file's length,
     * which unboxes it, so it must not be null.
     */
    private Long fileSize;

    AppDetailsTask(Context context, ApplicationInfo appInfo, String fileName, Long fileSize,
                   TextView supportedOs, ImageView appIcon, ImageView storageIcon,
                   ImageView backupIcon, boolean storageMode) {
        contextRef = new WeakReference<>(context);
        this.appInfo = appInfo;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.supportedOsRef = new WeakReference<>(supportedOs);
        this.appIconRef = new WeakReference<>(appIcon);
        this.storageIconRef = new WeakReference<>(storageIcon);
        this.backupIconRef = new WeakReference<>(backupIcon);
        this.storageMode = storageMode;
        // Loaded here on the calling thread because onPreExecute needs it before any background
        // work has run.
        this.placeholderDrawable = context.getResources().getDrawable(R.drawable.place_holder);
    }

    @Override
    protected Void doInBackground(Integer... integers) {
        // Fields written here are read only in onPostExecute, which AsyncTask runs after this
        // method returns, so no view is touched off the UI thread.
        appIconDrawable = contextRef.get().getPackageManager().getApplicationIcon(appInfo);
        // Without storage mode the argument is a drawable resource id,
        // otherwise it is the storage type: 0 system, 1 device, 2 SD card
        storageIconDrawable = (!storageMode)? contextRef.get().getResources().getDrawable(integers[0])
                : contextRef.get().getResources().getDrawable(
                (integers[0]==0)?R.drawable.system:
                        (integers[0]==1)?R.drawable.device:
                                (integers[0]==2)?R.drawable.sd_card:
                                        R.drawable.place_holder);
        // For Nougat and above, the minimum SDK version is available in ApplicationInfo
        // For previous versions, retrieve minimum supported OS from APK
        String minOs;
        // Example: minSdkVersion 21 and targetSdkVersion 27 give "Supported OS: Lolipop(5.0) -
        // Oreo(8.1)".
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            minOs = AppUtils.formatSdkVersion(appInfo.minSdkVersion);

        else {
            try {
                // Any failure while reading the APK makes the range start with "[NOT AVAILABLE]"
                // instead of ending the task.
                minOs = AppUtils.formatSdkVersion(ApkInspector.getMinSdkVersion(new File(appInfo.publicSourceDir)));
            } catch(Exception e) {
                e.printStackTrace();
                minOs = "[NOT AVAILABLE]";
            }
        }
        supportedOsText = "Supported OS: " + minOs + " - " +
                AppUtils.formatSdkVersion(appInfo.targetSdkVersion);

        // This is the same path scheme AppUtils.backupApk writes, so a fileName of "Foo_V_1.0" is
        // looked up as backupDir/Foo_V_1.0.apk.
        File backupFile = new File(AppUtils.backupDir.getAbsolutePath() + File.separator +
                AppUtils.sanitizeFileName(fileName) + ".apk");

        // Ensure the files have same size as a pre-check to quickly detect if the backup could
        // possibly be invalid
        backupIconDrawable = (backupFile.exists() && backupFile.length()==fileSize) ?
                contextRef.get().getResources().getDrawable(R.drawable.backup_available) : null;

        return null;
    }

    @Override
    protected void onPreExecute() {
        // Set placeholder until data is loaded in background
        if (supportedOsRef.get() != null) {
            supportedOsRef.get().setText("Loading...");
        }
        if(backupIconRef.get()!=null) {
            // Cleared rather than given the placeholder, so a recycled row shows no stale backup
            // or storage icon while loading.
            backupIconRef.get().setImageDrawable(null);
        }
        if(appIconRef.get()!=null) {
            appIconRef.get().setImageDrawable(placeholderDrawable);
        }
        if(storageIconRef.get()!=null) {
            storageIconRef.get().setImageDrawable(null);
        }
    }
    @Override
    protected void onPostExecute(Void result) {
        if (appIconRef.get() != null)
            appIconRef.get().setImageDrawable(appIconDrawable);
        if (supportedOsRef.get() != null)
            supportedOsRef.get().setText(supportedOsText);
        // A null backupIconDrawable clears the icon when no backup of matching size exists.
        if (backupIconRef.get() != null)
            backupIconRef.get().setImageDrawable(backupIconDrawable);
        if(storageIconRef.get()!=null)
            storageIconRef.get().setImageDrawable(storageIconDrawable);
    }
}
