package am.doit.dohome.pro.Global;

/**
 * Uncaught-exception handler: hands the crash to the app's OutEventExec first, then to the
 * handler that was installed before it.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

    public interface OutEventExec {
        void outEventExec();
    }

    private OutEventExec mOutEventExec;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public MyCrashHandler(OutEventExec outEventExec) {
        mOutEventExec = outEventExec;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        mOutEventExec.outEventExec();
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }
}
