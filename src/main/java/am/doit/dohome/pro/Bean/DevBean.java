/*
 * Holds a type, a name and an int icon. Each constructor sets only one of the two type forms, so a
 * bean built from a string has Type 0 and one built from an int has TypeStr null.
 */
package am.doit.dohome.pro.Bean;

public class DevBean {
    public String TypeStr;
    public int Type;
    public String Name;
    public int Icon;

    public DevBean(String pTypeStr, String pName, int pIcon) {
        TypeStr = pTypeStr;
        Name = pName;
        Icon = pIcon;
    }

    public DevBean(int pType, String pName, int pIcon) {
        Type = pType;
        Name = pName;
        Icon = pIcon;
    }
}
