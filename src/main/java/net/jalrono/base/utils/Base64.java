package net.jalrono.base.utils;

import java.nio.charset.Charset;

/**
 * Base64 decoding over android.util.Base64.
 */
public class Base64 {
    /**
     * Decodes to UTF-8 text.
     */
    public static String decode(String base64) {
        return new String(decode(base64, android.util.Base64.DEFAULT), Charset.forName("UTF-8"));
    }

    /**
     * flags are android.util.Base64's; 0 is DEFAULT.
     */
    public static byte[] decode(String base64, int flags) {
        return android.util.Base64.decode(base64, flags);
    }

    private Base64() {
    }
}
