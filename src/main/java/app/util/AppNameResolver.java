/*
 * Looks up package details through PackageManager: an installed app's label, its PackageInfo with
 * requested permissions, an APK file's archive info, and whether an app carries the system flag.
 * getAppLabel builds on getPackageInfo, updateAppName hands that label to ScanLogger, and
 * uninstallPackage passes a package to the system uninstall screen.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import log.ScanLogger;

public class AppNameResolver {
    
    public static String getAppLabel(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return null;
        }
        
        // If the package is not installed, getPackageInfo returns null and the packageName
        // dereference throws; the catch turns that, like any other failure, into "unknown". Null
        // comes back only for a null context or an empty name.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = getPackageInfo(context, packageName);
            ApplicationInfo appInfo = pm.getApplicationInfo(
                packageInfo.packageName, 
                PackageManager.GET_META_DATA
            );
            return pm.getApplicationLabel(appInfo).toString();
        } catch (Exception e) {
            return "unknown";
        }
    }
    
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName) || context == null) {
            return null;
        }
        
        PackageManager pm = context.getPackageManager();
        
        try {
            // GET_PERMISSIONS fills in the requested permissions; a missing package raises
            // NameNotFoundException, which becomes null.
            PackageInfo packageInfo = pm.getPackageInfo(
                packageName, 
                PackageManager.GET_PERMISSIONS 
            );
            return packageInfo;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    
    public static PackageInfo getApkPackageInfo(Context context, String apkPath) {
        // The suffix test is case-sensitive, so "app.APK" returns null without touching the file
        // system.
        if (!apkPath.endsWith(".apk")) {
            return null;
        }
        
        PackageManager pm = context.getPackageManager();
        File apkFile = new File(apkPath);
        
        if (apkFile.exists()) {
            // Flags 0 asks for basic fields only; PackageManager returns null for an archive it
            // cannot parse, and that null is passed through.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(
                apkFile.getAbsolutePath(), 
                0
            );
            return packageInfo;
        }
        
        return null;
    }
    
    /**
     * Stores the package's label as the app name of its record in the scan log.
     */
    public static void updateAppName(Context context, String packageName) {
        ScanLogger.getInstance(context).updateAppName(packageName, getAppLabel(context, packageName));
    }
    
    public static boolean isSystemApp(ApplicationInfo appInfo) {
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
    
    public static void uninstallPackage(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName) || context == null) {
            return;
        }
        
        // ACTION_DELETE with a package: URI opens the system uninstall prompt for that package;
        // nothing is removed until the user confirms.
        Uri uri = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        context.startActivity(intent);
    }
}
