/*
 * Starts OpenVPN for a profile by writing a config file and the native executable into the app
 * cache directory, then handing off to OpenVpnService. connect first calls VpnService.prepare. If
 * user consent is needed, it opens the prepare activity and goes no further. Otherwise it builds
 * the config from the Profile, writes it, copies the executable asset matching the CPU ABI, and
 * starts the service with the session. States are reported through Callback: the constructor
 * reports CONNECTED or DISCONNECTED depending on whether the service is running, and disconnect
 * reports DISCONNECTING.
 */
package net.jalrono.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.jalrono.base.utils.Hash;
import net.jalrono.base.utils.IO;
import net.jalrono.base.utils.ToastExtension;
import net.jalrono.connection.activities.VpnServicePrepareActivity;
import net.jalrono.connection.openvpn.NativeUtils;
import net.jalrono.connection.openvpn.OpenVpnService;
import net.jalrono.connection.utils.ConnectionLog;

@SuppressLint("NewApi")
public class OpenVpnProtocol implements Protocol {
    private static final String TAG = OpenVpnProtocol.class.getSimpleName();
    private final Context context;
    private final Callback callback;
    /**
     * Once set, this selects the non-PIE executable, and it is never cleared. An executable
     * already in the cache is reused as is, so the flag only matters for a fresh copy.
     */
    private boolean pieIsBroken;

    public static String getOpenVPNExecutablePath(Context ctx) {
        return ctx.getCacheDir() + "/openvpn";
    }

    public static String getOpenVPNConfigPath(Context ctx) {
        return ctx.getCacheDir() + "/jalrono.ovpn";
    }

    /**
     * The file is named by the SHA-256 of the session, so each session gets its own path and the
     * same session always maps to the same path.
     */
    public static String getCertificatePath(Context ctx, String session) {
        return ctx.getCacheDir() + "/" + Hash.sha256(session) + ".p12";
    }

    public static String getPresharedKeyPath(Context ctx) {
        return ctx.getCacheDir() + "/secret.key";
    }

    /**
     * The config's management line points at this Unix socket. Together with management-hold, it
     * makes OpenVPN wait for commands on this socket before connecting.
     */
    public static String getManagementSocketPath(Context ctx) {
        return ctx.getCacheDir() + "/OpenVpnManagementInterfaceSocket";
    }

    public void setPieIsBroken() {
        pieIsBroken = true;
    }

    /**
     * The state is reported before the constructor returns, so the callback must already accept
     * calls.
     */
    public OpenVpnProtocol(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        if (OpenVpnService.isRunning(this.context)) {
            this.callback.onStateChanged(ConnectionManager.State.CONNECTED);
        } else {
            this.callback.onStateChanged(ConnectionManager.State.DISCONNECTED);
        }
    }

    public void connect(Protocol.Profile profile) {
        // A profile of any other implementation fails this cast with ClassCastException.
        connect((Profile) profile);
    }

    private void connect(Profile profile) {

        Intent prepareIntent = null;
        try {
            prepareIntent = VpnService.prepare(this.context);
        } catch (Exception e) {
            ToastExtension.showFromBackground(this.context, "Unable to prepare VPN. Try to reboot device", Toast.LENGTH_SHORT);
        }

        // A non-null intent means the user has not yet granted VPN permission; nothing is written
        // or started in this case.
        if (prepareIntent != null) {
            VpnServicePrepareActivity.startActivity(this.context);
        } else {
            String conf = getOpenVpnConfig(profile);
            if (!IO.writeToFile(getOpenVPNConfigPath(this.context), conf)) {
                ConnectionLog.error(TAG, "Failed to write openvpn config");
            }

            if (writeOpenVpnLibrary()) {
                // Anti-DPI profiles pass 2000 as the last argument; all others pass 0.
                OpenVpnService.startService(context, profile.session, profile.isAntiDPI ? 2000 : 0);
            } else {
                ConnectionLog.error(TAG, "Failed to connect, no OpenVpn library");
            }
        }
    }

    private String getOpenVpnConfig(Profile profile) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Northwind Software\n");
        sb.append("management-hold\n");
        sb.append("management ").append(getManagementSocketPath(this.context)).append(" unix\n");
        sb.append("suppress-timestamps\n");
        sb.append("script-security 0\n");
        sb.append("dev tun\n");
        sb.append("comp-lzo no\n");
        sb.append("cipher AES-256-CBC\n");
        sb.append("verb 3\n");

        // Example: a TCP profile with an empty port yields "proto tcp-client", "connect-retry-max
        // 1" and "remote <ip> 443".
        if (profile.isUDP) {
            sb.append("proto udp\n");
        } else {
            sb.append("proto tcp-client\n");
            sb.append("connect-retry-max 1\n");
        }


        String port = profile.port;
        // TextUtils.isEmpty also covers null, so a missing port falls back to 443 as well.
        if (TextUtils.isEmpty(port)) port = "443";

        sb.append("remote ").append(profile.ip).append(' ').append(port).append('\n');

