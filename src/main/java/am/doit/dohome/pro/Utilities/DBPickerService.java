package am.doit.dohome.pro.Utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads and writes the rows of COLORPICKER.
 */
public class DBPickerService {
    private static final String TABLE = "COLORPICKER";

    private MyColorSQLiteOpenHelper helper;

    public DBPickerService(Context context) {
        // Each service opens its own helper on the given context.
        helper = new MyColorSQLiteOpenHelper(context);
    }

    public void insert(DBPicker picker) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = toValues(picker);
        // Only insert writes id; update keeps id out of the values and uses it only to find the
        // row.
        values.put("id", picker.getId());
        db.insert(TABLE, null, values);
    }

    public void update(DBPicker picker) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Creates nothing when no row has this id; no row changes.
        db.update(TABLE, toValues(picker), "id=?", new String[]{String.valueOf(picker.getId())});
    }

    /**
     * Returns null when there is no row with this id.
     */
    public DBPicker query(int id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Selects every column, so the values are read by column name rather than by position.
        Cursor cursor = db.query(TABLE, null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        DBPicker picker = null;
        if (cursor.moveToFirst()) {
            picker = new DBPicker(cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getInt(cursor.getColumnIndex("red")),
                    cursor.getInt(cursor.getColumnIndex("green")),
                    cursor.getInt(cursor.getColumnIndex("blue")),
                    cursor.getInt(cursor.getColumnIndex("white")));
        }
        cursor.close();
        return picker;
    }

    /**
     * Tells whether the table already has the row with this id.
     */
    public boolean checkColumnExists(SQLiteDatabase db, String table, int id) {
        // Queries the db and table passed in, not TABLE or the helper, so the caller owns the
        // connection.
        Cursor cursor = db.query(table, new String[]{"id"}, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        // Any number of matches above zero counts as present.
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    private ContentValues toValues(DBPicker picker) {
        ContentValues values = new ContentValues();
        values.put("name", picker.getName());
        values.put("red", picker.getRed());
        values.put("green", picker.getGreen());
        values.put("blue", picker.getBlue());
        values.put("white", picker.getWhite());
        return values;
    }
}
