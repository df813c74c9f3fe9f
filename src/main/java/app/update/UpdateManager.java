/*
 * Runs signature updates as background AsyncTasks, one for each UpdateCallback, and reports
 * results through that callback. startUpdate applies a five-minute throttle and a per-callback
 * duplicate check, then starts an UpdateTask. The task uses UpdateDownloader to fetch the changed
 * files, backs up the databases, imports the files into PatternDatabase, and restores the backup
 * if that fails. While a task runs, connectivity is watched, with a NetworkCallback on API 21 and
 * later or a 10-second Timer poll before that; losing the network cancels the task. The
 * singleton's UpdateConfig and status field are shared by every task, and the config is cleared
 * after each run.
 */
package app.update;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import codec.Base64Utils;
import core.KeyMaterial;
import config.SettingsStore;
import core.UpdateListener;
import crypto.BlockCipher;
import crypto.CipherParams;
import av.scan.PatternDatabase;
import log.ScanLogger;
import app.util.BackupFileHelper;
import app.util.IntentUtils;

/**
 * Downloads the signature files, if any, from the update server.
 *
 * @see UpdateResult
 * @see UpdateCallback
 */

public class UpdateManager {

    /**
     * Holds the one manager built by getInstance with the first Context it was given.
     */
    private static UpdateManager instance;
    PatternDatabase patternDatabase;
    private Context context;
    private UpdateConfig config;
    private UpdateTimerTask timerTask;
    private Timer timer;
    /**
     * Both maps are keyed by the caller's callback object. A tasks entry exists from startUpdate
     * until onPostExecute or cancelUpdate removes it, and while it exists a second start for that
     * callback is refused.
     */
    private ConcurrentHashMap<UpdateCallback, ConnectivityManager.NetworkCallback> networkCallbacks;
    private ConcurrentHashMap<UpdateCallback, UpdateTask> tasks;

    /**
     * Enum : result code of update
     */
    public enum UpdateResult {
        /**
         * onPostExecute logs these codes, adding 1000 when a retry is pending. For example, 0x2100
         * (8448) is logged as 9448.
         */
        UPDATE_IS_SUCCEEDED(0x2100, "Update is succeeded."),
        NETWORK_IS_NOT_AVAILABLE(0x2101, "Network is not available."),
        SERVER_IS_NOT_AVAILABLE(0x2102, "Server is not available."),
        ALL_IS_UP_TO_DATE(0x2103, "All is up to date."),
        FAIL_TO_READ_UPDATELIST(0x2104, "Fail to read update-list."),
        FAIL_TO_DOWNLOAD_FILES(0x2105, "Fail to download files."),
        IS_UPDATING(0x2106, "Is Updating."),
        UPDATE_IS_TIMEOUT(0x2107, "Update is timout.");

        private final int code;
        private final String message;

        UpdateResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * get code for result
         *
         * @return code int
         */
        public int getCode() {
            return this.code;
        }

        /**
         * get message for result
         *
         * @return message string
         */
        public String getMessage() {
            return this.message;
        }

        /**
         * enum to string
         */
        public String toString() {
            // Prints the decimal code, for example "[8448] Update is succeeded.".
            return "[" + code + "] " + message;
        }
    }


    /**
     * Before API 21 there is one shared timer, and it is cancelled whichever callback is passed.
     * From API 21 on, only this callback's NetworkCallback is removed. remove returns null on a
     * second call, so repeated calls do nothing.
     */
    private void unregisterNetworkCallback(UpdateCallback registerCallback) {
        if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
            cancelTimer();
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback networkCallback = networkCallbacks.remove(registerCallback);
        if (cm != null && networkCallback != null) {
            cm.unregisterNetworkCallback(networkCallback);
        }
    }

    private void putTask(UpdateCallback cb, UpdateTask task) {
        tasks.put(cb, task);
    }

    private UpdateTask getTask(UpdateCallback cb) {
        return tasks.get(cb);
    }

    private boolean hasTask(UpdateCallback cb) {
        return tasks.containsKey(cb);
    }

    /**
     * remove returns null when no task is registered. The Throwable catch swallows the resulting
     * exception, so this can be called for any callback.
     */
    private void removeTask(UpdateCallback cb) {
        try {
            tasks.remove(cb).finalize();
        } catch (Throwable e) {
        }
    }

