package log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan log (zix_log.db): engine events, one record per scanned package, and the first
 * detection of each target. A record's flag is 1 while the malware is still present and 0 once
 * the package was removed.
 */
public class ScanLogger {

    private static ScanLogger instance = null;
    private final LogDbHelper helper;

    private ScanLogger(Context context) {
        helper = new LogDbHelper(context);
    }

    /**
     * Keeps the application context so that no Activity is held for the life of the process.
     */
    public static synchronized ScanLogger getInstance(Context context) {
        if (instance == null) {
            instance = new ScanLogger(context.getApplicationContext());
        }
        return instance;
    }

    public void logEvent(int code, String value) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("value", value);
        values.put("time", System.currentTimeMillis());
        helper.getWritableDatabase().insert("event", null, values);
    }

    /**
     * Replaces any earlier record of the same package; an empty or null app name keeps the stored
     * one (the engine does not know the names).
     */
    public void addRecord(String packageName, String appName, String diagnosis, int type, int flag) {
        // The inner SELECT still sees the old row's name. REPLACE then deletes that row and
        // inserts a new one with a new _id, which moves the package to the end of the _id order.
        // For a new package with '' as its name, app_name stays null.
        helper.getWritableDatabase().execSQL("INSERT OR REPLACE INTO record (package, app_name, diag, type, flag)"
                        + " VALUES (?, COALESCE(NULLIF(?, ''), (SELECT app_name FROM record WHERE package = ?)), ?, ?, ?)",
                new Object[]{packageName, appName, packageName, diagnosis, type, flag});
    }

    public List<LogRecord> getRecords() {
        return queryRecords(null, null);
    }

    /**
     * The records whose malware is still present.
     */
    public List<LogRecord> getAll() {
        return queryRecords("flag = ?", new String[]{"1"});
    }

    private List<LogRecord> queryRecords(String selection, String[] args) {
        List<LogRecord> list = new ArrayList<LogRecord>();
        Cursor cursor = helper.getReadableDatabase().query("record",
                new String[]{"package", "app_name", "diag", "type"}, selection, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                list.add(new LogRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * addDetection appends without checking for duplicates, so this counts every call made for the
     * target.
     */
    public int getDetectionCount(String target) {
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "detection",
                "target = ?", new String[]{target});
    }

    public void addDetection(String target, String diagnosis, int type) {
        ContentValues values = new ContentValues();
        values.put("target", target);
        values.put("diag", diagnosis);
        values.put("type", type);
        values.put("time", System.currentTimeMillis());
        helper.getWritableDatabase().insert("detection", null, values);
    }

    /**
     * A package without a record gets one with flag 0, so the name is there when a detection is
     * recorded.
     */
    public void updateAppName(String packageName, String appName) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Relies on package being UNIQUE; an existing record keeps its flag and diagnosis.
        db.execSQL("INSERT OR IGNORE INTO record (package, flag) VALUES (?, 0)", new Object[]{packageName});
        // Unlike addRecord, a null or empty name here overwrites the stored one.
        db.execSQL("UPDATE record SET app_name = ? WHERE package = ?", new Object[]{appName, packageName});
    }

    private static class LogDbHelper extends SQLiteOpenHelper {

        LogDbHelper(Context context) {
            // onUpgrade is empty, so raising the version alone leaves the existing tables
            // unchanged.
            super(context, "zix_log.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, code INTEGER, value TEXT, time INTEGER)");
            // Both INSERT OR REPLACE and INSERT OR IGNORE key on the UNIQUE package column.
            db.execSQL("CREATE TABLE record (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT UNIQUE, app_name TEXT, diag TEXT, type INTEGER, flag INTEGER)");
            db.execSQL("CREATE TABLE detection (_id INTEGER PRIMARY KEY AUTOINCREMENT, target TEXT, diag TEXT, type INTEGER, time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
