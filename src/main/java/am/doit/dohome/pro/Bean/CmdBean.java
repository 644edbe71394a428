/*
 * Carries a command and five channel values as public String fields, each null until assigned.
 */
package am.doit.dohome.pro.Bean;

public class CmdBean {
    public String Cmd;
    public String Red;
    public String Green;
    public String Blue;
    public String Warm;
    public String White;

}
