/*
 * Reuses WarmColorFragment3 unchanged under another class name, adding no members.
 */
package am.doit.dohome.pro.Fragment;

public class WYColorFragment extends WarmColorFragment3 {

}
