package am.doit.dohome.pro.Global;

/**
 * Holds OutEventExec, the crash hook that GlobalApplication implements.
 */
public class MyCrashHandler {

    public interface OutEventExec {
        void outEventExec();
    }
}
