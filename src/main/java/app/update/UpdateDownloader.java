/*
 * Fetches an update list from a server, compares it with the locally stored config list to find
 * entries that changed, then downloads each changed file into app storage and checks it against
 * its SHA-256 hash. checkForUpdate drives the order: download the list, merge it in needsUpdate,
 * then downloadChangedFiles, and report one UpdateResult to the UpdateListener at whichever step
 * ends the run. The UpdateManager.UpdateConfig passed in is shared with the caller and is filled
 * here through putHash, addEntry, setNames and setVersion. cancel() may be called from another
 * thread; it sets a flag that is checked between steps, and it closes the streams and connection
 * that downloadFile keeps in fields.
 */
package app.update;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import core.UpdateListener;
import hash.FileDigests;
import app.util.BackupFileHelper;
import app.util.IntentUtils;

public class UpdateDownloader {

    /**
     * cancelled is volatile because cancel() writes it on a different thread from the one running
     * checkForUpdate.
     */
    private volatile boolean cancelled = false, finished = false, paused = false;

    private Context context;
    private UpdateListener listener;


    /**
     * The connection and both streams live in fields rather than locals so that cancel() can close
     * them in the middle of a transfer.
     */
    private HttpsURLConnection connection;
    FileOutputStream outputStream;
    InputStream inputStream;
    private String configFileName;

    private String listUrl, listFileName;
    private String baseUrl;

    private UpdateManager.UpdateConfig config;


