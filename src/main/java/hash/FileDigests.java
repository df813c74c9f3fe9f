package hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.util.HexEncoder;

/**
 * File and string digests as the pattern database and the update config store them: SHA-1 for
 * patterns (20-byte dhash), SHA-256 for the config's file hashes. Hex digits are lower case.
 */
public class FileDigests {

    private static byte[] digest(String algorithm, File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        // The file is read in 8 KB blocks, so a large file is never held whole in memory.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
        } finally {
            // Closed in finally, so a failed read does not leak the stream.
            in.close();
        }
        return md.digest();
    }

    public static String digestFile(File file) throws NoSuchAlgorithmException, IOException {
        return HexEncoder.toHexString(digest("SHA-1", file));
    }

    /**
     * Returns the raw 20 bytes, not hex as digestFile does. UTF-8 is fixed so the digest does not
     * depend on the platform charset.
     */
    public static byte[] digestString(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static String sha256(File file) {
        try {
            return HexEncoder.toHexString(digest("SHA-256", file));
        } catch (NoSuchAlgorithmException | IOException e) {
            return null;
        }
    }
}
