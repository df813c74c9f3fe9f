package app.update;

/**
 * Callbacks for update results.
 *
 * @see UpdateManager
 * @see UpdateManager.UpdateResult
 */

public interface UpdateCallback {
    /**
     * callback to be called when update is started
     */
    void onStart();

    /**
     * callback to be called when downloaded file with progressValue
     * @param progressValue is downloaded file percentage.
     * @param msg is additional message
     */
    void onProgress(int progressValue, String msg);

    /**
     * callback to be called with the update result
     * @param succeeded true if the update task succeeded
     * @param result {UpdateResult enum}
     * @see UpdateManager.UpdateResult
     */
    void onResult(boolean succeeded, UpdateManager.UpdateResult result);

    /**
     * callback to be called with the update result message
     * @param succeeded true if the update task succeeded
     * @param message describe result
     */
    @Deprecated
    void onMessage(boolean succeeded, String message);
}
