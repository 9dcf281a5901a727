// Stand-in for the VPN device, used by the tests and the program's start: establish() opens a
// "tun" (an unlinked temp file) instead of null, unless a test has made the tun unavailable.
// The Builder's other calls (addresses, routes, DNS, MTU, session) stay the framework's.
package net.jalrono.stubs.device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static volatile boolean tunUnavailable;

    /**
     * With true, establish() answers null, as for a device whose tun can't be opened. Tests set
     * it back to false when they are done.
     */
    public static void setTunUnavailable(boolean unavailable) {
        tunUnavailable = unavailable;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (tunUnavailable) {
            return null;
        }
        // Not a pipe: closing a ParcelFileDescriptor (its other end) needs java.io opened to
        // Robolectric, so nothing is closed here.
        try {
            File file = File.createTempFile("tun", null);
            ParcelFileDescriptor tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            file.delete();
            return tun;
        } catch (IOException e) {
            throw new IllegalStateException("Could not open the stand-in tun", e);
        }
    }

    @Resetter
    public static void reset() {
        tunUnavailable = false;
    }
}