    public UpdateDownloader(Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Names are appended to baseUrl with no separator, for the list here and for every file in
     * downloadChangedFiles, so baseUrl has to end with one.
     */
    public UpdateDownloader(Context context, UpdateListener listener, String baseUrl, String listName, UpdateManager.UpdateConfig config) {
        this(context, listener);

        this.baseUrl = baseUrl;

        listUrl = baseUrl + listName;

        // The downloaded list is saved as listFileName and the current list is read from
        // configFileName. UpdateManager deletes this same list file after each run.
        listFileName = "zix_update_config.xml";
        configFileName = "zix_config.xml";
        this.config = config;
    }


    /**
     * The first element of list is the version number, and every later element is "name/hash". An
     * element that does not appear verbatim in oldConfig is new or has a changed hash, so its name
     * and hash go into config. For example, list ["7","a/h1","b/h2"] with old ["6","a/h1","b/h9"]
     * adds only b, with hash h2, and sets version 7.
     */
    private boolean mergeUpdateList(ArrayList<String> list, ArrayList<String> oldConfig) {

        boolean found;
        String[] cols;
        for (int i = 1; i < list.size(); ++i) {
            if (cancelled) return false;
            found = false;
            if (oldConfig != null) {
                found = oldConfig.contains(list.get(i));
            }

            if (!found) {
                // The regex splits on "/", so cols[0] is the file name and cols[1] is its expected
                // hash.
                cols = list.get(i).split("\\/");
                config.putHash(cols[0], cols[1]);
                config.addEntry(cols[0]);
            }
        }

        // The check covers all of config's entries, not only the ones added by this call, so it
        // depends on the caller clearing config between runs.
        if (config.getEntries().isEmpty()) {
            return false;
        }
        //Update config file should overwrite.
        config.setNames(list);
        config.setVersion(Integer.parseInt(list.get(0)));

        return true;
    }

    /**
     * Returns true only when the prefixed file exists and its SHA-256 equals the hash recorded for
     * name. An empty hash, an empty digest, a mismatch or any exception deletes the file so it
     * will be downloaded again. A file that does not exist returns false and nothing is deleted.
     */
    private boolean isFileCurrent(final String name) {

        boolean availability = false;
        final File file = context.getFileStreamPath(BackupFileHelper.addZixPrefix(name));
        try {
            if (file.exists()) {
                String target = null, sha256;

                sha256 = FileDigests.sha256(file);
                target = config.getHashes().get(name);
                if (TextUtils.isEmpty(target) || TextUtils.isEmpty(sha256)) {
                    file.delete();
                    availability = false;
                } else {
                    if (sha256.equals(target)) {
                        availability = true;
                    } else {
                        file.delete();
                        availability = false;
                    }
                }
            }

        } catch (Exception e) {
            file.delete();
        }

        return availability;
    }

    /**
     * The list download does not report progress. The result is the byte count, or -1 on any
     * failure.
     */
    private int downloadUpdateList() {
        String filePath = IntentUtils.getFilePath(context, listFileName);

        return downloadFile(listUrl, filePath, false);
    }

    /**
     * Returns the number of bytes written only if it equals the server's Content-Length. Otherwise
     * it returns -1. A missing or non-positive length returns -1 before any file is created.
     * update decides whether progress is sent to the listener.
     */
    private int downloadFile(final String fileUrl, final String savePath, boolean update) {
        if (cancelled) return -1;

        if (TextUtils.isEmpty(fileUrl)) {
            return -1;
        }
        if (!IntentUtils.isAnyNetworkConnected(context)) {
            return -1;
        }

        int total = -1, downloaded = 0;
        URL url;
        int timeout = 4000;
        try {
            url = new URL(fileUrl);
            // This system property turns off HTTP keep-alive for the whole process, not only for
            // this connection.
            System.setProperty("http.keepAlive", "false");

            this.connection = (HttpsURLConnection) url.openConnection();
            this.connection.setReadTimeout(timeout);
            this.connection.setConnectTimeout(timeout);
            // Requesting "identity" asks the server not to compress the body, so the byte count
            // can be compared with Content-Length at the end.
            this.connection.setRequestProperty("Accept-Encoding", "identity");

            // If the status is not 200, the connection is dropped and reopened once with the same
            // timeouts but without the Accept-Encoding header. Its status is not checked again.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                this.connection.disconnect();

                this.connection = (HttpsURLConnection) url.openConnection();
                this.connection.setReadTimeout(timeout);
                this.connection.setConnectTimeout(timeout);
            }
            this.connection.connect();

            total = this.connection.getContentLength();
            if (total <= 0) {
                total = -1;
                return -1;
            }

            // The body is read through url.openStream(), which is a separate connection.
            // this.connection only supplies the status and the length.
            this.inputStream = new BufferedInputStream(url.openStream(), 8192);
            this.outputStream = new FileOutputStream(new File(savePath));

            int len;
            boolean notify = update;
            byte[] buffer = new byte[1024];
            while (true) {
                len = this.inputStream.read(buffer);
                if (len == -1) {
                    break;
                }
                downloaded += len;
                if (notify && listener != null) {
                    // The percentage is computed in long, so files larger than about 21 MB do not
                    // overflow int. For example, 512 bytes of 2048 gives 51200 / 2048 = 25.
                    listener.onProgress((int) (downloaded * 100L / total));
                }
                this.outputStream.write(buffer, 0, len);
            }

            this.outputStream.flush();
            this.outputStream.close();
            this.inputStream.close();
            if (this.outputStream != null) {
                this.outputStream.close();
            }

            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
            }

            // A short read returns -1 and leaves the partial file on disk. On a later run,
            // isFileCurrent deletes it because the hash will not match.
            if (downloaded == total) {
                return downloaded;
            } else {
                return -1;
            }

        } catch (MalformedURLException e) {
            // Every failure, including a rejected cast to HttpsURLConnection, maps to -1. The
            // finally block always clears the connection field.
            this.connection = null;
            return -1;
        } catch (IOException e) {
            this.connection = null;
            return -1;
        } catch (Exception e) {
            this.connection = null;
            return -1;
        } finally {
            this.connection = null;
        }
    }

    /**
     * Files that are already current are skipped. A failed download does not stop the loop, so the
     * remaining files are still fetched and the result is false. Cancellation ends the loop at
     * once.
     */
    private boolean downloadChangedFiles() {

        String filePath = null;
        int state = 0;

        boolean success = true, current;

        for (String name : config.getEntries()) {
            if (cancelled) return false;

            current = isFileCurrent(name);
            if (current) continue;
            if (cancelled) return false;

            filePath = IntentUtils.getFilePath(context, BackupFileHelper.addZixPrefix(name));
            state = downloadFile(this.baseUrl + name, filePath, true);
            if (state <= 0) {
                success = false;
            }
        }
        return success;
    }

    /**
     * If there is no local config, every item in the downloaded list counts as new. If the local
     * version is higher, for example 8 against 7, nothing is merged. Equal versions still merge,
     * so a changed hash at the same version is still downloaded.
     */
    private boolean needsUpdate() {

        if (cancelled) return false;

        boolean status = false;
        ///Which file should be used?

        File currentConfigFile = context.getFileStreamPath(configFileName);
        ArrayList<String> availableConfigList = null;

        //Update config file
        File updateListFile = context.getFileStreamPath(listFileName);
        ArrayList<String> updateConfigList;
        if (!updateListFile.exists()) {
            return false;
        }
        updateConfigList = IntentUtils.readXmlStrings(updateListFile);
        if (updateConfigList.isEmpty()) {
            return false;
        }

        if (!currentConfigFile.exists()) {
            status = mergeUpdateList(updateConfigList, null);
        } else {
            //Config file
            availableConfigList = IntentUtils.readXmlStrings(currentConfigFile);

            if (availableConfigList.isEmpty()) {
                return false;
            }
            //Current config file was downgraded? Maybe.
            if (Integer.parseInt(availableConfigList.get(0)) > Integer.parseInt(updateConfigList.get(0))) {
                return false;
            }
            status = mergeUpdateList(updateConfigList, availableConfigList);
        }

        return status;
    }

    /**
     * Each return is preceded by exactly one onUpdateResult call. The listener is used without a
     * null check, so it must be set.
     */
    public boolean checkForUpdate() {

        if (cancelled) return false;

        if (!IntentUtils.isAnyNetworkConnected(context)) {
            this.listener.onUpdateResult(false,
                    UpdateManager.UpdateResult.NETWORK_IS_NOT_AVAILABLE);
            return false;
        }
        if (downloadUpdateList() == -1) {
            this.listener.onUpdateResult(false,
                    UpdateManager.UpdateResult.FAIL_TO_READ_UPDATELIST);
            return false;
        }

        if (!needsUpdate()) {
            this.listener.onUpdateResult(false,
                    UpdateManager.UpdateResult.ALL_IS_UP_TO_DATE);
            return false;
        }

        if (downloadChangedFiles()) {
            this.listener.onUpdateResult(true, UpdateManager.UpdateResult.UPDATE_IS_SUCCEEDED);
            return true;
        } else {
            this.listener.onUpdateResult(false,
                    UpdateManager.UpdateResult.FAIL_TO_DOWNLOAD_FILES);
            return false;

        }
    }

    /**
     * The flag is set first so that the loops stop at their next check. Closing the streams
     * unblocks a pending read, which then fails with an IOException and makes downloadFile return
     * -1. Exceptions are swallowed, including those raised when nothing is open.
     */
    public void cancel() {
        cancelled = true;

        try {
            this.outputStream.flush();
            this.outputStream.close();
            this.inputStream.close();
        } catch (Exception e) {
        } finally {
            this.outputStream = null;
            this.inputStream = null;
        }

        try {
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
            }
        } catch (Exception e) {
        }
    }
}
