/*
 * Holds a tab's index, name, normal and selected icon values, and a tag in public mutable fields.
 */
package am.doit.dohome.pro.Bean;

public class TabBean {
    public int Index;
    public String Name;
    public int Icon;
    public int Icon_sel;
    public String Tag;

    /**
     * Leaves every field at its default, null for strings and 0 for ints, until it is assigned.
     */
    public TabBean(){

    }

    public TabBean(int pIndex, String pName, int pIcon, int pIconSel, String pTag){
        Index = pIndex;
        Name = pName;
        Icon = pIcon;
        Icon_sel = pIconSel;
        Tag = pTag;
    }
}
