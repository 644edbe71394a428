/*
 * Holds a light effect's id, name, type, repeat, mode, speed and colour list. It passes the scalar
 * fields between Android components as a Parcelable and serialises the colour list to JSON with
 * Gson. Colors is not written to the Parcel, so an instance rebuilt through CREATOR has Colors
 * null until a caller assigns it.
 */
package am.doit.dohome.pro.Bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class MyLight implements Parcelable {
    public String Light_Id;
    public String Light_Name;
    public int Light_Type;
    public int Repeat;
    public int Mode;
    public int Speed;
    public List<UserColorBean> Colors;

    public MyLight() {

    }

    public MyLight(String lightId,
                   String lightName,
                   int lightType,
                   int repeat,
                   int mode,
                   int speed,
                   List<UserColorBean> colors) {
        Light_Id = lightId;
        Light_Name = lightName;
        Light_Type = lightType;
        Repeat = repeat;
        Mode = mode;
        Speed = speed;
        Colors = colors;
    }

    /**
     * Reads in the same order that writeToParcel writes: two strings, then four ints.
     */
    protected MyLight(Parcel in) {
        Light_Id = in.readString();
        Light_Name = in.readString();
        Light_Type = in.readInt();
        Repeat = in.readInt();
        Mode = in.readInt();
        Speed = in.readInt();
    }

    public static final Creator<MyLight> CREATOR = new Creator<MyLight>() {
        @Override
        public MyLight createFromParcel(Parcel in) {
            return new MyLight(in);
        }

        @Override
        public MyLight[] newArray(int size) {
            return new MyLight[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Light_Id);
        dest.writeString(Light_Name);
        dest.writeInt(Light_Type);
        dest.writeInt(Repeat);
        dest.writeInt(Mode);
        dest.writeInt(Speed);
    }

    /**
     * Copies Colors into a fresh ArrayList and serialises that with Gson, giving a JSON array of
     * UserColorBean objects. Colors must be non-null because the loop dereferences it, and an
     * empty list yields [].
     */
    public String ColorsToStr() {
        Gson gson = new Gson();
        List<UserColorBean> colorBeanList = new ArrayList<>();
        for (UserColorBean colorBean : Colors) {
            colorBeanList.add(colorBean);
        }
        return gson.toJson(colorBeanList);
    }
}
