/*
 * Keeps one process-wide read-only handle on a SQLite database of lookup tables. The tables map
 * ids to family and type names and list digests exempt from detection. getInstance creates the
 * handle lazily and shares it, and close, isOpen and reopen let owners release and restore it. The
 * query methods assume the handle is open again after any close. SQL errors are swallowed and
 * turned into default results instead of being thrown.
 */
package av.scan;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;

public class CommonDatabase {

    /**
     * Lives for the whole process, so getInstance ignores its context argument after the first
     * call.
     */
    private static CommonDatabase inst = null;
    private Context context = null;
    private SQLiteDatabase db = null;
    private CommonDbHelper helper = null;

    private final String unknownLabel = "Unknown";

    private CommonDatabase(Context c) {
        context = c;
        if (helper == null) {
            helper = new CommonDbHelper(c);
        }
        // The helper's onCreate and onUpgrade are empty, so queries find tables only if the
        // database file already holds them.
        db = helper.getReadableDatabase();
    }

    public static CommonDatabase getInstance(Context c) {
        if (inst == null) {
            inst = new CommonDatabase(c);
        }
        return inst;
    }

    public void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }

        if (helper != null) {
            helper.close();
        }
    }

    public boolean isOpen() {
        if (db != null) {
            return db.isOpen();
        }

        return false;
    }

    public CommonDatabase reopen() {
        if (helper == null) {
            helper = new CommonDbHelper(context);
        }

        // Only a missing or closed handle is replaced. If opening fails, the exception is printed
        // and db keeps its previous value.
        if (db == null || !db.isOpen()) {
            try {
                db = helper.getReadableDatabase();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return this;
    }

    /*
     * select
     */
    public String queryValue(final String table, final String columnName, final String targetId) {
        // The label is returned when the id has no row or the query throws SQLException. For
        // example, an unknown kind id makes the built detection name start with Unknown.
        String name = unknownLabel;
        try {
            String query = "SELECT " + columnName + " FROM " + table + " WHERE _id = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(targetId)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (SQLException e) {

        }

        return name;
    }

    public boolean isExcepted(final String dhash) {
        boolean ret = false;
        try {
            int tmp = 0;
            // The hex digest is embedded as an SQL blob literal. No row, or a flag of 0, means the
            // digest is not exempt.
            String query = "SELECT flag FROM malexception WHERE dhash = X'" + dhash + "'";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    tmp = cursor.getInt(0);
                }
                cursor.close();
            }

            if (tmp != 0) {
                ret = true;
            }
        } catch (SQLException e) {
        }

        return ret;
    }

    public boolean hasKindEntry() {
        // Checking that the file exists first keeps reopen from having the helper create an empty
        // database file.
        File f = context.getDatabasePath("zix_common.db");
        if (f == null || !f.exists()) {
            return false;
        }

        reopen();

        boolean ret = false;
        String kind = null;
        try {
            // A non-empty kind in row 1 is taken as the sign that the lookup tables are populated.
            String query = "SELECT kind FROM malkind WHERE _id = '1'";
            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    kind = cursor.getString(0);
                }
                cursor.close();
            }

            if (kind != null && !kind.isEmpty()) {
                ret = true;
            }
        } catch (SQLException e) {
            return false;
        }

        return ret;
    }

    private static class CommonDbHelper extends SQLiteOpenHelper {


        private CommonDbHelper(Context context) {
            super(context, "zix_common.db", null, 1);
        }

        //Database will be configured right before it's created
        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);

            // disableWriteAheadLogging exists only from API 16, so the call is guarded by that
            // level.
            if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                db.disableWriteAheadLogging();
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
