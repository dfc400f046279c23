/*
 * Static helpers shared by the list adapters and AppDetailsTask. They turn API levels and byte
 * counts into display text, map names to names safe for file systems, delete directory contents,
 * and copy an installed APK into backupDir. backupDir is the one piece of shared state, and both
 * backupApk and the backup lookup in AppDetailsTask build paths from it, so it must be assigned
 * before either runs. Backup file names are sanitizeFileName output plus ".apk", so the writer and
 * the reader find the same file only when given the same unsanitized name.
 */
package com.zaltetia.ragib.appbackup.lite;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public abstract class AppUtils {

    public static File backupDir;

    // Number of underscores that replace a character not allowed in file names, 10 if allowed
    private static int underscoreCount(final char ch) {
        // 10 is the sentinel sanitizeFileName checks for, meaning the character is kept unchanged.
        switch (ch) {
            case '<' : return 6;
            case '>' : return 7;
            case ':' : return 4;
            case '"' : return 3;
            case '/' : return 1;
            case '\\' : return 8;
            case '|' : return 9;
            case '*' : return 2;
            case '?' : return 5;
            default: return 10;
        }
    }

    public static String formatSdkVersion(int sdkVersion) {
        // Any level not listed, including levels above O_MR1 and invalid values, falls through to
        // "Pie(9.0)"; BASE and BASE_1_1 share one label.
        switch(sdkVersion) {
            case Build.VERSION_CODES.BASE:
            case Build.VERSION_CODES.BASE_1_1: return "[Primitive]";
            case Build.VERSION_CODES.CUPCAKE: return "Cupcake(1.5)";
            case Build.VERSION_CODES.DONUT: return "Donut(1.6)";
            case Build.VERSION_CODES.ECLAIR: return "Eclair(2.0)";
            case Build.VERSION_CODES.ECLAIR_0_1: return "Eclair(2.0.1)";
            case Build.VERSION_CODES.ECLAIR_MR1: return "Eclair(2.1)";
            case Build.VERSION_CODES.FROYO: return "Froyo(2.2)";
            case Build.VERSION_CODES.GINGERBREAD: return "GingerBread(2.3)";
            case Build.VERSION_CODES.GINGERBREAD_MR1: return "GingerBread(2.3.3)";
            case Build.VERSION_CODES.HONEYCOMB: return "Honeycomb(3.0)";
            case Build.VERSION_CODES.HONEYCOMB_MR1: return "Honeycomb(3.1)";
            case Build.VERSION_CODES.HONEYCOMB_MR2: return "Honeycomb(3.2)";
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH: return "IceCreamSandwich(4.0)";
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1: return "IceCreamSandwich(4.0.3)";
            case Build.VERSION_CODES.JELLY_BEAN: return "Jelly Bean(4.1)";
            case Build.VERSION_CODES.JELLY_BEAN_MR1: return "Jelly Bean(4.2)";
            case Build.VERSION_CODES.JELLY_BEAN_MR2: return "Jelly Bean(4.3)";
            case Build.VERSION_CODES.KITKAT: return "Kitkat(4.4)";
            case Build.VERSION_CODES.KITKAT_WATCH: return "Kitkat(4.4)";
            case Build.VERSION_CODES.LOLLIPOP: return "Lolipop(5.0)";
            case Build.VERSION_CODES.LOLLIPOP_MR1: return "Lolipop(5.1)";
            case Build.VERSION_CODES.M: return "Marshmallow(6.0)";
            case Build.VERSION_CODES.N: return "Nouget(7.0)";
            case Build.VERSION_CODES.N_MR1: return "Nougat(7.1.1)";
            case Build.VERSION_CODES.O: return "Oreo(8.0)";
            case Build.VERSION_CODES.O_MR1: return "Oreo(8.1)";
            default: return "Pie(9.0)";
        }
    }
    /**
     * Divides by 1024 while the value is at least 1024. unit numbers the unit, from 1 for bytes to
     * 4 for GB. For 5,000,000 this gives 4.768... with unit = 3, shown as "4.76 MB". From 1024^4
     * bytes on, the result is "[Too large]".
     */
    public static String formatSize(long size) {
        // Starts at 1 so that zero divisions means the value is in bytes.
        int unit = 1;
        double sizeNum = size;
        while(sizeNum/1024>=1) {
            sizeNum /= 1024;
            ++unit;
        }
        // After the loop the value is 0 or between 1 and 1024, so Double.toString gives plain
        // decimal text with a '.', such as "0.0" or "4.76837158203125".
        String sizeStr = Double.toString(sizeNum);
        if(sizeStr.contains(".")) {
            // decimals counts the characters after the '.', and the cut keeps two, truncating
            // rather than rounding: "4.76837158203125" has 14 decimals, so the last 12 are
            // removed.
            int decimals=0,j=sizeStr.length()-1;
            while(j>=0) {
                if(sizeStr.charAt(j)=='.') {
                    break;
                }
                ++decimals;
                --j;
            }
            if(decimals>2) sizeStr = sizeStr.substring(0, sizeStr.length() - (decimals-2));
        }
        switch(unit) {
            case 1:
                // Bytes
                return sizeStr + ((sizeNum==1)?" Byte":" Bytes");
            case 2:
                // Kilo
                return sizeStr + " KB";
            case 3:
                // Mega
                return sizeStr + " MB";
            case 4:
                // Giga
                return sizeStr + " GB";
            default:
                // Too large to expect any Android mobile storage would have
                return "[Too large]";
        }
    }

    public static String sanitizeFileName(String from) {
        StringBuilder to = new StringBuilder();
        // Example: "A/B?" becomes "A_B_____", with one underscore for '/' and five for '?'.
        for(int i=0,len=from.length();i<len;++i) {
            int underscores = underscoreCount(from.charAt(i));
            if(underscores!=10) {
                for(int j=0;j<underscores;++j) {
                    to.append('_');
                }
            } else {
                to.append(from.charAt(i));
            }
        }
        return String.valueOf(to);
    }

    public static void deleteRecursively(File parent) {
        // listFiles returns null for a non-directory or on an I/O error, so nothing is deleted
        // then; the parent itself is never deleted, only its contents.
        File[] children = parent.listFiles();
        if(children!=null)
            for(File child : children) {
                // Subdirectories are emptied before their own delete, since deleting a non-empty
                // directory fails; delete's result is ignored, so any failure passes without
                // notice.
                if(!child.isFile()) {
                    deleteRecursively(child);
                }
                //noinspection ResultOfMethodCallIgnored
                child.delete();
            }
    }

    /**
     * Copies the APK byte for byte into backupDir under the sanitized name plus ".apk", replacing
     * any existing file. Returns false on any exception, after closing the files it opened.
     */
    public static boolean backupApk(ApplicationInfo appInfo, String fileName) {
        FileInputStream apkFileIs = null;
        FileOutputStream apkFileOs = null;
        try {
            apkFileIs = new FileInputStream(appInfo.publicSourceDir);
            BufferedInputStream apkFileBis = new BufferedInputStream(apkFileIs);
            apkFileOs = new FileOutputStream(backupDir.getAbsolutePath() +
                    File.separator + AppUtils.sanitizeFileName(fileName)
                    + ".apk");
            BufferedOutputStream apkFileBos = new BufferedOutputStream(apkFileOs);

            // Copies in 8192-byte chunks; a read may return fewer bytes than the buffer holds, so
            // only n bytes are written each time.
            byte[] data = new byte[8192];
            int n;
            while((n=apkFileBis.read(data))!=-1) {
                apkFileBos.write(data, 0, n);
            }
            // The buffered output is closed first so its remaining bytes reach the file; closing
            // the already closed file streams again has no effect.
            apkFileBos.close();
            apkFileBis.close();
            apkFileOs.close();
            apkFileIs.close();
            return true;
        }catch(Exception e) {
            e.printStackTrace();
            try {
                if(apkFileIs!=null) apkFileIs.close();
                if(apkFileOs!=null) apkFileOs.close();
            } catch(Exception f) {
                f.printStackTrace();
            }
            return false;
        }
    }

}
