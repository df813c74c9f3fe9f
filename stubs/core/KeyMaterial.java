/*
 * Stand-in for the key material of the update server's address. The real key is not in this
 * source, so both arrays are empty.
 */
package core;

public class KeyMaterial {
    public static final byte[] KEY = new byte[0];
    public static final byte[] IV = new byte[0];
}
