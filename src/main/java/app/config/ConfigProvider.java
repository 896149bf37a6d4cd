/*
 * Content provider keeping settings in one SQLite table, config, keyed by group and name. query
 * picks a statement by the URI's last segment, insert writes or replaces a row, and delete removes
 * one option. insert and delete ignore the URI, and update changes nothing.
 */
package app.config;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The settings store at authority package name plus ".config": options as (group, name, value)
 * rows in SQLite, for the queries ProviderConfigStore makes. The URI's last segment names the
 * query, and the selection args carry group and name.
 */
public final class ConfigProvider extends ContentProvider {
    public SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The database file and table are created on the first getReadableDatabase or
        // getWritableDatabase call, not here; the schema is version 1 with an empty onUpgrade.
        helper = new SQLiteOpenHelper(getContext(), "config.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE config (groupName TEXT NOT NULL, name TEXT NOT NULL, value TEXT, PRIMARY KEY (groupName, name))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        // "get" needs args {group, name}, "values" needs {group}, and "groups" takes none.
        // Projection, selection and sort order are unused, and an unknown segment returns null.
        switch (uri.getLastPathSegment()) {
            case "get":
                return db.rawQuery("SELECT value FROM config WHERE groupName = ? AND name = ?", args);
            case "groups":
                return db.rawQuery("SELECT DISTINCT groupName FROM config", null);
            case "values":
                return db.rawQuery("SELECT name, value FROM config WHERE groupName = ?", args);
            default:
                return null;
        }
    }

    /** "set": stores the row {groupName, name, value}, replacing the option's old value. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // values must use the column names groupName, name and value. Because of the primary key,
        // a second insert for the same group and name replaces the first, leaving one row with the
        // newer value.
        helper.getWritableDatabase().insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return uri;
    }

    /** "delete": removes the option named by the args (group, name). */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return helper.getWritableDatabase().delete("config", "groupName = ? AND name = ?", args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
