/*
 * Binds search results to the same app_node rows as the main list, highlighting the typed query
 * inside each label, with no selection state. On each bind it finds the query in the label
 * ignoring case, rewrites the query field to the label's own casing, and wraps every exact match
 * in a red font tag rendered by Html.fromHtml. The storage type is worked out from the install
 * path and passed to AppDetailsTask in storage mode. That task loads the icons, the OS range and
 * the backup check off the UI thread.
 */
package com.zaltetia.ragib.appbackup.lite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchAdapter extends ArrayAdapter<PackageInfo> {

    private Context context;
    private String query;
    private PackageManager packageManager;

    SearchAdapter(Context context, List<PackageInfo> objects, String query) {
        super(context, R.layout.app_node, objects);
        this.context = context;
        // Every label bound by this adapter must contain this text ignoring case; otherwise
        // indexOf in getView returns -1 and substring throws.
        this.query = query;
        packageManager = context.getPackageManager();
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        SearchViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.app_node, parent, false);
            // Unlike the adapter for listing apps, this adapter does not implement multi selection
            view.setBackgroundResource(R.drawable.list_ripple);
            viewHolder = new SearchViewHolder();
            viewHolder.appName = view.findViewById(R.id.app_name);
            viewHolder.appSize = view.findViewById(R.id.app_size);
            viewHolder.versionName = view.findViewById(R.id.version_name);
            viewHolder.packageName = view.findViewById(R.id.package_name);
            viewHolder.supportedOs = view.findViewById(R.id.supported_os);
            viewHolder.installDate = view.findViewById(R.id.install_date);
            viewHolder.backupAvailability = view.findViewById(R.id.backup_availability);
            viewHolder.appIcon = view.findViewById(R.id.app_icon);
            viewHolder.storageIcon = view.findViewById(R.id.storage_icon);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            // The holder comes back from the tag, so only a newly inflated row pays for the
            // findViewById lookups.
            viewHolder = (SearchViewHolder)view.getTag();
        }
        PackageInfo info = getItem(position);
        ApplicationInfo appInfo = info.applicationInfo;
        String label = packageManager.getApplicationLabel(appInfo).toString();
        // Byte length of the installed APK, shown as text and passed to the task for the backup
        // size check.
        long size = new File(appInfo.publicSourceDir).length();
        // Example: query "cal" and label "My Calc" give startIndex 3, and query becomes "Cal", so
        // the exact-case replace below finds it; later rows start from that casing, which the
        // case-insensitive search ignores.
        final int startIndex = label.toUpperCase().indexOf(query.toUpperCase());
        query = label.substring(startIndex, startIndex + query.length());
        // Quoting makes characters such as '.' or '$' in the label match and replace literally,
        // not as regex syntax. Label and query are HTML-escaped so that '<' or '&' show as typed.
        String queryHtml = TextUtils.htmlEncode(query);
        // For the example this yields "My <font color='#FF4545'>Cal</font>c"; every occurrence
        // with that exact casing is wrapped.
        String labelHtml = TextUtils.htmlEncode(label).replaceAll(Pattern.quote(queryHtml),
                Matcher.quoteReplacement("<font color='#FF4545'>" + queryHtml + "</font>"));
        viewHolder.appName.setText(Html.fromHtml(labelHtml));
        viewHolder.appSize.setText(AppUtils.formatSize(size));
        viewHolder.versionName.setText("Version: " + info.versionName);
        viewHolder.packageName.setText("Package: " + info.packageName);
        viewHolder.installDate.setText("Install Date: " + new Date(info.lastUpdateTime));

        String sourceDir = appInfo.publicSourceDir;
        int storageType;
        // Storage type by install location: 0 system, 1 device (/data), 2 SD card (anything else)
        if (sourceDir.startsWith(File.separator + "system")) {
            storageType = 0;
        } else if (sourceDir.startsWith(File.separator + "data")) {
            storageType = 1;
        } else {
            storageType = 2;
        }
        // storageMode true makes the task turn 0, 1 or 2 into the system, device or SD card icon.
        AppDetailsTask appDetailsTask = new AppDetailsTask(context, appInfo, label +
                "_V_" + info.versionName, size, viewHolder.supportedOs,
                viewHolder.appIcon, viewHolder.storageIcon, viewHolder.backupAvailability, true);
        appDetailsTask.execute(storageType);
        return view;
    }


    private static class SearchViewHolder {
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
