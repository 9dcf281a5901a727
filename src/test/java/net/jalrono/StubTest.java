package net.jalrono;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.jalrono.api.ResponseListener;
import net.jalrono.auth.AuthResponseListener;
import net.jalrono.connection.ConnectionResponseListener;
import net.jalrono.free.App;
import net.jalrono.stubs.host.StubServer;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts on a reset stub server and ends once the app has no API call in flight, so no
 * late call reaches the next test's server state.
 */
public abstract class StubTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected int port;

    @Before
    public void resetStub() {
        port = StubServer.start();
        StubServer.admin("POST", "/admin/reset");
    }

    @After
    public void awaitCalls() throws Exception {
        OkHttpClient client = client();
        waitFor("the app's calls to end", () -> client.dispatcher().runningCallsCount() == 0);
    }

    protected static OkHttpClient client() throws Exception {
        Object o = App.getApi();
        for (String name : new String[]{"transport", "client"}) {
            Field field = o.getClass().getDeclaredField(name);
            field.setAccessible(true);
            o = field.get(o);
        }
        return (OkHttpClient) o;
    }

    /**
     * Polls for up to 15 s; the main looper's clock moves on, so delayed messages run too.
     */
    public static void waitFor(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 15000; ; LockSupport.parkNanos(50_000_000)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /**
     * Waits for the app to start its next screen and checks it is the given one.
     */
    protected Intent started(Class<?> screen) {
        Intent[] next = new Intent[1];
        waitFor(screen.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    public static int count(String path) throws Exception {
        return new JSONObject(StubServer.admin("GET", "/admin/requests")).getJSONObject("counts").optInt(path);
    }

    /**
     * A listener of every API call that notes each callback as name[arguments].
     */
    protected static ResponseListener recorder(List<String> calls) {
        return (ResponseListener) Proxy.newProxyInstance(StubTest.class.getClassLoader(),
                new Class<?>[]{AuthResponseListener.class, ConnectionResponseListener.class}, (p, m, a) -> {
                    calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                    return null;
                });
    }
}
