/*
 * Looks up hex digests in a process-wide SQLite pattern table and turns a hit into a detection
 * name. findDiagnosis and findDetection query malpattern by digest and discard the hit if the
 * shared CommonDatabase marks the digest as exempt. buildDetectionName then expands the
 * kind/name/variant value through that database's lookup tables. Both databases are opened
 * together by the constructor and reopen, and closed together by closeAll. isReady needs a fixed
 * pattern row here and a kind row there. Maintenance methods merge in another database's patterns
 * and add or drop the digest index.
 */
package av.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Pattern database (mobptn.db)
 */
public class PatternDatabase {

    /**
     * resetInstance clears this so the next getInstance builds a fresh instance, but it does not
     * close the old instance's handles.
     */
    private static PatternDatabase inst = null;
    private Context context = null;
    private PatternDbHelper helper = null;
    private SQLiteDatabase db = null;
    private CommonDatabase common = null;

    private PatternDatabase(Context c) {
        context = c;
        if (helper == null) {
            helper = new PatternDbHelper(c);
        }

        // Obtained before this database is opened. Every lookup depends on it for exemptions and
        // name expansion.
        common = CommonDatabase.getInstance(c);
        db = helper.getReadableDatabase();
    }

    public static void resetInstance() {
        if (inst != null) {
            inst = null;
        }
    }

    public static PatternDatabase getInstance(Context c) {
        if (inst == null) {
            inst = new PatternDatabase(c);
        }

        return inst;
    }

    /**
     * Builds the detection name from a "kind/name/variant" diag value.
     */
    private String buildDetectionName(String diag) {
        if (diag == null) {
            return null;
        }

        // Expects three slash-separated parts. For example, 2/15/A becomes the kind for id 2, then
        // /Android., then the name for id 15, then .A. Ids with no row contribute Unknown.
        String[] temps = diag.split("/");
        String name = null;
        String kind = common.queryValue("malkind", "kind", temps[0]);
        String tmp = common.queryValue("malname", "name", temps[1]);
        name = kind + "/" + "Android." + tmp + "." + temps[2];

        return name;
    }

    private boolean hasMobPattern() {
        File f = context.getDatabasePath("mobptn.db");
        // Ready only when the file exists and a row for one fixed digest is present. A query
        // failure also counts as not ready.
        if (f == null || !f.exists()) {
            return false;
        }

        String diag = null;
        try {
            String query = "SELECT diag FROM malpattern WHERE dhash = X'6a6f8db8d070a9ff890d7925adbd59b4a9626dac'";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    diag = cursor.getString(0);
                }
                cursor.close();
            }


        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (diag == null) {
            return false;
        }

        return true;
    }

    public boolean importPatterns(String path) {

        try {
            // The attached path is bound as a parameter. REPLACE overwrites existing rows that
            // conflict with a uniqueness constraint instead of failing the whole import.
            String query = "ATTACH DATABASE ? AS 'dbSub'";
            db.execSQL(query, new Object[]{path});
            query = "REPLACE INTO malpattern"
                    + "(_id, dhash, diag)"
                    + " SELECT _id, dhash, diag"
                    + " FROM " + "dbsub." + "malpattern";
            db.execSQL(query);
            db.execSQL("DETACH " + "dbSub");
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public boolean verifyDatabase() {

        if (!isOpen()) {
            reopen();
        }

        try {
            // Passes only when malpattern exists and holds at least 1000 rows. On every failing
            // path the handle is closed, so lookups need reopen afterwards.
            Cursor cursorTable = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='malpattern'", null);
            if (1 == cursorTable.getCount()) {
                Cursor cursorData = db.rawQuery("SELECT * FROM malpattern", null);
                int tmp = cursorData.getCount();

                int thresHold = 1000;
                if (thresHold <= tmp) {
                    cursorTable.close();
                    cursorData.close();
                    return true;
                }

                cursorData.close();
            }
            cursorTable.close();
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    public boolean isReady() {
        // The pattern check runs first. The common database check reopens that database as a side
        // effect.
        if (!hasMobPattern()) {
            return false;
        }

        if (!this.common.hasKindEntry()) {
            return false;
        }

        return true;
    }

    public void closeAll() {
        // The helper is nulled so reopen builds a new one. The common instance is closed but kept,
        // and reopen restores it. Errors during closing are ignored.
        try {
            if (db != null && db.isOpen()) {
                db.close();
            }

            if (helper != null) {
                helper.close();
                helper = null;
            }

            if (common != null) {
                common.close();
            }

        } catch (Exception e) {

        }
    }

    public void closeCommon() {
        if (common != null) {
            common.close();
        }
    }

    public boolean createHashIndex() {
        try {
            // The statement has no IF NOT EXISTS, so it returns false when the index already
            // exists. Call dropHashIndex first to rebuild it.
            String query = "CREATE INDEX dhashINDEX ON malpattern(dhash ASC)";
            db.execSQL(query);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public boolean dropHashIndex() {
        try {
            String query = "DROP INDEX IF EXISTS dhashINDEX";
            db.execSQL(query);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public boolean isOpen() {
        if (db != null) {
            return db.isOpen();
        }
        return false;
    }

    public PatternDatabase reopen() {
        if (helper == null) {
            helper = new PatternDbHelper(context);
        }

        // Open failures are ignored, leaving db null or closed. The common database is reopened
        // either way.
        if ((db == null) || (!db.isOpen())) {
            try {
                db = helper.getReadableDatabase();
            } catch (Exception e) {
            }
        }

        if (common != null) {
            common.reopen();
        }

        return this;
    }

    public String findDiagnosis(String hash) {
        String diag = null;
        try {
            // hash must be a hex string, because it is compared as a blob literal. A hit still
            // passes through the exemption check below.
            String query = "SELECT diag FROM malpattern WHERE dhash = X'" + hash + "'";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    diag = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (SQLException e) {
        }

        //check malException
        if (diag != null) {
            // Reopens the common database before the exemption check, a step findDetection does
            // not take.
            if (!common.isOpen()) {
                common.reopen();
            }

            if (common.isExcepted(hash)) {
                diag = null;
            }
        }

        return buildDetectionName(diag);
    }

    public String findDetection(String hash) {
        String diag = null;

        try {
            // _id is selected as column 0, so diag is read at index 1.
            String query = "SELECT _id, diag" + " FROM malpattern WHERE dhash = X'" + hash + "'";
            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    diag = cursor.getString(1);
                }
                cursor.close();
            }

        } catch (SQLException se) {
            se.printStackTrace();
        }

        if (diag != null) {
            //for malException
            if (common.isExcepted(hash)) {
                diag = null;
            }
        }

        return buildDetectionName(diag);
    }

    private static class PatternDbHelper extends SQLiteOpenHelper {

        private Context context = null;

        @SuppressLint("SdCardPath")
        PatternDbHelper(Context context) {
            // Version 5 with empty onCreate and onUpgrade, so opening never builds or migrates
            // tables and they must already be in the file.
            super(context, "mobptn.db", null, 5);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
