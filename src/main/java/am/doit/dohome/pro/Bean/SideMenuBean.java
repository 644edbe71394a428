/*
 * Declares a type holding a single private int tag with no accessors.
 */
package am.doit.dohome.pro.Bean;

public class SideMenuBean {

    private int tag;

}
