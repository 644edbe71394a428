/*
 * Holds a group's id, name, type and attribute strings and moves them between Android components
 * as a Parcelable. The only constructor reads the four strings from a Parcel and is reached
 * through CREATOR, while writeToParcel writes them. After that, the getters and setters read and
 * change single fields.
 */
package am.doit.dohome.pro.Bean;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupBean implements Parcelable {
    private String group_id;
    private String group_name;
    private String group_type;
    private String group_attr;

    /**
     * Read order must match the write order in writeToParcel (id, name, type, attr). A Parcel
     * carries no field names, so swapping two lines here silently swaps the values.
     */
    protected GroupBean(Parcel in) {
        group_id = in.readString();
        group_name = in.readString();
        group_type = in.readString();
        group_attr = in.readString();
    }

    public void setGroupId(String id){
        this.group_id = id;
    }

    public void setGroupName(String name){
        this.group_name = name;
    }

    public String getGroupId(){
        return group_id;
    }

    public String getGroupName(){
        return group_name;
    }

    public String getGroup_attr() {
        return group_attr;
    }

    public String getGroup_type() {
        return group_type;
    }

    public void setGroup_attr(String group_attr) {
        this.group_attr = group_attr;
    }

    public void setGroup_type(String group_type) {
        this.group_type = group_type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(group_id);
        dest.writeString(group_name);
        dest.writeString(group_type);
        dest.writeString(group_attr);
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild GroupBean instances and arrays from a
     * Parcel, so it must stay public static final and keep the name CREATOR.
     */
    public static final Creator<GroupBean> CREATOR = new Creator<GroupBean>() {
        @Override
        public GroupBean createFromParcel(Parcel in) {
            return new GroupBean(in);
        }

        @Override
        public GroupBean[] newArray(int size) {
            return new GroupBean[size];
        }
    };
}
