/*
 * Robolectric tests of the sign-in path that StarterActivity runs at launch: registration on a
 * first launch, renewal of an expired short token, a retry after registration fails, the
 * banned-device screen, and a call sent again after its token is rejected. Each test starts
 * StarterActivity through launch(), waits for the screen it hands over to with the inherited
 * started() helper, and then checks the request counts that count() reports. stored() seeds
 * Preferences before the launch, so that test starts from an already registered device.
 */
package net.jalrono.auth;

import android.content.Intent;

import net.jalrono.StubTest;
import net.jalrono.auth.activities.BannedActivity;
import net.jalrono.auth.activities.RegisterUnavailableActivity;
import net.jalrono.base.activities.StarterActivity;
import net.jalrono.free.App;
import net.jalrono.free.MainActivity;
import net.jalrono.free.R;
import net.jalrono.settings.Preferences;
import net.jalrono.stubs.host.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StubTest {
    private ActivityController<StarterActivity> launch() {
        // setup() runs create, start and resume, so StarterActivity has begun its sign-in work
        // before this returns.
        return Robolectric.buildActivity(StarterActivity.class).setup();
    }

    /**
     * A device the server knows, stored as AuthManager.save() leaves it, with the given short token.
     */
    private void stored(String token, long deadline) throws Exception {
        // Registers dev-1 through StubServer.admin so the server knows the device, then reads the
        // permanent token and username from the "response" object.
        JSONObject user = new JSONObject(StubServer.admin("POST", "/v2/register?deviceId=dev-1")).getJSONObject("response");
        // commit() writes synchronously, so every key is in place before the test launches.
        Preferences.instance().edit().putString("net.jalrono.token2", "dev-1")
                .putString("net.jalrono.token1", user.getString("permanentToken"))
                .putString("net.jalrono.username", user.getString("username"))
                .putString("net.jalrono.token", token).putLong("net.jalrono.token_death_time", deadline).commit();
    }

    @Test
    public void firstLaunchRegistersAndOpensMain() throws Exception {
        ActivityController<StarterActivity> starter = launch();
        started(MainActivity.class);
        assertTrue(starter.get().isFinishing());
        // A single register call, and a stored permanent token afterwards, show that the first
        // launch registered once and saved the result.
        assertEquals(1, count("/v2/register"));
        assertNotNull(Preferences.getString("net.jalrono.token1", null));
    }

    @Test
    public void laterLaunchRenewsTheTokenWithoutRegistering() throws Exception {
        // A deadline one second in the past makes the stored short token expired.
        stored("expired", System.currentTimeMillis() - 1000);
        launch();
        started(MainActivity.class);
        // The one register request is the one stored() sent itself, so the launch added none and
        // only renewed.
        assertEquals(1, count("/v2/register"));
        assertEquals(1, count("/v2/tokenRenew"));
    }

    @Test
    public void registrationUnavailableThenRetryReachesMain() throws Exception {
        // Every register call fails with a 500 until this is changed, so the launch lands on
        // RegisterUnavailableActivity.
        StubServer.admin("POST", "/admin/fail?path=/v2/register&status=500");
        ActivityController<StarterActivity> starter = launch();
        Intent unavailable = started(RegisterUnavailableActivity.class);
        starter.pause().stop().destroy();
        StubServer.admin("POST", "/admin/fail?path=/v2/register&status=0");
        Robolectric.buildActivity(RegisterUnavailableActivity.class, unavailable).setup().get()
                .findViewById(R.id.retryButton).performClick();
        // The retry button starts StarterActivity again; building it from that intent runs sign-in
        // a second time.
        Robolectric.buildActivity(StarterActivity.class, started(StarterActivity.class)).setup();
        started(MainActivity.class);
        // There are two register requests: the failed first one and the one made by the retry.
        assertEquals(2, count("/v2/register"));
    }

    @Test
    public void bannedDeviceGetsBannedScreenWithSupportMail() {
        Preferences.putString("net.jalrono.token2", "banned-device-0001");
        launch();
        Robolectric.buildActivity(BannedActivity.class, started(BannedActivity.class)).setup().get()
                .findViewById(R.id.supportButton).performClick();
        // The support button's intent is read from the application shadow, where started
        // activities queue.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void invalidTokenIsRenewedAndTheCallSentAgain() throws Exception {
        // A deadline an hour ahead keeps "wrong" from counting as expired, so it is only found bad
        // once it is used.
        stored("wrong", System.currentTimeMillis() + 3_600_000);
        launch();
        started(MainActivity.class);
        // The country list loads only after the rejected call has been renewed and sent again.
        waitFor("the country list", () -> App.getConnectionManager().getCountries() != null);
        assertTrue(count("/v2/tokenRenew") > 0);
        // More than one /v2/connections request shows that the call was repeated after the renew.
        assertTrue(count("/v2/connections") > 1);
    }
}
