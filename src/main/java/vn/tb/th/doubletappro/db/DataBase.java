/*
 * Stores a list of apps in one SQLite table through SQLiteOpenHelper, with an auto-incremented id,
 * a label and a package name per row. insert and deleteItem write rows, isItemExisted searches by
 * package name, and getLockedApp returns every row sorted by label. Each method opens its own
 * database handle and closes it before returning, so no connection is held between calls.
 */
package vn.tb.th.doubletappro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DataBase extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "DOUBLE_DATABASE";
    private static final String TABLE_NAME_OWNER = "TABLE_NAME_OWNER";
    private static final String TAG = "LOCK_DB";
    public static final String APP_ID        = "id";
    public static final String APP_LABEL     = "APP_LABEL";
    public static final String APP_PACKAGE   = "APP_PACKAGE";
    private static final String CREATE_TABLE_OWNER  =
            "CREATE TABLE " + TABLE_NAME_OWNER + "( "
                    + APP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + APP_LABEL + " TEXT, "
                    + APP_PACKAGE + " TEXT)";

    public DataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_OWNER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with all its rows and recreates it empty; no data is
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_OWNER);
        onCreate(db);
    }

    /**
     * Only the label and package are written. The result is false only when an exception is
     * thrown.
     */
    public boolean insert(AppItem item) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(APP_LABEL, item.getAppLabel());
            contentValues.put(APP_PACKAGE, item.getPackageName());
            db.insert(TABLE_NAME_OWNER, null, contentValues);
            if (db != null) {
                db.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void deleteItem(AppItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on id alone, so the item must carry the id read from the table, for example from
        // getLockedApp.
        db.delete(TABLE_NAME_OWNER, APP_ID + " = ?", new String[]{String.valueOf(item.getId())});
        db.close();
    }

    public boolean isItemExisted(String packageName) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Reads every row and compares package names in Java rather than in SQL. On an empty
        // table, moveToFirst leaves the cursor after the last row, so the loop is skipped and the
        // result is false; a null packageName throws once a row is reached.
        Cursor res = db.rawQuery( "select * from " + TABLE_NAME_OWNER, null );
        res.moveToFirst();
        while(!res.isAfterLast()){

            AppItem appItem = new AppItem(res.getInt(res.getColumnIndex(APP_ID)),
                    res.getString(res.getColumnIndex(APP_LABEL)),
                    res.getString(res.getColumnIndex(APP_PACKAGE)));
            if (packageName.equals(appItem.getPackageName())) {
                res.close();
                if (db != null) {
                    db.close();
                }
                return true;
            }
            res.moveToNext();
        }
        res.close();
        if (db != null) {
            db.close();
        }
        return false;
    }

    public ArrayList<AppItem> getLockedApp() {
        ArrayList<AppItem> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery( "select * from " + TABLE_NAME_OWNER, null );
        res.moveToFirst();

        while(!res.isAfterLast()){
            AppItem appItem = new AppItem(res.getInt(res.getColumnIndex(APP_ID)),
                    res.getString(res.getColumnIndex(APP_LABEL)),
                    res.getString(res.getColumnIndex(APP_PACKAGE)));
            list.add(appItem);
            res.moveToNext();
        }
        res.close();
        if (db != null) {
            db.close();
        }
        // The order comes from the comparator below, not from SQL or the ids.
        Collections.sort(list, new ContactItemComparator());
        return list;
    }

    public static class ContactItemComparator implements Comparator<AppItem> {

        @Override
        public int compare(AppItem item1, AppItem item2)
        {
            // Plain String.compareTo is case-sensitive: "Zalo" sorts before "camera" because
            // uppercase letters have lower char codes. A null label throws NullPointerException.
            return item1.getAppLabel().compareTo(item2.getAppLabel());
        }
    }
}
