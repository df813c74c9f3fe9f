/*
 * Turns a byte array into lowercase hex, two digits per byte, so negative bytes such as -1 print
 * as "ff".
 */
package app.util;

import java.util.Formatter;

public final class HexEncoder {

    public static String toHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        Formatter f = new Formatter(sb);
        for (byte b : bytes) {
            f.format("%02x", Byte.valueOf(b));
        }
        f.close();
        return sb.toString();
    }

}
