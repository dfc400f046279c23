package com.zaltetia.ragib.appbackup.lite;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Snapshot of the installed packages, taken once at construction, keyed by label, NUL and package
 * name (so apps that share a label keep their own entries) and split into system, device and SD
 * card lists.
 */
public class InstalledPackages {

    private SortedMap<String, PackageInfo> packagesByLabel;
    private List<PackageInfo> systemPackages;
    private List<PackageInfo> devicePackages;
    private List<PackageInfo> sdCardPackages;

    InstalledPackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> installedPackages =
                packageManager.getInstalledPackages(0);
        // Sorted by label, ignoring case
        packagesByLabel = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Keys that differ only in case are ordered by case, so each keeps its own entry.
                int byLetters = lhs.toUpperCase().compareTo(rhs.toUpperCase());
                return byLetters != 0 ? byLetters : lhs.compareTo(rhs);
            }
        });
        systemPackages = new ArrayList<>(0);
        devicePackages = new ArrayList<>(0);
        sdCardPackages = new ArrayList<>(0);
        for(int i=0,size = installedPackages.size();i<size;++i) {
            packagesByLabel.put(packageManager.getApplicationLabel(
                    installedPackages.get(i).applicationInfo).toString() + '\0'
                    + installedPackages.get(i).packageName, installedPackages.get(i));
        }

        // Classify by install location: /mnt as SD card, /data as device, anything else as system
        for(Map.Entry<String, PackageInfo> entry : packagesByLabel.entrySet()) {
            // Iterating the sorted map keeps each list in label order.
            String sourceDir = entry.getValue().applicationInfo.publicSourceDir;
            if (sourceDir.startsWith(File.separator + "mnt")) {
                sdCardPackages.add(entry.getValue());
            } else if (sourceDir.startsWith(File.separator + "data")) {
                devicePackages.add(entry.getValue());
            } else {
                systemPackages.add(entry.getValue());
            }
        }

    }

    public SortedMap<String, PackageInfo> getPackagesByLabel() {
        return packagesByLabel;
    }

    public List<PackageInfo> getSystemPackages() {
        return systemPackages;
    }

    public List<PackageInfo> getDevicePackages() {
        return devicePackages;
    }

    public List<PackageInfo> getSdCardPackages() {
        return sdCardPackages;
    }
}
