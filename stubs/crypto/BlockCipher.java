/*
 * Stand-in for the block cipher library that decrypts the update server's address
 * (UpdateManager.decryptUpdateKey). That library is not served by any package registry, and the
 * address stays encrypted here: this stand-in holds no cipher, so getInstance always throws
 * NoSuchAlgorithmException and the update ends in its failure result.
 */
package crypto;

import java.security.NoSuchAlgorithmException;

public class BlockCipher {

    private BlockCipher() {
    }

    public static BlockCipher getInstance(String algorithm) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException(algorithm + " is not available in this stand-in");
    }

    public void init(int mode, CipherParams params) {
        throw new IllegalStateException("no cipher in this stand-in");
    }

    public byte[] doFinal(byte[] input) {
        throw new IllegalStateException("no cipher in this stand-in");
    }
}
