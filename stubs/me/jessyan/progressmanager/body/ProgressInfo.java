// Stand-in for the ProgressManager library (me.jessyan.progressmanager): a small working replacement written from this app's calls.
package me.jessyan.progressmanager.body;

/** Progress of one transfer: bytes so far, total length, and the bytes and time since the last report. */
public class ProgressInfo {
    private final long mCurrentBytes;
    private final long mContentLength;
    private final long mEachBytes;
    private final long mIntervalTime;
    private final boolean mFinish;

    public ProgressInfo(long currentBytes, long contentLength, long eachBytes, long intervalTime, boolean finish) {
        mCurrentBytes = currentBytes;
        mContentLength = contentLength;
        mEachBytes = eachBytes;
        mIntervalTime = intervalTime;
        mFinish = finish;
    }

    /** 0..100; 100 once finished, 0 while the length is unknown. */
    public int getPercent() {
        if (mFinish) {
            return 100;
        }
        if (mContentLength <= 0) {
            return 0;
        }
        return (int) (mCurrentBytes * 100 / mContentLength);
    }

    /** Bytes per second since the last report. */
    public long getSpeed() {
        return mIntervalTime <= 0 ? 0 : mEachBytes * 1000 / mIntervalTime;
    }

    public boolean isFinish() {
        return mFinish;
    }
}
