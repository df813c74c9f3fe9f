/*
 * Gathers small Android helpers: connectivity checks, an external-storage state code, reading and
 * writing the pattern config XML, copying an asset to a file, PendingIntent builders that add
 * FLAG_IMMUTABLE on API 31 and later, timestamp formatting, and resetting update state in
 * SettingsStore. The XML pair shares one entry form: readXmlStrings turns an item tag into
 * "name/text", and writeConfigXml turns such name/text entries back into item tags in
 * zix_config.xml, beside a version and a hash of mobptn.db.
 */
package app.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import config.SettingsStore;
import hash.FileDigests;

public class IntentUtils {

    public static boolean isMobileNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        try {
            // getNetworkInfo returns null when the device lacks that network type; the resulting
            // NullPointerException is caught and reported as not connected.
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return mobileInfo.isAvailable() && mobileInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        try {
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifiInfo.isAvailable() && wifiInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAnyNetworkConnected(Context context) {
        try {
            // Availability is not tested here and a null manager has no special case. Wi-Fi is
            // evaluated first, so a null mobile NetworkInfo does no harm while Wi-Fi is connected,
            // but a null Wi-Fi NetworkInfo throws and the catch returns false.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo.isConnected() || mobileInfo.isConnected()) { 
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static int getStorageState() {
        // Maps the state to a code: 1 for an empty string, 2 for read-only, 3 for mounted
        // read-write, and 0 for every other state such as removed or unmounted.
        String state = Environment.getExternalStorageState();
        if (TextUtils.isEmpty(state)) {
            return 1;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return 2;
        } else if (Environment.MEDIA_MOUNTED.equals(state)) {
            return 3;
        } else {
            return 0;
        }
    }

    public static ArrayList<String> readXmlStrings(File filePath) {
        ArrayList<String> patternList = new ArrayList<>();
        // A missing file or malformed XML is swallowed, returning whatever was collected up to the
        // failure, possibly an empty list.
        try (FileInputStream in = new FileInputStream(filePath)) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(in, "utf-8");
            // Only start tags matter; the inner parser.next() moves to the element's text before
            // the loop's own next() advances past it. A string tag with any attribute adds its
            // text, and an item tag adds its first attribute value joined to its text, so <item
            // name="common">abc</item> becomes "common/abc".
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().startsWith("string")) {
                        if (parser.getAttributeCount() > 0) {
                            parser.next();
                            patternList.add(parser.getText());
                        }
                    } else if (parser.getName().startsWith("item") && parser.getAttributeCount() > 0) {
                        String key = parser.getAttributeValue(0);
                        parser.next();
                        patternList.add(key + "/" + parser.getText());
                    }
                }
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e2) {
        }
        return patternList;
    }

    public static void copyAssetToFile(Context context, String assetFileName, File toFile) throws IOException {
        // A null context or AssetManager returns without creating the target file; an asset that
        // cannot be opened throws IOException to the caller.
        if (context == null) {
            return;
        }
        AssetManager am = context.getAssets();
        if (am == null) {
            return;
        }
        try (InputStream in = am.open(assetFileName);
             FileOutputStream out = new FileOutputStream(toFile)) {
            byte[] bytes = new byte[4096];
            while (true) {
                int len = in.read(bytes);
                // Copying ends at the first read of zero or fewer bytes, after a flush;
                // try-with-resources then closes both streams.
                if (len <= 0) {
                    out.flush();
                    return;
                }
                out.write(bytes, 0, len);
            }
        }
    }

    public static String getExternalStoragePath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return path;
    }

