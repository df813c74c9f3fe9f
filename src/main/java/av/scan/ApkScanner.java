/*
 * Matches installed apps and package archives against a signature table. scanApp digests the app's
 * archive, and scanPackage digests the package name and then the archive file. Each hex digest
 * goes to the shared PatternDatabase, which returns a detection name or null. init, or the lazy
 * recovery in scanApp, must obtain the database first, because scanPackage returns null while it
 * is not ready.
 */
package av.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import app.util.AppNameResolver;
import app.util.HexEncoder;
import hash.FileDigests;

public class ApkScanner {

    Context context = null;
    PatternDatabase patternDb = null;

    public ApkScanner(Context c) {
        context = c;
    }

    /**
     * Scans a file by its digest.
     */
    private String scanFile(final File tgt) {
        // A digest failure returns null, so an unreadable or missing archive looks the same as a
        // clean one.
        String hash;
        try {
            hash = FileDigests.digestFile(tgt);
        } catch (NoSuchAlgorithmException | IOException e) {
            return null;
        }

        if (hash == null) {
            return null;
        }

        return patternDb.findDiagnosis(hash);
    }

    private String scanPath(final String tgt) {
        File file = new File(tgt);
        return scanFile(file);
    }

    /**
     * Digests the string itself rather than a file contents, and uses findDetection, which skips
     * the common-database reopen that findDiagnosis performs.
     */
    private String scanNameHash(final String tgt) {
        byte[] rgToHash = FileDigests.digestString(tgt);
        String hashResult = HexEncoder.toHexString(rgToHash);
        return patternDb.findDetection(hashResult);
    }

    public boolean isReady() {
        if (patternDb == null) {
            return false;
        }

        if (!patternDb.isOpen()) {
            return false;
        }

        return true;
    }

    /**
     * Returns true whenever an instance exists, even if reopen leaves it closed, so callers should
     * still check isReady.
     */
    public boolean init() {
        patternDb = PatternDatabase.getInstance(context);
        if (patternDb == null) {
            return false;
        }

        if (!isReady()) {
            patternDb.reopen();
        }

        return true;
    }

    public String scanApp(final ApplicationInfo app) {
        String ret = null;

        // Unlike scanPackage, this recovers from an unready state and then scans whether or not
        // the reopen worked.
        if (!isReady()) {
            if (patternDb == null) {
                patternDb = PatternDatabase.getInstance(context);
            }

            patternDb.reopen();
        }

        ret = scanPath(app.sourceDir);
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }

        return null;
    }

    public String scanPackage(final String pkg) {
        if (!isReady()) {
            return null;
        }

        // pkg is a path to an archive. It is parsed for its package name and then scanned as a
        // file.
        PackageInfo pi = AppNameResolver.getApkPackageInfo(context, pkg);
        if (pi == null) {
            return null;
        }

        String ret = null;
        // Tries the package-name digest first, then the digest of the archive file itself.
        ret = scanNameHash(pi.packageName);
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }
        ret = scanPath(pkg);
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }

        return null;
    }

}
