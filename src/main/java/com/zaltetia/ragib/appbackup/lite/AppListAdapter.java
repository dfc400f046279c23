/*
 * Binds installed packages to app_node rows for the main list, reusing recycled rows through a
 * view holder kept in each row's tag. Cheap text fields are filled directly in getView. The icons,
 * supported OS range and backup check are handed to a new AppDetailsTask on every bind. Selection
 * lives in the public checkedItems array, which callers update and getView reads to pick each
 * row's background.
 */
package com.zaltetia.ragib.appbackup.lite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Date;
import java.util.List;

public class AppListAdapter extends ArrayAdapter<PackageInfo> {

    private Context context;
    private PackageManager packageManager;
    /**
     * Passed to AppDetailsTask with storageMode false, so the task reads it as a drawable resource
     * id for the storage icon, not as a 0/1/2 code.
     */
    private Integer storageType;
    public SparseBooleanArray checkedItems;

    AppListAdapter(Context context, List<PackageInfo> objects, int storageType) {
        super(context, R.layout.app_node, objects);
        this.context = context;
        packageManager = context.getPackageManager();
        this.storageType = storageType;
        checkedItems = new SparseBooleanArray(0);
        // One false entry per position, with keys 0..n-1 put in ascending order, so the index used
        // by valueAt in getView equals the list position.
        for (int i=0, size=objects.size();i<size;++i) {
            checkedItems.put(i,false);
        }
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        AppViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.app_node, parent, false);
            viewHolder = new AppViewHolder();
            viewHolder.appName = view.findViewById(R.id.app_name);
            viewHolder.appSize = view.findViewById(R.id.app_size);
            viewHolder.versionName = view.findViewById(R.id.version_name);
            viewHolder.packageName = view.findViewById(R.id.package_name);
            viewHolder.supportedOs = view.findViewById(R.id.supported_os);
            viewHolder.installDate = view.findViewById(R.id.install_date);
            viewHolder.backupAvailability = view.findViewById(R.id.backup_availability);
            viewHolder.appIcon = view.findViewById(R.id.app_icon);
            viewHolder.storageIcon = view.findViewById(R.id.storage_icon);
            // Storing the holder in the tag lets a recycled row skip all the findViewById lookups.
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (AppViewHolder)view.getTag();
        }
        PackageInfo info = getItem(position);
        ApplicationInfo appInfo = info.applicationInfo;
        String label = packageManager.getApplicationLabel(appInfo).toString();
        // Length of the installed APK in bytes; it is shown here and also passed to the task so it
        // can compare it with the backup file's length.
        long size = new File(appInfo.publicSourceDir).length();
        String sizeStr = AppUtils.formatSize(size);

        viewHolder.appName.setText(label);
        viewHolder.appSize.setText(sizeStr);
        viewHolder.versionName.setText("Version: " + info.versionName);
        viewHolder.packageName.setText("Package: " + info.packageName);
        // The task receives label + "_V_" + versionName, e.g. "Maps_V_10.2", which it sanitizes to
        // find the backup file.
        viewHolder.installDate.setText("Install Date: " + new Date(info.lastUpdateTime));

        // Retrieve icons and other details which require more time
        // Do it in the background and update the views when complete instead
        new AppDetailsTask(context, appInfo, label + "_V_" + info.versionName, size,
                viewHolder.supportedOs, viewHolder.appIcon, viewHolder.storageIcon,
                viewHolder.backupAvailability, false).execute(storageType);
        // Both branches set the background because a recycled row may still carry the previous
        // row's highlight.
        if(checkedItems.valueAt(position)) {
            view.setBackgroundColor(Color.parseColor("#D3D3D3"));
        }
        else {
            view.setBackgroundResource(R.drawable.list_ripple);
        }
        return view;
    }

    private static class AppViewHolder {
        TextView appName;
        TextView appSize;
        TextView versionName;
        TextView packageName;
        TextView supportedOs;
        TextView installDate;
        ImageView backupAvailability;
        ImageView appIcon;
        ImageView storageIcon;
    }
}
