/*
 * Tests UpdateManager's handling of callers and UpdateDownloader's file transfer. UpdateManager is
 * checked with no server address, with an update that ran too recently and with a lost network.
 * UpdateDownloader is checked against a local HTTPS server that startServer builds anew for each
 * test. The server returns what is in served and records each requested name in requested, so
 * tests can prove unchanged files were never fetched. The JVM default HttpsURLConnection socket
 * factory is swapped to trust the server's self-signed key, and stopServer restores it after each
 * test.
 */
package com.belnelor.noslink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.update.UpdateCallback;
import app.update.UpdateDownloader;
import app.update.UpdateManager;
import app.update.UpdateManager.UpdateResult;
import app.util.HexEncoder;
import app.util.IntentUtils;
import config.SettingsStore;
import core.UpdateListener;

public class UpdateTest extends AppTestBase {

    /**
     * Records callbacks for the asserts. Methods that append to calls keep their order, while
     * onProgress(int) and onUpdateResult keep only the last progress, success flag and result;
     * result is written by both onResult and onUpdateResult, whichever comes last.
     */
    static class Calls implements UpdateCallback, UpdateListener {
        final List<String> calls = new ArrayList<>();
        UpdateResult result;
        boolean succeeded;
        int progress;
        public void onStart() { calls.add("start"); }
        public void onProgress(int value, String msg) { calls.add("progress"); }
        public void onResult(boolean ok, UpdateResult r) { calls.add("result " + ok); result = r; }
        public void onMessage(boolean ok, String message) { calls.add("message " + ok); }
        public void onProgress(int value) { progress = value; }
        public void onUpdateResult(boolean ok, UpdateResult r) { succeeded = ok; result = r; }
    }

