/*
 * Computes SHA-256 digests as hex strings, turning the checked missing-algorithm exception into an
 * unchecked one.
 */
package net.jalrono.base.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {
    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes; a null text hashes as "null".
     */
    public static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(text).getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros and prints negative bytes unsigned, so 0x0a gives 0a,
                // -1 gives ff, and the result is always 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    private Hash() {
    }
}
