/*
 * Holds the data for one countdown: its length in milliseconds, a text id, the moment it was
 * created and an optional CallBack for tick and finish events; nothing here runs the countdown
 * itself.
 */
package am.doit.dohome.pro.Service.Timer;

public class CountDownTask
{
    public interface CallBack
    {
        void onTick(final long TimeInMillis);
        void onFinish();
    }

    private CallBack mCallBack;
    private String mTaskId;
    private long mCountDownInMillis;
    private long mCreatTimeInMillis;

    /**
     * The id is "Delayer_" plus the creation time in milliseconds, so two tasks made in the same
     * millisecond get the same id unless setTaskId changes one of them.
     */
    public CountDownTask(final long time){
        this.mCreatTimeInMillis = System.currentTimeMillis();
        this.mTaskId = "Delayer_" + mCreatTimeInMillis;
        this.mCountDownInMillis = time;
    }

    public CountDownTask(final long time , CallBack callBack) {
        this.mCreatTimeInMillis = System.currentTimeMillis();
        this.mTaskId = "Delayer_" + mCreatTimeInMillis;
        this.mCountDownInMillis = time;
        this.mCallBack = callBack;
    }

    public String getTaskId() {
        return mTaskId;
    }
    public void setTaskId(final String taskId) {
        this.mTaskId = taskId;
    }

    public long getCountDownInMillis() {
        return mCountDownInMillis;
    }
    public void setCountDownInMillis(final long timeInMillis) {
        this.mCountDownInMillis = timeInMillis;
    }

    public long getCreatTimeInMillis() {
        return mCreatTimeInMillis;
    }

    public CallBack getCallBack() {
        return mCallBack;
    }
    public void setCallBack(final CallBack callBack) {
        this.mCallBack = callBack;
    }
}
