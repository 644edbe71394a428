package am.doit.dohome.pro.Utilities;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs on the phone, as the media scanner lists them.
 */
public class LocalMusic {
    private Context mContext;

    public LocalMusic(Context context) {
        mContext = context;
    }

    /**
     * Every music file in MediaStore, by title. An empty list when there is none or the query
     * fails.
     */
    public List<LocalTrack> getLocalSongs() {
        List<LocalTrack> tracks = new ArrayList<>();
        String[] columns = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION
        };
        // IS_MUSIC != 0 leaves out ringtones, alarms and notification sounds; rows come sorted by
        // title.
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Media.IS_MUSIC + "!=0", null, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return tracks;
        }
        while (cursor.moveToNext()) {
            // Column indexes follow the columns array: 0 id, 1 title, 2 artist, 3 path, 4
            // duration.
            tracks.add(new LocalTrack(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4)));
        }
        cursor.close();
        return tracks;
    }
}
