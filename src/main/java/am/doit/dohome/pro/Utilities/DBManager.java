package am.doit.dohome.pro.Utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the music queue the user picked, so it is there again on the next start.
 */
public class DBManager {
    private static DBManager instance;

    private MyColorSQLiteOpenHelper helper;

    private DBManager(Context context) {
        // Application context, so the singleton never holds an activity.
        helper = new MyColorSQLiteOpenHelper(context.getApplicationContext());
    }

    /**
     * synchronized so two threads cannot create two instances; only the first caller's context is
     * ever used.
     */
    public static synchronized DBManager getInstance(Context context) {
        if (instance == null) {
            instance = new DBManager(context);
        }
        return instance;
    }

    /**
     * Replaces the saved queue with this list, in its order.
     */
    public void updateMusicList(List<LocalTrack> tracks) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction: if anything throws, the queue stays as it was instead of being left
        // half replaced.
        db.beginTransaction();
        try {
            db.delete("MUSIC", null, null);
            for (LocalTrack track : tracks) {
                ContentValues values = new ContentValues();
                values.put("music_id", track.getId());
                values.put("title", track.getTitle());
                values.put("artist", track.getArtist());
                values.put("path", track.getPath());
                values.put("duration", track.getDuration());
                db.insert("MUSIC", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<LocalTrack> queryMusicList() {
        List<LocalTrack> tracks = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // The order of these columns must match the cursor.get indexes below.
        Cursor cursor = db.query("MUSIC", new String[]{"music_id", "title", "artist", "path", "duration"}, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            tracks.add(new LocalTrack(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4)));
        }
        cursor.close();
        return tracks;
    }
}
