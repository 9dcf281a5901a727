/*
 * Robolectric tests of connecting from a tap on a country row, followed through ConnectorService,
 * OpenVpnService, the consent and ad screens, and StubServer. Robolectric does not run started
 * services or activities itself, so every poll in waitFor() first calls pump(). pump() destroys
 * stopped services, creates each requested service once and delivers each of its start intents,
 * builds ad screens at once, and queues every other started activity in opened for take() to
 * claim. Progress events arrive through the EventBus subscription and are kept in percents.
 * setUp() resets the server and the consent result, and tearDown() stops both services and waits
 * until neither runs, so no state carries over between tests.
 */
package net.jalrono.connection;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalrono.StubTest;
import net.jalrono.base.activities.NotificationActivity;
import net.jalrono.base.activities.StarterActivity;
import net.jalrono.base.utils.EventBus;
import net.jalrono.connection.ConnectionManager.State;
import net.jalrono.connection.activities.TunErrorActivity;
import net.jalrono.connection.activities.VpnServicePrepareActivity;
import net.jalrono.connection.models.Country;
import net.jalrono.connection.openvpn.OpenVpnService;
import net.jalrono.free.App;
import net.jalrono.free.Launch;
import net.jalrono.free.MainActivity;
import net.jalrono.free.R;
import net.jalrono.payment.activities.AdMobActivity;
import net.jalrono.settings.Preferences;
import net.jalrono.stubs.device.ShadowVpnBuilder;
import net.jalrono.stubs.host.StubServer;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connection jobs from a tap on a country row, with the app's services and screens run as the
 * system would run them, the stub server and the openvpn stand-in behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    /**
     * The key under which services holds ConnectorService's controller.
     */
    private static final String CS = ConnectorService.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live service controllers by class name. An entry exists from the first start until pump()
     * sees a stop or a self-stop, so containsKey(CS) means ConnectorService is running.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Activity intents the app started that take() has not yet claimed.
     */
    private final List<Intent> opened = new ArrayList<>();
    /**
     * AdMobActivity instances built by pump(), in the order they were started.
     */
    private final List<Activity> ads = new ArrayList<>();
    /**
     * Progress percents with consecutive repeats dropped, so events 10, 10, 20 are stored as [10,
     * 20].
     */
    private final List<Integer> percents = new ArrayList<>();
    /**
     * The class name of every delivered start command, repeats included, so openVpnStarts() can
     * count attempts.
     */
    private final List<String> started = new ArrayList<>();
    /**
     * Set by start(); tap() finds the country list in it.
     */
    private MainActivity main;

    /**
     * Lets the polled checks throw checked exceptions, which waitFor() wraps.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.admin("POST", "/admin/reset");
        // With a null result, VpnService.prepare() returns null, meaning consent is already given;
        // consentScreen() sets an intent to force the consent screen.
        ShadowVpnService.setPrepareResult(null);
        // Registering makes onEvent receive the progress events.
        EventBus.register(this);
    }

    @After
    public void tearDown() throws Exception {
        // The tun flag is static, so it is cleared here to keep a failure from leaking into the
        // next test.
        ShadowVpnBuilder.setTunUnavailable(false);
        ConnectorService.stop(app);
        OpenVpnService.stopService(app);
        // Polling runs pump(), which delivers the stop intents and destroys the controllers before
        // the next test begins.
        waitFor("openvpn to end", () -> !OpenVpnService.isRunning(app) && !services.containsKey(CS));
    }

    @Subscribe
    public void onEvent(ConnectionManager.ConnectionProgressChangedEvent e) {
        if (percents.isEmpty() || percents.get(percents.size() - 1) != e.percent) {
            percents.add(e.percent);
        }
    }

    @Test
    public void tapConnectsThroughAdAndConsentThenChecksIp() throws Exception {
        Preferences.putBoolean("net.jalrono.enable_malware_protection", false);
        VpnServicePrepareActivity consent = consentScreen();
        assertTrue(services.containsKey(CS));
        // The start is reported once, before consent is asked.
        assertEquals(1, reports("/connectionStart"));
        // Exactly one ad screen was shown, and it was already finishing by the time it was built.
        assertTrue(ads.size() == 1 && ads.get(0).isFinishing());

        // Clears the prepare result so that any later prepare() call finds consent given.
        ShadowVpnService.setPrepareResult(null);
        // Returns RESULT_OK for the intent the consent screen started, as if the user accepted.
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor("connected", () -> state() == State.CONNECTED);
        // After consent, no second ad is shown and no second start is reported.
        assertEquals(1, ads.size());
        assertEquals(1, reports("/connectionStart"));
        String config = config();
        // Checks the TLS setup: TCP with one retry, the local server and port, and the .p12
        // certificate from the cache.
        for (String line : new String[]{"proto tcp-client\nconnect-retry-max 1\n", "remote 127.0.0.1 41001\n",
                "pkcs12 " + cert() + "\n", "tls-client\n"}) {
            assertTrue(line, config.contains(line));
        }
        assertFalse("replay protection stays on", config.contains("no-replay"));
        assertTrue(new File(OpenVpnProtocol.getOpenVPNExecutablePath(app)).canExecute());
        // Progress climbs to 90 and then drops to 0 once connected.
        assertEquals("[10, 20, 40, 60, 80, 90, 0]", percents.toString());
        assertEquals(app.getString(R.string.connected), main.getSupportActionBar().getSubtitle());
        assertEquals("Germany, Frankfurt", notificationText(1943));

        // Advancing the main looper clock by one second runs work posted with a delay, after which
        // one /v2/disableDnsFilter report is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("DNS filter lifted after the IP check", () -> reports("/v2/disableDnsFilter") == 1);
    }

    @Test
    public void refusedConsentStopsConnectorService() throws Exception {
        VpnServicePrepareActivity consent = consentScreen();
        // RESULT_CANCELED acts as a refusal of consent.
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        waitFor("service stopped and disconnected", () -> !services.containsKey(CS) && state() == State.DISCONNECTED);
    }

    @Test
    public void switchingCountryReconnectsAndTappingConnectedOneDisconnects() throws Exception {
        start();
        connect("DE");
        // Tapping another country while connected to DE reconnects to NL.
        tap("NL");
        waitFor("connected to NL", () -> state() == State.CONNECTED
                && App.getConnectionManager().getConnectionContext().country.code.equals("NL"));
        // Tapping the connected country again disconnects and stops both services.
        tap("NL");
        waitFor("disconnected", () -> state() == State.DISCONNECTED && !OpenVpnService.isRunning(app));
        assertFalse(services.containsKey(CS));
        // There are two OpenVpnService starts: one for DE and one for NL.
        assertEquals(2, openVpnStarts());
    }

    @Test
    public void antiDpiConnectsWithPreSharedKeyOverUdp() throws Exception {
        Preferences.putBoolean("net.jalrono.use_antidpi", true);
        Preferences.putBoolean("net.jalrono.use_udp", true);
        start();
        connect("NL");
        assertEquals(1, StubTest.count("/v2/presharedConfig"));
        String config = config();
        // Anti-DPI over UDP uses a static key file, a point-to-point address pair and a default
        // route instead of the certificate.
        for (String line : new String[]{"proto udp\n", "secret " + OpenVpnProtocol.getPresharedKeyPath(app) + "\n",
                "ifconfig 10.9.0.2 10.9.0.1\n", "route 0.0.0.0 0.0.0.0\n"}) {
            assertTrue(line, config.contains(line));
        }
        assertFalse(config.contains("pkcs12"));
    }

    @Test
    public void failedPreSharedConfigEndsEachAttemptWithAReport() throws Exception {
        Preferences.putBoolean("net.jalrono.use_antidpi", true);
        // /v2/presharedConfig fails with 500 on every attempt.
        StubServer.admin("POST", "/admin/fail?path=/v2/presharedConfig&status=500");
        start();
        tap("NL");
        // Each of the three attempts ends with one connectionError report before the service
        // stops.
        waitFor("three failed attempts", () -> !services.containsKey(CS) && reports("/connectionError") == 3);
        assertEquals(State.DISCONNECTED, state());
        // OpenVPN never starts, because each attempt fails while fetching its config.
        assertEquals(0, openVpnStarts());
    }

    @Test
    public void tlsFailureSwitchesAntiDpiOnAndReconnectsWithPreSharedKey() throws Exception {
        Preferences.putBoolean("net.jalrono.use_udp", true);
        // tapDownServer() selects us-lax-1, which these tests expect never to connect.
        tapDownServer();
        waitFor("anti-DPI reconnect", () -> StubTest.count("/v2/presharedConfig") > 0);
        // The failure leads the app to switch anti-DPI on by itself.
        assertTrue(Preferences.getBoolean("net.jalrono.use_antidpi", false));
    }

    @Test
    public void unreachableServerGivesUpAfterThreeAttempts() throws Exception {
        tapDownServer();
        waitFor("three failed attempts", () -> !services.containsKey(CS) && reports("/connectionError") == 3);
        // The error reports carry the failing server's port.
        assertTrue(StubServer.admin("GET", "/admin/reports").contains("\"port\":\"41005\""));
        // OpenVpnService started once per attempt.
        assertEquals(3, openVpnStarts());
        assertEquals(State.DISCONNECTED, state());
    }

    @Test
    public void tunThatCannotBeOpenedShowsTunErrorOnEachOfThreeAttemptsWithInstallButton() throws Exception {
        // A static flag on the shadow builder makes establishing the tun fail.
        ShadowVpnBuilder.setTunUnavailable(true);
        start();
        tap("DE");
        waitFor("three attempts given up", () -> !services.containsKey(CS) && !OpenVpnService.isRunning(app));
        assertEquals(3, openVpnStarts());
        // Unlike an unreachable server, tun failures send no connectionError report.
        assertEquals(0, reports("/connectionError"));
        // take() claims the last matching intent, so the first two calls drop two of the three
        // TunErrorActivity intents and the third is built.
        take(TunErrorActivity.class);
        take(TunErrorActivity.class);
        Activity error = Robolectric.buildActivity(TunErrorActivity.class, take(TunErrorActivity.class)).setup().get();
        error.findViewById(R.id.buttonInstallTun).performClick();
        // The install button opens a market search.
        assertEquals("market://search?q=tun%20installer", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void lostNetworkStopsRetryAndServiceStartsAgainWhenItReturns() throws Exception {
        tapDownServer();
        // Dropping the network while retries run stops the service and marks a reconnect for
        // later.
        Launch.network(false);
        waitFor("service stopped", () -> !services.containsKey(CS));
        assertTrue(Preferences.getBoolean("net.jalrono.reconnect_on_network_up", false));
        assertEquals(app.getString(R.string.no_internet), notificationText(1919));

        Launch.network(true);
        // No waitFor() runs after the network returns, so pump() has not taken this start off the
        // queue and it can be read directly.
        assertEquals(CS, shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The reconnect flag is cleared once the restart has been requested.
        assertFalse(Preferences.getBoolean("net.jalrono.reconnect_on_network_up", false));
    }

    @Test
    public void notificationTapStartsTheAppOnlyWhenNoOtherScreenOfItRuns() throws Exception {
        consentScreen();
        // Sends the notification's content intent; the started NotificationActivity is then
        // claimed from opened.
        notification(1943).contentIntent.send();
        Intent tap = take(NotificationActivity.class);
        // The same intent is used twice: as task root the screen starts StarterActivity, and
        // otherwise it only finishes.
        for (boolean alone : new boolean[]{true, false}) {
            ActivityController<NotificationActivity> screen = Robolectric.buildActivity(NotificationActivity.class, tap);
            // The root flag is set before create(), because the screen is already finishing when
            // create() returns.
            shadowOf(screen.get()).setIsTaskRoot(alone);
            assertTrue(screen.create().get().isFinishing());
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(alone ? StarterActivity.class.getName() : null, next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void emptyPortFallsBackTo443() throws Exception {
        // An empty port string, with a log callback that does nothing, must be written as port
        // 443.
        new OpenVpnProtocol(app, s -> { }).connect(OpenVpnProtocol.Profile.openvpn("127.0.0.1", "", "s", "x.p12", false));
        assertTrue(config().contains("remote 127.0.0.1 443\n"));
    }

    /**
     * Runs the launch, builds MainActivity from the intent StarterActivity started, clears
     * percents so only the coming connection's progress is kept, and waits for countries and an
     * AVAILABLE ability.
     */
    private void start() throws Exception {
        Robolectric.buildActivity(StarterActivity.class).setup();
        main = Robolectric.buildActivity(MainActivity.class, take(MainActivity.class)).setup().get();
        percents.clear();
        waitFor("countries and certificate", () -> App.getConnectionManager().getCountries() != null
                && App.getConnectionManager().getConnectivityAbility() == ConnectionManager.ConnectionAbility.AVAILABLE);
    }

    private VpnServicePrepareActivity consentScreen() throws Exception {
        // A non-null prepare result means consent is needed, so tapping DE opens
        // VpnServicePrepareActivity.
        ShadowVpnService.setPrepareResult(new Intent());
        start();
        tap("DE");
        return Robolectric.buildActivity(VpnServicePrepareActivity.class, take(VpnServicePrepareActivity.class)).setup().get();
    }

    private void tapDownServer() throws Exception {
        // The selection is saved before start(), so the main screen loads with US and us-lax-1.
        Preferences.putString("net.jalrono.selected_country_code", "US");
        Preferences.putString("net.jalrono.selected_server_id", "us-lax-1");
        start();
        tap("US");
        // Waits only until ConnectorService runs and leaves the outcome of the retries to the
        // caller.
        waitFor("connector service", () -> services.containsKey(CS));
    }

    private void connect(String code) throws Exception {
        tap(code);
        waitFor("connected", () -> state() == State.CONNECTED);
    }

    /**
     * The index in getCountries() is used as the adapter position. An unknown code runs past the
     * end of the list and throws.
     */
    private void tap(String code) throws Exception {
        List<Country> countries = App.getConnectionManager().getCountries();
        int position = 0;
        while (!countries.get(position).code.equals(code)) {
            position++;
        }
        RecyclerView list = main.findViewById(R.id.countriesRecyclerView);
        list.scrollToPosition(position);
        // Idling lets the scroll lay out and bind the row before it is looked up and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private String notificationText(int id) {
        return notification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private int openVpnStarts() {
        return Collections.frequency(started, OpenVpnService.class.getName());
    }

    private State state() {
        return App.getConnectionManager().getState();
    }

    private String config() throws Exception {
        return new String(Files.readAllBytes(new File(OpenVpnProtocol.getOpenVPNConfigPath(app)).toPath()), "UTF-8");
    }

    private File cert() {
        // Takes the first .p12 file in the cache; the tests expect exactly one.
        return app.getCacheDir().listFiles((dir, name) -> name.endsWith(".p12"))[0];
    }

    /**
     * Counts occurrences of "path":"<path>" in the reports text. The -1 limit keeps trailing empty
     * pieces, so two matches give three pieces and the result is 2.
     */
    private int reports(String path) {
        return StubServer.admin("GET", "/admin/reports").split("\"path\":\"" + path + "\"", -1).length - 1;
    }

    /**
     * Polls until an opened intent for the class is found, then removes and returns the last
     * match; earlier matches stay queued.
     */
    private Intent take(Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            for (Intent intent : opened) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            // While nothing has matched, found[0] is null and remove(null) returns false, so
            // polling goes on.
            return opened.remove(found[0]);
        });
        return found[0];
    }

    /**
     * Polls for up to 15 s, running what the app started (as the system would) and its main looper.
     */
    private void waitFor(String what, Check check) {
        // Checked exceptions from pump() or the check are wrapped in IllegalStateException so they
        // can leave the lambda.
        StubTest.waitFor(what, () -> {
            try {
                pump();
                return check.ok();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        ShadowApplication system = shadowOf(app);
        // Stops are handled first, so a service stopped and started in the same pass gets a fresh
        // controller.
        for (Intent intent; (intent = system.getNextStoppedService()) != null; ) {
            end(intent.getComponent().getClassName());
        }
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            if (service == null) {
                // The first start creates the controller, and later starts reuse it.
                services.put(name, service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
            }
            started.add(name);
            // The start id is the running count of all starts, so each one is distinct.
            service.withIntent(intent).startCommand(0, started.size());
        }
        ServiceController<?> connector = services.get(CS);
        // A self-stop does not appear in the stopped-service queue, so it is read from the
        // service's shadow.
        if (connector != null && shadowOf(connector.get()).isStoppedBySelf()) {
            end(CS);
        }
        for (Intent intent; (intent = system.getNextStartedActivity()) != null; ) {
            // Ad screens are built at once, while every other activity waits in opened for take().
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AdMobActivity.class.getName())) {
                ads.add(Robolectric.buildActivity(AdMobActivity.class, intent).setup().get());
            } else {
                opened.add(intent);
            }
        }
    }

    /**
     * Removes and destroys the named controller; a name that is not running is ignored.
     */
    private void end(String name) {
        ServiceController<?> service = services.remove(name);
        if (service != null) {
            service.destroy();
        }
    }
}
