/*
 * Runs the app's API against the stub server and checks several behaviours: failover from dead
 * hosts to the loaded endpoint list, retries of a failing call, how JsonProcessor answers each
 * status, and how ratings choose endpoints. Callbacks are noted in a copy-on-write list so waitFor
 * can read it while they arrive.
 */
package net.jalrono.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jalrono.StubTest;
import net.jalrono.api.models.Request;
import net.jalrono.api.process.JsonProcessor;
import net.jalrono.auth.activities.BannedActivity;
import net.jalrono.endpoints.EndpointManager;
import net.jalrono.endpoints.models.DomainFrontingEndpoint;
import net.jalrono.endpoints.models.Endpoint;
import net.jalrono.free.App;
import net.jalrono.settings.Preferences;
import net.jalrono.stubs.host.StubServer;

import okhttp3.ConnectionPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiTest extends StubTest {
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final ResponseListener listener = recorder(calls);

    /**
     * Clears earlier notes, sends one register call and returns the first callback noted, such as
     * onRegisterFailed.
     */
    private String register() {
        calls.clear();
        App.getApi().register("dev-api", listener);
        waitFor("the register answer", () -> !calls.isEmpty());
        return calls.get(0);
    }

    @Test
    public void deadEndpointsGiveWayToTheNextThenToTheLoadedList() throws Exception {
        StubServer.admin("POST", "/admin/down?host=api.example");
        assertTrue(register().startsWith("onRegister["));
        // The fronting endpoint is second in order, so it wins only once the first has lost
        // rating.
        assertTrue(App.getEndpointManager().getHighestRatedEndpoint() instanceof DomainFrontingEndpoint);

        // With both built-ins down, failures drain their ratings until the map empties and the
        // published list is loaded.
        StubServer.admin("POST", "/admin/down?host=api2.example");
        // A kept-alive connection would still reach the dead host; a dead endpoint has none.
        App.getApi().closeConnections();
        ConnectionPool pool = client().connectionPool();
        waitFor("open connections to close", () -> pool.connectionCount() == 0);
        // Retried, since the built-ins fill in until that list arrives.
        waitFor("a request served by the loaded endpoint list", () -> register().startsWith("onRegister["));
        // The loaded list points at the stub server and has replaced both built-ins.
        assertEquals("https://127.0.0.1:" + port + "/call", App.getEndpointManager().getHighestRatedEndpoint().uri);
        assertEquals(1, count("/endpoints"));
    }

    @Test
    public void failedRequestIsSentThreeTimesThenReportedOnce() throws Exception {
        StubServer.admin("POST", "/admin/fail?path=/v2/register&status=529");
        // Every send gets a 529: three requests go out, then onRegisterFailed is the only
        // callback.
        assertEquals("onRegisterFailed", register());
        assertEquals(3, count("/v2/register"));
        assertEquals("[onRegisterFailed]", calls.toString());
    }

    @Test
    public void processorStatuses() {
        // A token valid for an hour makes isAuthorized true before the 528 below.
        Preferences.putString("net.jalrono.token", "t");
        Preferences.putLong("net.jalrono.token_death_time", System.currentTimeMillis() + 3_600_000);
        JsonProcessor processor = new JsonProcessor();
        Request register = new Request(Api.REGISTER), connections = new Request(Api.CONNECTIONS);
        // Success, an unparsable body, and 529, 542 or 404 with no listener all return false and
        // report nothing.
        assertFalse(processor.process(register, 200, "{\"response\":{\"token\":\"t\"}}", listener));
        assertFalse(processor.process(register, 200, "<html>", listener));
        for (int status : new int[]{529, 542, 404}) {
            assertFalse(processor.process(connections, status, "", null));
        }
        assertTrue(processor.process(register, 500, "", listener));
        assertTrue(processor.process(new Request(Api.TOKEN_RENEW), 528, "", listener));
        assertEquals("[onRegisterFailed, onTokenRenewFailed[528]]", calls.toString());

        assertTrue(App.getAuthManager().isAuthorized());
        // A 528 on another request zeroes its attempts and ends the authorization.
        connections.attempts = 2;
        assertFalse(processor.process(connections, 528, "", null));
        assertEquals(0, connections.attempts);
        assertFalse(App.getAuthManager().isAuthorized());

        assertTrue(processor.process(connections, 534, "", null));
        started(BannedActivity.class);
    }

    @Test
    public void endpointRatings() {
        EndpointManager endpoints = App.getEndpointManager();
        Endpoint first = endpoints.getHighestRatedEndpoint();
        // Ratings start at 3 and 3; first falls to 2, so second wins, then 2 and 2 tie to first.
        endpoints.reduceRating(first);
        Endpoint second = endpoints.getHighestRatedEndpoint();
        assertTrue(second instanceof DomainFrontingEndpoint);
        endpoints.reduceRating(second);
        assertSame(first, endpoints.getHighestRatedEndpoint());
        // First goes from 2 to 1 and is then killed; second drops to 1 and is the only one left.
        endpoints.reduceRating(first);
        endpoints.reduceRating(first);
        endpoints.reduceRating(second);
        assertSame(second, endpoints.getHighestRatedEndpoint());
        endpoints.killEndpoint(second);
        // Killing second empties the map; the next lookup refills it with new built-in objects, so
        // it is not the same first.
        assertNotSame(first, endpoints.getHighestRatedEndpoint());
    }
}
