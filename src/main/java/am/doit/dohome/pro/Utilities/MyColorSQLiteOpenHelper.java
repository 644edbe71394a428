package am.doit.dohome.pro.Utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the fish tank's favourite colours (COLORPICKER, rows 1..8) and the saved
 * music queue (MUSIC, in play order).
 */
public class MyColorSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "mycolor.db";
    /**
     * Raising this runs onUpgrade on existing installs, and onUpgrade changes nothing.
     */
    private static final int DB_VERSION = 1;

    public MyColorSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No AUTOINCREMENT here: the caller gives each id, so a row number is its slot.
        db.execSQL("CREATE TABLE COLORPICKER (id INTEGER PRIMARY KEY, name TEXT, red INTEGER, green INTEGER, blue INTEGER, white INTEGER)");
        // AUTOINCREMENT _id keeps insertion order, which is the play order.
        db.execSQL("CREATE TABLE MUSIC (_id INTEGER PRIMARY KEY AUTOINCREMENT, music_id INTEGER, title TEXT, artist TEXT, path TEXT, duration INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
