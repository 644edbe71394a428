/*
 * Holds a name, an int icon value and a selection flag, set together at construction and kept in
 * public mutable fields.
 */
package am.doit.dohome.pro.Bean;

public class BgBean {
    public String Name;
    public int Icon;
    public boolean SelState;

    public BgBean(String pName, int pIcon, boolean pSelState) {
        Name = pName;
        Icon = pIcon;
        SelState = pSelState;
    }
}