    /**
     * The task runs at once and then every 10000 ms on the Timer's own thread, so
     * handleNetworkLost runs off the main thread.
     */
    private void startPolling(final UpdateCallback registerCallback) {
        timerTask = new UpdateTimerTask(registerCallback);
        timer = new Timer();
        timer.schedule(timerTask, 0L, 10000);
    }

    private void cancelTimer() {
        if (null != timerTask && timer != null) {
            timerTask.cancel();
            timer.cancel();
        }
        timerTask = null;
        timer = null;
    }

    /**
     * From API 21 on, the callback watches networks with the INTERNET capability, and its onLost
     * triggers the cancel. If there is no ConnectivityManager, the update runs unwatched.
     */
    private void registerNetworkCallback(final UpdateCallback registerCallback) {
        if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
            startPolling(registerCallback);
            return;// earlier than api 21
        }
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Each update has its own callback, so a lost network reaches every running update.
        ConnectivityManager.NetworkCallback networkCallback = new NetworkCallbackListener(registerCallback);
        networkCallbacks.put(registerCallback, networkCallback);
        cm.registerNetworkCallback(builder.build(), networkCallback);
    }

    /**
     * Deletes the downloaded list and reports NETWORK_IS_NOT_AVAILABLE through both callback
     * methods. If the callback owns a task, this also deletes the backup files and marks the task
     * not running before cancelUpdate stops the download. It is called from the timer or the
     * network callback, not from the AsyncTask.
     */
    private void handleNetworkLost(UpdateCallback registerCallback) {
        BackupFileHelper.deleteFileIfExists(context.getFileStreamPath("zix_update_config.xml"));

        registerCallback.onMessage(false, UpdateManager.UpdateResult.NETWORK_IS_NOT_AVAILABLE.getMessage());
        registerCallback.onResult(false, UpdateManager.UpdateResult.NETWORK_IS_NOT_AVAILABLE);

        UpdateTask task = tasks.get(registerCallback);
        if (task != null) {
            BackupFileHelper.deleteBackupFiles(context);
            task.setRunning(false);
        }
        cancelUpdate(registerCallback);
    }

    /**
     * The watch is unregistered and the download cancelled only when a task exists, but the map
     * entry is always removed. AsyncTask.cancel is not called, so doInBackground runs on until it
     * sees the cancelled flags, and onPostExecute still runs afterwards.
     */
    public void cancelUpdate(UpdateCallback cb) {
        if (cb == null) {
            return;
        }
        UpdateTask task = getTask(cb);
        if (task != null) {
            unregisterNetworkCallback(cb);
            task.cancelDownload();
        }

        removeTask(cb);

    }

    /**
     * The Integer parameters passed to doInBackground are not used. onPreExecute runs on the
     * thread that called execute, doInBackground on a worker thread, and the progress and
     * post-execute steps on the main thread.
     */
    private class UpdateTask extends AsyncTask<Integer, Integer, Boolean> {

        String serverUrl;
        String manifestUrl;
        boolean cancelled = false;
        boolean running = false;
        boolean force;
        UpdateCallback listener;
        UpdateDownloader downloader;
        UpdateListener progressListener;
        boolean succeeded;

        /**
         * Bridges the downloader's UpdateListener to this task. Progress goes through
         * publishProgress to onProgressUpdate on the main thread. Results are not forwarded
         * directly; they are stored in the manager's shared status, which onPostExecute reports
         * later.
         */
        private class ProgressRelay implements UpdateListener {
            @Override
            public void onProgress(int progress) {
                publishProgress(progress);
            }

            @Override
            public void onUpdateResult(boolean succeeded, UpdateResult status) {
                if (!succeeded)
                    UpdateManager.this.status = status;
                else
                    UpdateManager.this.status = UpdateResult.UPDATE_IS_SUCCEEDED;
            }
        }

        /**
         * running is set here, so isUpdating returns true as soon as startUpdate registers the
         * task.
         */
        public UpdateTask(UpdateCallback listener, String serverUrl, String manifestUrl, String key) {
            super();

            running = true;
            this.listener = listener;
            this.serverUrl = serverUrl;
            this.manifestUrl = manifestUrl;
            progressListener = new ProgressRelay();
            force = false;
        }

        /**
         * Closes the open handles and resets the PatternDatabase singleton, so the next
         * getInstance opens the files again. This must happen before database files are replaced
         * or restored.
         */
        private void closeStore() {
            if (patternDatabase != null) {
                patternDatabase.closeAll();
            }
            PatternDatabase.resetInstance();
        }

        /**
         * For each entry, "zix_common.db" is migrated as a whole database after its handle is
         * closed, and every other file is imported and then deleted. The first failure returns
         * false, and the caller then restores the backup. After that, the store is reopened and
         * checked, the hash index is rebuilt only if dropping it succeeded, and names is written
         * as the local config that the next run compares against.
         */
        private boolean applyUpdate() {
            closeStore();
            patternDatabase = PatternDatabase.getInstance(context);
            for (String name : UpdateManager.this.config.getEntries()) {

                if (cancelled) return false;

                // Entries hold bare names, and addZixPrefix gives the file name stored on disk.
                String dbName = BackupFileHelper.addZixPrefix(name);
                if (dbName.equals("zix_common.db")) {
                    patternDatabase.closeCommon();
                    if (!BackupFileHelper.migrateToDatabase(context, "zix_common.db")) {
                        ///File update fail.
                        return false;
                    }
                    continue;
                }

                if (patternDatabase.importPatterns(IntentUtils.getFilePath(context, dbName))) {
                    BackupFileHelper.deleteFileIfExists(context.getFileStreamPath(dbName));
                } else {
                    ///File added fail.
                    return false;
                }

            }
            // The store is reopened here so that the migrated common database is the one in use.
            closeStore();
            patternDatabase = PatternDatabase.getInstance(context);
            if (cancelled) return false;

            if (!patternDatabase.isReady()) {
                return false;
            }

            if (patternDatabase.dropHashIndex()) {
                patternDatabase.createHashIndex();
            }

            if (cancelled) return false;

            if (!IntentUtils.writeConfigXml(context, UpdateManager.this.config.getNames())) {
                return false;
            }
            return true;
        }

        /**
         * A cancelled task or one without a downloader returns false and leaves status unchanged.
         * An empty serverUrl, for example when decryption returned null, sets
         * SERVER_IS_NOT_AVAILABLE.
         */
        @Override
        protected Boolean doInBackground(Integer... params) {
            if (cancelled) return false;

            if (null == downloader) return false;
            if (TextUtils.isEmpty(serverUrl)) {
                UpdateManager.this.status = UpdateResult.SERVER_IS_NOT_AVAILABLE;
                return false;
            }

            if (downloader.checkForUpdate()) {

                // The backup is taken before anything is changed. Once the watch is unregistered,
                // losing the network no longer cancels this task while it imports.
                BackupFileHelper.backupDatabasesAndConfig(context);
                unregisterNetworkCallback(listener);
                if (this.succeeded = applyUpdate()) {
                    // Update succeeded.
                    SettingsStore.markUpdated(context);
                    SettingsStore.setVersion(context, config.getVersion());
                    SettingsStore.setLastUpdateTime(context, System.currentTimeMillis());
                } else {
                    ///file import,check,add failed
                    UpdateManager.this.status = UpdateResult.FAIL_TO_DOWNLOAD_FILES;
                    closeStore();

                    BackupFileHelper.deleteDataFiles(context);
                    BackupFileHelper.restoreBackupFiles(context);

                    patternDatabase = PatternDatabase.getInstance(context);
                }

                // Backups are deleted after a success and also after a restore.
                BackupFileHelper.deleteBackupFiles(context);
            } else {
                unregisterNetworkCallback(listener);
            }
            // When checkForUpdate returned false, status holds the downloader's reported result
            // and succeeded stays false. The shared config is emptied so that the next merge
            // starts with no entries.
            BackupFileHelper.deleteFileIfExists(context.getFileStreamPath("zix_update_config.xml"));
            config.clear();

            return this.succeeded;
        }

        /**
         * downloader.cancel runs on a separate thread and is joined, so the caller waits until the
         * streams and connection are closed. An interrupt ends the wait early and is ignored.
         */
        public void cancelDownload() {
            if (downloader != null) {

                Thread stopper = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloader.cancel();
                    }
                });
                stopper.start();
                try {
                    stopper.join();
                } catch (InterruptedException e) {
                }

            }
            cancelled = true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // onMessage is called before onResult. status is never null here because onPreExecute
            // sets it.
            listener.onMessage(result, status.getMessage());
            listener.onResult(result, status);
            if (result && status != null && status.equals(UpdateResult.UPDATE_IS_SUCCEEDED)) {
                logger = ScanLogger.getInstance(context);
                // A pending retry shifts the logged code by 1000, so a success following a retry
                // is logged apart from a first success.
                if (isRetryPending()) {
                    logger.logEvent(status.getCode() + 1000,
                            String.valueOf(SettingsStore.getVersion(context)));
                } else {
                    logger.logEvent(status.getCode(),
                            String.valueOf(SettingsStore.getVersion(context)));
                }
            }
            if (isRetryPending()) {
                setRetryPending(false);
            }
            updating = false;
            setRunning(false);
            // The update has ended, whatever its result: the same callback may start the next one.
            if (tasks.remove(listener, this)) {
                unregisterNetworkCallback(listener);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread and forwards the percentage with an empty message.
            listener.onProgress(values[0], "");
        }

        private void setRunning(boolean running) {
            this.running = running;
        }

        public void setForce(boolean force) {
            this.force = force;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // execute calls this on the caller's thread before startUpdate stores the task. status
            // is reset to success, so only a failure reported later changes it.
            super.onPreExecute();

            // The caller's update server base URL, else the decrypted built-in one
            if (TextUtils.isEmpty(serverUrl)) {
                serverUrl = decryptUpdateKey();
            }

            UpdateManager.this.status = UpdateResult.UPDATE_IS_SUCCEEDED;

            setRunning(true);
            succeeded = false;
            registerNetworkCallback(listener);
            listener.onStart();
            // The downloader fetches "config.xml" under serverUrl and fills the manager's shared
            // config.
            this.downloader = new UpdateDownloader(context, progressListener,
                    this.serverUrl, "config.xml", config);
        }
    }

    /**
     * status is a single field for the whole manager. Every task's relay and doInBackground write
     * it, and onPostExecute reads it.
     */
    private ScanLogger logger = null;
    private boolean updating = false;
    private UpdateResult status;
    private boolean retryPending = false;

    /**
     * check for update
     * @param registerCallback is {UpdateCallback}
     * @see UpdateCallback
     * @see UpdateManager#startUpdate(UpdateCallback cb, String serverUrl, String manifestUrl, String key)
     */
    public synchronized void checkForUpdate(final UpdateCallback registerCallback) {
        // Passing a null serverUrl makes onPreExecute use the decrypted built-in server URL.
        startUpdate(registerCallback, null, null, null);
    }

    /**
     * check for update manually
     *
     * @param registerCallback is {UpdateCallback}
     * @param serverUrl        is server URL
     * @param manifestUrl      is manifest URL
     * @param key              is unused
     * @see UpdateCallback
     */
    public synchronized void startUpdate(final UpdateCallback registerCallback, String serverUrl, String manifestUrl, String key) {
        if (registerCallback == null) return;

        // A stored last time of -1 means no update has happened yet. For example, a last time of
        // 1000000 and a current time of 1200000 differ by 200000, which is under 300000, so
        // ALL_IS_UP_TO_DATE is reported without any network use.
        final long cur = System.currentTimeMillis();
        final long last = SettingsStore.getLastUpdateTime(this.context);

        // Skip if the last successful update is less than 5 minutes old.
        if (-1L != last && cur - last < 300000L) {
            registerCallback.onMessage(false, UpdateManager.UpdateResult.ALL_IS_UP_TO_DATE.getMessage());
            registerCallback.onResult(false, UpdateManager.UpdateResult.ALL_IS_UP_TO_DATE);
            return;
        }

        if (hasTask(registerCallback)) {
            registerCallback.onMessage(false, UpdateManager.UpdateResult.IS_UPDATING.getMessage());
            registerCallback.onResult(false, UpdateManager.UpdateResult.IS_UPDATING);
            return;
        }

        // AsyncTask.execute must be called on the main thread, and it runs onPreExecute before
        // returning. The whole method is synchronized, so the check and putTask cannot interleave
        // with another startUpdate.
        UpdateTask task = new UpdateTask(registerCallback, serverUrl, manifestUrl, key);
        task.setForce(false);
        task.execute();

        putTask(registerCallback, task);
    }

    /**
     * check update state by manually
     *
     * @param registerCallback is {UpdateCallback}
     * @return true if the UpdateTask of this callback is running
     * @see UpdateCallback
     */
    public synchronized boolean isUpdating(UpdateCallback registerCallback) {
        if (registerCallback == null) {
            return false;
        }
        // The entry is removed when a task ends or is cancelled, so a missing entry means no
        // update is running for that callback.
        UpdateTask task = tasks.get(registerCallback);
        if (task == null) {
            return false;
        }
        return tasks.get(registerCallback).running;
    }

    private UpdateManager(Context context) {
        this.context = context;
        // Every task shares this one config, which is cleared after each run.
        config = new UpdateConfig();
        tasks = new ConcurrentHashMap<UpdateCallback, UpdateTask>();
        networkCallbacks = new ConcurrentHashMap<UpdateCallback, ConnectivityManager.NetworkCallback>();
    }

    /**
     * singleton access entry
     *
     * @param context
     * @return UpdateManager instance
     */
    public static synchronized UpdateManager getInstance(
            Context context
    ) {
        // Only the first call's Context is kept. Contexts passed later are ignored.
        if (UpdateManager.instance == null) {
            UpdateManager.instance = new UpdateManager(context);
        }
        return UpdateManager.instance;
    }

    public boolean isRetryPending() {
        // When set, a successful update is logged with its code plus 1000. onPostExecute clears it
        // after any task finishes.
        return retryPending;
    }

    public void setRetryPending(boolean retryPending) {
        this.retryPending = retryPending;
    }

    // Decrypts the update server base URL.
    private String decryptUpdateKey() {
        // Mode 2 is passed to init with KeyMaterial's key and IV. The Base64-decoded text is run
        // through doFinal, and the bytes become a String in the platform default charset. Only
        // NoSuchAlgorithmException is caught, which returns null; runtime exceptions reach
        // onPreExecute.
        try {
            String algorithm = "ARIA";
            BlockCipher ariaCipher = BlockCipher.getInstance(algorithm);
            CipherParams params = new CipherParams(KeyMaterial.KEY, KeyMaterial.IV);
            ariaCipher.init(2, params);
            String key = "cI+WHj0+yasHAEGbyFBDlqiLEVzAuL/RkNn2QQkx49ewyTqcfsnHUyZdPKVCt1ADymzn5/ayF7vFMKeMF3Zhhg==";
            byte[] decodedKey = Base64Utils.decode(key);
            // Decrypt
            byte[] decryptedBytes = ariaCipher.doFinal(decodedKey);
            return new String(decryptedBytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A mutable holder filled by UpdateDownloader and read by applyUpdate. entries lists bare
     * names to download and apply, hashes maps each name to its expected SHA-256, names keeps the
     * full list with the version first, and version comes from that first line. The getters return
     * the live collections.
     */
    public static class UpdateConfig {
        private ArrayList<String> entries;
        private HashMap<String, String> hashes;
        public long version;
        private ArrayList<String> names;

        public UpdateConfig() {
            entries = new ArrayList<String>();
            hashes = new HashMap<String, String>();
            names = new ArrayList<String>();
        }

        public void addEntry(String name) {
            entries.add(name);
        }

        public void putHash(String name, String hash) {
            hashes.put(name, hash);
        }

        /**
         * Empties the list objects themselves. After setNames, this is the list that the
         * downloader read from the update list file.
         */
        public void clear() {
            entries.clear();
            names.clear();
            hashes.clear();
            version = 0;
        }

        public ArrayList<String> getNames() {
            return names;
        }

        public void setNames(ArrayList<String> names) {
            this.names = names;
        }

        public int getVersion() {
            // version is stored as a long but returned as an int. It is filled from
            // Integer.parseInt, so it fits.
            return (int) version;
        }

        public void setVersion(long version) {
            this.version = version;
        }

        public ArrayList<String> getEntries() {
            return entries;
        }

        public HashMap<String, String> getHashes() {
            return hashes;
        }

    }


    /**
     * onAvailable only calls super. onLost cancels the update of the callback this listener was
     * registered for.
     */
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {
        private final UpdateCallback listener;

        private NetworkCallbackListener(UpdateCallback registerCallback) {
            listener = registerCallback;
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            handleNetworkLost(listener);
        }
    }

    /**
     * Each tick checks whether any network is connected. If none is, it runs handleNetworkLost,
     * and the cancel path that follows stops this timer on API levels below 21.
     */
    private class UpdateTimerTask extends TimerTask {

        private final UpdateCallback listener;

        private UpdateTimerTask(UpdateCallback registerCallback){
            listener = registerCallback;
        }

        @Override
        public void run() {
            if (!IntentUtils.isAnyNetworkConnected(context)) {
                handleNetworkLost(listener);
            }
        }
    }
}
