package net.jalrono.connection.openvpn;

import java.util.Locale;

/**
 * Tells which ABI this process itself runs as. It can differ from the first ABI the device
 * reports, for example a 32-bit process on a 64-bit device.
 */
public class NativeUtils {

    /**
     * Maps os.arch to the Android ABI name that the executables in the assets are suffixed with.
     * An unknown architecture is returned as is, so the asset lookup fails and logs its name.
     */
    public static String getNativeAPI() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.US);

        if (arch.equals("amd64") || arch.equals("x86_64")) {
            return "x86_64";
        }
        // Checked before the arm* case, since both 64-bit names would match it too.
        if (arch.equals("aarch64") || arch.startsWith("arm64")) {
            return "arm64-v8a";
        }
        if (arch.equals("x86") || arch.matches("i[3-6]86")) {
            return "x86";
        }
        if (arch.startsWith("arm")) {
            return "armeabi-v7a";
        }
        return arch;
    }
}
