/*
 * Robolectric tests of the country and server choice in ConnectionManager. The first checks that
 * the best server has the lowest priority. The second checks how each reload through register()
 * restores the saved selection and fetches the .p12 certificate again. The second test runs its
 * steps in order against one launched app, so each step relies on the cache file and fetch count
 * left by the step before it.
 */
package net.jalrono.connection;

import net.jalrono.connection.models.Country;
import net.jalrono.connection.models.Server;
import net.jalrono.free.App;
import net.jalrono.StubTest;
import net.jalrono.free.Launch;
import net.jalrono.settings.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    @Test
    public void bestServerHasTheLowestPriorityAndTiesKeepTheEarlier() {
        // b has priority 2 while a and c have priority 1; in the list b, a, c, a must win the tie
        // because it comes before c.
        Server b = new Server("b", "", "", "", "", 2, false), a = new Server("a", "", "", "", "", 1, false);
        assertSame(a, new Country("X", false, 1, Arrays.asList(b, a, new Server("c", "", "", "", "", 1, false))).getBestServer());
        // An empty server list gives no best server.
        assertNull(new Country("Y", false, 1, new ArrayList<Server>()).getBestServer());
    }

    /** The countries load again, as after a new registration, with this selection saved. */
    private static void reload(String countryCode, String serverId) {
        Preferences.putString("net.jalrono.selected_country_code", countryCode);
        Preferences.putString("net.jalrono.selected_server_id", serverId);
        App.getAuthManager().register();
    }

    @Test
    public void loadsRestoreOnlyAvailableSelectionAndFetchCertificateOnlyWhenMissingEmptyOrWeekOld() throws Exception {
        Launch.main();
        ConnectionManager manager = App.getConnectionManager();
        assertEquals("DE", manager.getBestCountry().code);
        File[] certs = new File[1];
        StubTest.waitFor("missing certificate fetched", () -> {
            File[] files = RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.endsWith(".p12"));
            return files.length == 1 && (certs[0] = files[0]).length() > 0;
        });
        File cert = certs[0];
        // The fetch count after the first fetch, used as the baseline for the final check.
        int fetched = StubTest.count("/v2/openvpnCert");

        reload("NL", "nl-ams-1");
        // The certificate is fresh and non-empty here, so this reload should not fetch it.
        StubTest.waitFor("NL and its server restored", () -> manager.getSelectedCountry().getSelectedServer().id.equals("nl-ams-1"));

        long now = System.currentTimeMillis();
        // Sets the file's age to exactly seven days: 7 × 24 × 3600 × 1000 = 604,800,000 ms.
        assertTrue(cert.setLastModified(now - 7L * 24 * 3600 * 1000));
        reload("FR", "fr-1");
        // A modification time within the last minute shows the file was rewritten.
        StubTest.waitFor("week-old certificate fetched again", () -> cert.lastModified() >= now - 60000);
        // FR with fr-1 is not restored, and the selection falls back to Country.AUTO.
        assertSame(Country.AUTO, manager.getSelectedCountry());

        // Opening a FileOutputStream truncates the certificate to zero bytes.
        new FileOutputStream(cert).close();
        reload("NL", "gone");
        StubTest.waitFor("empty certificate fetched again", () -> cert.length() > 0);
        assertEquals("NL", manager.getSelectedCountry().code);
        // NL is kept, but the unknown server id "gone" falls back to Server.AUTO.
        assertSame(Server.AUTO, manager.getSelectedCountry().getSelectedServer());
        // Two more fetches are expected, one for the week-old file and one for the empty file.
        assertEquals("fetches", fetched + 2, StubTest.count("/v2/openvpnCert"));
    }
}