        // Anti-DPI uses a pre-shared key file, fixed ifconfig addresses from the profile and a
        // route for all traffic. The other branch uses TLS with the profile's PKCS#12 certificate
        // and pulls its settings from the server.
        if (profile.isAntiDPI) {
            sb.append("secret ").append(getPresharedKeyPath(this.context)).append('\n');
            sb.append("ifconfig ").append(profile.ifconfig).append("\n");
            sb.append("route 0.0.0.0 0.0.0.0\n");
        } else {
            sb.append("pkcs12 ").append(profile.certPath).append("\n");
            sb.append("ns-cert-type server\n");

            sb.append("tls-client\n");
            sb.append("tls-timeout 20\n");
            sb.append("topology subnet\n");
            sb.append("pull\n");

            sb.append("persist-tun\n");
            sb.append("persist-key\n");
            sb.append("persist-remote-ip\n");

            sb.append("nobind\n");
        }

        // Both modes share this DNS line, and it is written without a trailing newline.
        sb.append("dhcp-option DNS 172.16.255.1");
        return sb.toString();
    }

    /**
     * The device's ABI list is replaced by the ABI reported by NativeUtils when the two differ in
     * the first entry. Example: SUPPORTED_ABIS {arm64-v8a, armeabi-v7a} with a native ABI of
     * armeabi-v7a gives {armeabi-v7a}. Only the first entry is ever used.
     */
    private boolean writeOpenVpnLibrary() {
        String[] abis = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        } else {
            abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }

        String nativeCPU = NativeUtils.getNativeAPI();

        if (!nativeCPU.equals(abis[0])) {
            abis = new String[]{nativeCPU};
        }

        if (abis.length > 0) {
            return writeOpenVpnLibrary(abis[0]);
        } else {
            return false;
        }
    }

    private boolean writeOpenVpnLibrary(String abi) {
        File executablePath = new File(getOpenVPNExecutablePath(this.context));

        // An existing executable is kept without checking which ABI or PIE variant it came from.
        if (executablePath.exists() && executablePath.canExecute()) {
            return true;
        }

        InputStream in = null;
        // The asset name is "pie_openvpn" or "nopie_openvpn" with ".<abi>" appended.
        try {
            in = this.context.getAssets().open(getMiniVpnExecutableName() + "." + abi);
        } catch (IOException e) {
            ConnectionLog.error(TAG, "Failed getting assets for architecture " + abi, e);
            return false;
        }
        // Both streams are closed on every path, a failed copy included.
        try (InputStream asset = in; FileOutputStream out = new FileOutputStream(executablePath)) {

            // The copy uses a 4 KiB buffer and stops when read returns -1 at the end of the asset.
            byte[] buf = new byte[0x1000];
            int len = in.read(buf);

            while (len > 0) {
                out.write(buf, 0, len);
                len = in.read(buf);
            }

            // The stream is closed before the executable bit is set, so all bytes are on disk
            // first. The second close from try-with-resources has no further effect.
            out.close();

            // If this fails, the file stays on disk without execute permission, so the next call
            // copies it again.
            if (!executablePath.setExecutable(true)) {
                ConnectionLog.error(TAG, "Failed to set OpenVpn library executable");
                return false;
            }

            return true;
        } catch (IOException e) {
            ConnectionLog.error(TAG, "Failed to write OpenVpn library", e);
        }

        return false;
    }

    private String getMiniVpnExecutableName() {
        // The PIE build is used from Jelly Bean on, unless setPieIsBroken was called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !pieIsBroken) {
            return "pie_openvpn";
        } else {
            return "nopie_openvpn";
        }
    }

    public void disconnect() {
        // DISCONNECTING is reported before the service is asked to stop.
        this.callback.onStateChanged(ConnectionManager.State.DISCONNECTING);
        OpenVpnService.stopService(this.context);
    }

    /**
     * This is an immutable connection target. Its constructor is private, so only the two
     * factories create instances: openvpn sets certPath and leaves ifconfig null, and antiDPI does
     * the reverse.
     */
    public static class Profile implements Protocol.Profile {
        public final boolean isAntiDPI;
        public final String ip;
        public final String port;
        public final String session;
        public final String certPath;
        public final String ifconfig;
        public final boolean isUDP;

        private Profile(boolean isAntiDPI, String ip, String port, String session, String certPath, String ifconfig, boolean isUDP) {
            this.isAntiDPI = isAntiDPI;
            this.ip = ip;
            this.port = port;
            this.session = session;
            this.certPath = certPath;
            this.ifconfig = ifconfig;
            this.isUDP = isUDP;
        }

        public static Profile openvpn(String ip, String port, String session, String certPath, boolean isUDP) {

            return new Profile(
                    false,
                    ip,
                    port,
                    session,
                    certPath,
                    null,
                    isUDP
            );
        }

        public static Profile antiDPI(String ip, String port, String session, String ifconfig, boolean isUDP) {
            return new Profile(
                    true,
                    ip,
                    port,
                    session,
                    null,
                    ifconfig,
                    isUDP
            );
        }
    }
}
