/*
 * Holds one song's MediaStore data and makes it Parcelable, so it can travel in Intents and
 * Bundles.
 */
package am.doit.dohome.pro.Utilities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One song on the phone: its MediaStore id, title, artist, file path and duration in ms.
 */
public class LocalTrack implements Parcelable {
    private long id;
    private String title;
    private String artist;
    private String path;
    private int duration;

    public LocalTrack(long id, String title, String artist, String path, int duration) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.duration = duration;
    }

    /**
     * The fields are read in the same order writeToParcel writes them: a long, three strings, then
     * an int. Changing one order without the other makes every later field read wrong.
     */
    protected LocalTrack(Parcel in) {
        id = in.readLong();
        title = in.readString();
        artist = in.readString();
        path = in.readString();
        duration = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild a LocalTrack, or an array of them,
     * from a Parcel.
     */
    public static final Creator<LocalTrack> CREATOR = new Creator<LocalTrack>() {
        @Override
        public LocalTrack createFromParcel(Parcel in) {
            return new LocalTrack(in);
        }

        @Override
        public LocalTrack[] newArray(int size) {
            return new LocalTrack[size];
        }
    };

    public long getId() {
        return id;
    }

    /**
     * The MediaStore id as an int; tracks are matched by it.
     */
    public int getMusic_id() {
        // The cast keeps only the low 32 bits of the id. For example, 4294967301 (2^32 + 5)
        // becomes 5.
        return (int) id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(path);
        dest.writeInt(duration);
    }
}
