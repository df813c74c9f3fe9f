/*
 * Stand-in for the cipher library's Base64 helper: hands on to android.util.Base64.
 */
package codec;

import android.util.Base64;

public class Base64Utils {
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
