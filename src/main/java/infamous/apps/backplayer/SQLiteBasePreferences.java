package infamous.apps.backplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Settings kept as key and value rows in the app's SQLite database, shared by every instance in
 * the app, so the settings screen and the service read what the other wrote. Each call opens the
 * database and closes it again, so no instance holds it open.
 */
public class SQLiteBasePreferences extends SQLiteOpenHelper {
    private static final String TABLE = "preferences";

    public SQLiteBasePreferences(Context context) {
        super(context, "preferences.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The stored text of the key, or null when it was never put.
     */
    private String get(String key) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM " + TABLE + " WHERE key = ?", new String[]{key});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
            close();
        }
    }

    private void put(String key, Object value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", String.valueOf(value));
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = get(key);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public float getFloat(String key, float defValue) {
        String value = get(key);
        return value == null ? defValue : Float.parseFloat(value);
    }

    public void putFloat(String key, float value) {
        put(key, value);
    }

    public int getInt(String key, int defValue) {
        String value = get(key);
        return value == null ? defValue : Integer.parseInt(value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public String getString(String key, String defValue) {
        String value = get(key);
        return value == null ? defValue : value;
    }

    public void putString(String key, String value) {
        put(key, value);
    }
}
