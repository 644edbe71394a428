// Stand-in for the ProgressManager library (me.jessyan.progressmanager): a small working replacement written from this app's calls.
package me.jessyan.progressmanager;

import me.jessyan.progressmanager.body.ProgressInfo;

/** Called on the main thread. */
public interface ProgressListener {
    void onProgress(ProgressInfo progressInfo);

    void onError(long id, Exception e);
}
