/*
 * Stand-in for the cipher library's key and IV holder (see BlockCipher): it only keeps the two
 * arrays it is given.
 */
package crypto;

public class CipherParams {
    private final byte[] key;
    private final byte[] iv;

    public CipherParams(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }
}