    @Test
    public void updateWithoutTheServerAddressEndsInFailure() throws Exception {
        UpdateManager manager = UpdateManager.getInstance(app);
        Calls first = new Calls();
        manager.checkForUpdate(first);
        assertTrue(manager.isUpdating(first));
        // A second request from the same caller while its update runs is answered at once with
        // IS_UPDATING.
        manager.checkForUpdate(first);
        assertEquals(UpdateResult.IS_UPDATING, first.result);
        // Settles up to 50 rounds until the result moves off IS_UPDATING.
        for (int i = 0; i < 50 && first.result == UpdateResult.IS_UPDATING; i++) settle();
        // The expected order is the first run's start, then the immediate IS_UPDATING reply as a
        // message and a result, then the failed run's message and result.
        assertEquals(Arrays.asList("start", "message false", "result false", "message false", "result false"), first.calls);
        assertEquals(UpdateResult.SERVER_IS_NOT_AVAILABLE, first.result);
        assertFalse(manager.isUpdating(first));
        // The ended update leaves no network callback registered.
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
        // an ended update lets the same callback start the next one
        manager.checkForUpdate(first);
        assertTrue(manager.isUpdating(first));

        Calls cancelled = new Calls();
        manager.checkForUpdate(cancelled);
        // Cancelling takes the caller out of the running set at once; settle then lets any pending
        // work run out.
        manager.cancelUpdate(cancelled);
        assertFalse(manager.isUpdating(cancelled));
        settle();

        // A last update one minute ago makes checkForUpdate answer ALL_IS_UP_TO_DATE at once, with
        // no start call.
        SettingsStore.setLastUpdateTime(app, System.currentTimeMillis() - 60000);
        Calls recent = new Calls();
        manager.checkForUpdate(recent);
        assertEquals(UpdateResult.ALL_IS_UP_TO_DATE, recent.result);
        assertEquals(Arrays.asList("message false", "result false"), recent.calls);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void lostNetworkEndsEveryRunningUpdate() {
        UpdateManager manager = UpdateManager.getInstance(app);
        Calls first = new Calls(), second = new Calls();
        manager.checkForUpdate(first);
        manager.checkForUpdate(second);
        // The callback list is copied first, since an ended update removes its callback from it.
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(connectivity()).getNetworkCallbacks())) {
            cb.onLost(null);
        }
        // One lost network ends both running updates with NETWORK_IS_NOT_AVAILABLE.
        assertEquals(UpdateResult.NETWORK_IS_NOT_AVAILABLE, first.result);
        assertEquals(UpdateResult.NETWORK_IS_NOT_AVAILABLE, second.result);
    }

    // ---- the download against a local HTTPS server ----

    private HttpsServer server;
    /**
     * Factory in place before startServer replaced it, restored in stopServer.
     */
    private SSLSocketFactory savedFactory;
    /**
     * Response bodies by request path without the leading slash; a name with no entry gets 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Names in request order; the handler adds to it on the server's thread, hence the lock.
     */
    private final List<String> requested = new ArrayList<>();

    private String startServer() throws Exception {
        File store = new File(app.getCacheDir(), "test.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "testpass").inheritIO().start();
        // A zero exit code means keytool wrote the keystore; anything else fails the test here.
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "testpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "testpass".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the system choose a free port, read back from getAddress.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            synchronized (requested) { requested.add(name); }
            byte[] body = served.get(name);
            if (body == null) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.start();
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default factory is process-wide, so every HttpsURLConnection, including the
        // downloader's, now trusts the test key.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        if (savedFactory != null) HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
    }

    private static String sha256(byte[] data) throws Exception {
        // Hex SHA-256 in the form the served lists carry.
        return HexEncoder.toHexString(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * Serves each item with body pattern plus its name and writes update.xml with the version and
     * one item per file holding that body's SHA-256. A local file with the same bytes therefore
     * matches its entry. For example, serveList("2", "common.db") serves common.db and a version 2
     * list with one item.
     */
    private void serveList(String ver, String... items) throws Exception {
        StringBuilder xml = new StringBuilder("<resources><string name=\"ver\">" + ver + "</string><array name=\"patternList\">");
        for (String item : items) {
            served.put(item, ("pattern " + item).getBytes("UTF-8"));
            xml.append("<item name=\"").append(item).append("\">").append(sha256(served.get(item))).append("</item>");
        }
        served.put("update.xml", xml.append("</array></resources>").toString().getBytes("UTF-8"));
    }

    private Calls download(String base, UpdateManager.UpdateConfig config, boolean expected) {
        Calls calls = new Calls();
        // Runs one check with update.xml as the list name, asserts its boolean return and hands
        // back the recorded callbacks.
        assertEquals(expected, new UpdateDownloader(app, calls, base, "update.xml", config).checkForUpdate());
        return calls;
    }

    private File local(String name) {
        // Maps a served name to its local copy under the zix_ prefix, e.g. common.db to
        // zix_common.db.
        return app.getFileStreamPath("zix_" + name);
    }

    @Test
    public void downloaderFetchesOnlyChangedFiles() throws Exception {
        String base = startServer();
        serveList("2", "splitmaldb1.db", "splitmaldb2.db", "common.db");
        // splitmaldb1.db already matches its digest, splitmaldb2.db is damaged and common.db is
        // absent, so only the last two may be fetched.
        Files.write(local("splitmaldb1.db").toPath(), served.get("splitmaldb1.db"));
        Files.write(local("splitmaldb2.db").toPath(), "damaged".getBytes());

        UpdateManager.UpdateConfig config = new UpdateManager.UpdateConfig();
        Calls calls = download(base, config, true);

        assertEquals(UpdateResult.UPDATE_IS_SUCCEEDED, calls.result);
        assertTrue(calls.succeeded);
        // Progress ends at 100 and the config takes the served version 2.
        assertEquals(100, calls.progress);
        assertEquals(2, config.getVersion());
        assertFalse(requested.contains("splitmaldb1.db"));
        assertArrayEquals(served.get("splitmaldb2.db"), Files.readAllBytes(local("splitmaldb2.db").toPath()));
        assertArrayEquals(served.get("common.db"), Files.readAllBytes(local("common.db").toPath()));

        // the installed config already lists splitmaldb1.db: only the new entry is merged
        prepareDatabases();
        // Config strings are the version first, then name/sha256 per file.
        ArrayList<String> installed = new ArrayList<>(Arrays.asList("1", "splitmaldb1.db/" + sha256(served.get("splitmaldb1.db"))));
        assertTrue(IntentUtils.writeConfigXml(app, installed));
        serveList("2", "splitmaldb1.db", "splitmaldb3.db");
        UpdateManager.UpdateConfig merged = new UpdateManager.UpdateConfig();
        download(base, merged, true);
        // splitmaldb1.db matches the installed entry, so only splitmaldb3.db is listed.
        assertEquals(Arrays.asList("splitmaldb3.db"), merged.getEntries());
    }

    @Test
    public void updateWhoseFilesCannotBeAppliedEndsInFailure() throws Exception {
        String base = startServer();
        prepareDatabases();
        serveList("2", "splitmaldb1.db");
        served.put("config.xml", served.get("update.xml"));
        Calls calls = new Calls();
        // Nulls are passed for the last two arguments, and the loop settles up to 50 rounds until
        // a result arrives.
        UpdateManager.getInstance(app).startUpdate(calls, base, null, null);
        for (int i = 0; i < 50 && calls.result == null; i++) settle();
        assertEquals(UpdateResult.FAIL_TO_DOWNLOAD_FILES, calls.result);
        // The run ends with a failing message and result as its last two calls, logs no 0x2100
        // event and leaves the pattern database ready.
        assertEquals(Arrays.asList("message false", "result false"), calls.calls.subList(calls.calls.size() - 2, calls.calls.size()));
        assertFalse(loggedEvents().contains(0x2100));
        assertTrue(av.scan.PatternDatabase.getInstance(app).isReady());
    }

    @Test
    public void downloaderRefusesDowngradesAndReportsAnUnreachableList() throws Exception {
        String base = startServer();
        prepareDatabases();
        // Installed version 5 against served version 3 makes the check return false with
        // ALL_IS_UP_TO_DATE, and no pattern file is requested.
        assertTrue(IntentUtils.writeConfigXml(app, new ArrayList<>(Arrays.asList("5"))));
        serveList("3", "splitmaldb1.db");
        assertEquals(UpdateResult.ALL_IS_UP_TO_DATE, download(base, new UpdateManager.UpdateConfig(), false).result);
        assertFalse(requested.contains("splitmaldb1.db"));

        served.clear();
        // With nothing served the list request gets 404, giving FAIL_TO_READ_UPDATELIST.
        assertEquals(UpdateResult.FAIL_TO_READ_UPDATELIST, download(base, new UpdateManager.UpdateConfig(), false).result);
        assertNull(served.get("update.xml"));
    }
}
