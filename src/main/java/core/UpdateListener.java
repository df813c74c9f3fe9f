package core;

import app.update.UpdateManager;

/**
 * What UpdateDownloader reports to the running update.
 */
public interface UpdateListener {
    void onProgress(int progress);

    /**
     * Carries both the success flag and the UpdateManager.UpdateResult in one call.
     */
    void onUpdateResult(boolean succeeded, UpdateManager.UpdateResult status);
}