    public static PendingIntent createActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        int sdk = Build.VERSION.SDK_INT;
        Context appContext = context.getApplicationContext();
        // From API 31 onward, FLAG_IMMUTABLE is always ORed in, so callers cannot clear it.
        // Below 31, the caller's flags pass through unchanged.
        if (sdk >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(appContext, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getActivity(appContext, requestCode, intent, flags);
    }

    public static PendingIntent createBroadcastPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        // Same version rule as createActivityPendingIntent; all four builders create the
        // PendingIntent from the application context.
        int sdk = Build.VERSION.SDK_INT;
        Context appContext = context.getApplicationContext();
        if (sdk >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(appContext, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getBroadcast(appContext, requestCode, intent, flags);
    }

    public static PendingIntent createForegroundServicePendingIntent(Context context, int requestCode, Intent intent, int flags) {
        int sdk = Build.VERSION.SDK_INT;
        Context appContext = context.getApplicationContext();
        if (sdk >= Build.VERSION_CODES.S) {
            return PendingIntent.getForegroundService(appContext, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getForegroundService(appContext, requestCode, intent, flags);
    }

    public static PendingIntent createServicePendingIntent(Context context, int requestCode, Intent intent, int flags) {
        int sdk = Build.VERSION.SDK_INT;
        Context appContext = context.getApplicationContext();
        if (sdk >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(appContext, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getService(appContext, requestCode, intent, flags);
    }

    public static String formatTimestamp(String timestamp, boolean appendMarker) {
        // The timestamp is epoch milliseconds as a decimal string, and a non-numeric value throws
        // NumberFormatException. hh is a 12-hour field, so without the marker 13:05 and 01:05
        // print alike; with it, AM or PM follows. The default locale and time zone apply.
        String pattern = appendMarker ? "yyyy-MM-dd hh:mm:ss a" : "yyyy-MM-dd hh:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(new Date(Long.parseLong(timestamp)));
    }

    public static void resetUpdateState(Context context) {
        SettingsStore.clearUpdateInfo(context);
        SettingsStore.setUpdateStatus(context, -1);
        SettingsStore.setLastUpdateTime(context, 0L);
    }

    public static boolean writeConfigXml(Context context, ArrayList<String> patternList) {
        if (patternList == null) {
            return false;
        }
        // The whole document is built in a StringWriter first, so any failure before the file
        // step, such as an empty list at get(0) or a missing mobptn.db, returns false and leaves
        // the existing config file untouched.
        XmlSerializer s = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        try {
            s.setOutput(sw);
            s.startDocument("utf-8", null);
            s.startTag("", "resources");
            s.startTag("", "string");
            s.attribute("", "name", "ver");
            // The first entry is the version; the item loop below visits it again like any other
            // entry.
            s.text(patternList.get(0));
            s.endTag("", "string");
            File dbFile = context.getDatabasePath("mobptn.db");
            if (!dbFile.exists()) {
                s.flush();
                return false;
            }
            s.startTag("", "string");
            s.attribute("", "name", "hash");
            // The hash covers the current mobptn.db, which is why the database must exist before
            // the config can be written.
            s.text(FileDigests.sha256(dbFile));
            s.endTag("", "string");
            s.startTag("", "array");
            s.attribute("", "name", "patternList");
            Iterator<String> it = patternList.iterator();
            while (it.hasNext()) {
                String line = it.next();
                // Only entries starting with splitmaldb or common become items, split on "/":
                // "common/abc" gives <item name="common">abc</item>. An entry with no slash makes
                // fileAndHash[1] throw, and the catch returns false.
                if (line.startsWith("splitmaldb") || line.startsWith("common")) {
                    String[] fileAndHash = line.split("\\/");
                    s.startTag("", "item");
                    s.attribute("", "name", fileAndHash[0]);
                    s.text(fileAndHash[1]);
                    s.endTag("", "item");
                }
            }
            s.endTag("", "array");
            s.endTag("", "resources");
            s.endDocument();
            s.flush();
            File configFile = context.getFileStreamPath(BackupFileHelper.addZixPrefix("config.xml"));
            // The old file is deleted just before the new one is written, so a write failure at
            // this point leaves no config file and returns false.
            BackupFileHelper.deleteFileIfExists(configFile);
            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                BufferedWriter bf = new BufferedWriter(new OutputStreamWriter(fos));
                bf.write(sw.toString());
                bf.flush();
                bf.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getFilePath(Context context, String filename) {
        // Builds the absolute path under the app's files directory without checking that the file
        // exists.
        return (new File(context.getFilesDir(), filename)).getAbsolutePath();
    }
}
