// Stand-in for the VPN device, used by the tests and the program's start: protect(int) answers
// true, as for a socket whose traffic now bypasses the VPN (Robolectric's own answers false).
// Everything else, prepare and setPrepareResult included, stays Robolectric's ShadowVpnService.
package net.jalrono.stubs.device;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnDevice extends ShadowVpnService {

    @Implementation
    protected boolean protect(int socket) {
        return true;
    }
}
