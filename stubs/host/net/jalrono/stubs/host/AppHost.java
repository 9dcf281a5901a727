// The program's start: a stand-in for the phone that hosts the app; not a test. The README's start
// command runs it: it starts the stub server, launches the app's launcher activity, runs every
// activity and service the app starts, answers the VPN consent as a user would, taps a country to
// connect and again to disconnect, and prints what the screens show.
package net.jalrono.stubs.host;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.*;
import android.view.View.MeasureSpec;
import android.widget.*;

import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = net.jalrono.free.App.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    // The task's activities, top first; all but the top are stopped.
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> startIds = new HashMap<>();
    private final long begin = System.nanoTime();
    private long clock = begin;
    // What the toolbar, dialog, toast and notifications showed when last printed.
    private final Map<String, String> facts = new HashMap<>();
    private List<String> shown;

    @Test
    public void run() throws Exception {
        StubServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        launcher.setClassName(app, app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        runUntil(() -> rows() > 1, 20000);
        show();
        tapFirstCountry(() -> facts.get("toolbar").endsWith("| Connected") || services.isEmpty(), 60000);
        tapFirstCountry(services::isEmpty, 20000);
        say("end");
    }

    private void tapFirstCountry(BooleanSupplier done, long millis) throws Exception {
        if (rows() > 1) {
            say("tap on the row \"" + row(list().getChildAt(1)) + "\"");
            list().getChildAt(1).performClick();
            runUntil(done, millis);
            show();
        }
    }

    // Runs the phone until done holds and nothing new has happened for 1.5 s, or millis have passed.
    private void runUntil(BooleanSupplier done, long millis) throws Exception {
        long start = System.currentTimeMillis();
        long quiet = start;
        while (!done.getAsBoolean() || System.currentTimeMillis() - quiet < 1500) {
            if (System.currentTimeMillis() - start > millis) {
                say("gave up waiting after " + millis / 1000 + " s");
                return;
            }
            Thread.sleep(50);
            if (pump()) {
                quiet = System.currentTimeMillis();
            }
        }
    }

    // One turn of the phone: the main looper runs up to the real time passed, then the host runs what
    // the app started and ends what it stopped or finished. True if anything new happened.
    private boolean pump() throws Exception {
        long now = System.nanoTime();
        // Main-looper tasks run only when pump is called, about every 50 ms, by catching the
        // looper up to the real time passed; a device's looper runs each task as soon as it comes
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        boolean acted = false;
        // Every started intent becomes a new screen on top. Launch flags such as
        // FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP, which Android honours, are ignored
        // here; the only flag checked is NO_HISTORY on the screen below.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; acted = true) {
            startActivity(intent);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            acted |= endService(intent.getComponent().getClassName(), "stopService");
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; acted = true) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                services.put(name, Robolectric.buildService(type, intent).create());
                say("service " + type.getSimpleName() + " started");
            }
            services.get(name).withIntent(intent).startCommand(0, startIds.merge(name, 1, Integer::sum));
        }
        for (String name : new ArrayList<>(services.keySet())) {
            ShadowService service = shadowOf(services.get(name).get());
            int id = service.getStopSelfId();
            if (service.isStoppedBySelf() && (id == 0 || id == startIds.get(name))) {
                acted |= endService(name, "stopSelf");
            }
        }
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                boolean top = screen == screens.peek();
                screens.remove(screen);
                (top ? screen.pause().stop() : screen).destroy();
                say("screen " + screen.get().getClass().getSimpleName() + " closed");
                if (top && !screens.isEmpty()) {
                    screens.peek().restart().resume();
                }
                acted = true;
            }
        }
        return report() | acted;
    }

    private void startActivity(Intent intent) throws Exception {
        ActivityController<? extends Activity> below = screens.peek();
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            // Screens of other packages are never opened here, whereas Android would start them.
            // The one exception is the VPN consent screen, recognised by VpnService.prepare still
            // returning an intent while an app screen is open.
            if (below == null || VpnService.prepare(app) == null) {
                say("not the app's screen, not shown: " + intent);
                return;
            }
            // The system's VPN consent dialog over the screen that asked; the user taps OK.
            say("system screen: VPN connection request; the user taps OK");
            below.pause();
            // Android shows the consent dialog and waits for the user; here the answer is always
            // OK. Clearing the prepare result makes later prepare calls return null, as they do
            // after consent has been given.
            ShadowVpnService.setPrepareResult(null);
            shadowOf(below.get()).receiveResult(intent, Activity.RESULT_OK, null);
            below.resume();
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        if (below != null) {
            below.stop();
            // A screen started with NO_HISTORY is dropped once the user leaves it.
            if ((below.get().getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
                below.get().finish();
            }
        }
        screens.push(screen);
        say("screen " + type.getSimpleName() + " opened");
        show();
    }

    private boolean endService(String name, String how) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            startIds.remove(name);
            service.destroy();
            say("service " + service.get().getClass().getSimpleName() + " ended (" + how + ")");
        }
        return service != null;
    }

    // Prints what changed around the screen: the toolbar, a dialog, a toast, the notifications.
    private boolean report() {
        Map<String, String> now = new LinkedHashMap<>();
        Toolbar bar = screens.isEmpty() ? null : find(screens.peek().get().getWindow().getDecorView(), Toolbar.class);
        now.put("toolbar", bar == null ? "" : title(bar));
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> lines = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            describe(dialog.getWindow().getDecorView(), lines);
        }
        now.put("dialog", lines.isEmpty() ? "none" : String.join(" / ", lines));
        int toasts = ShadowToast.shownToastCount();
        now.put("toast", toasts == 0 ? "none" : "#" + toasts + " " + ShadowToast.getTextOfLatestToast());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        now.put("notifications", Arrays.stream(shadowOf(manager).getActiveNotifications()).map(note -> "[" + note.getId()
                + ": " + note.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                + " - " + note.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) + "]")
                .collect(Collectors.joining(" ")).replaceFirst("^$", "none"));
        boolean changed = false;
        for (Map.Entry<String, String> fact : now.entrySet()) {
            if (!fact.getValue().equals(facts.put(fact.getKey(), fact.getValue()))) {
                say(fact.getKey() + ": " + fact.getValue());
                changed = true;
            }
        }
        return changed;
    }

    // Prints the top screen, unless it shows what it showed last time.
    private void show() throws Exception {
        Activity activity = screens.peek().get();
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        decor.measure(MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        List<String> lines = new ArrayList<>();
        lines.add("--- " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        describe(decor, lines);
        if (lines.equals(shown)) {
            return;
        }
        shown = lines;
        say(String.join("\n      ", lines));
    }

    private void describe(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Toolbar) {
            lines.add("toolbar: " + title((Toolbar) view));
        } else if (view instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) view).getChildCount(); i++) {
                lines.add("row " + i + ": " + row(((RecyclerView) view).getChildAt(i)));
            }
        } else if (view instanceof ProgressBar) {
            lines.add("(progress)");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            lines.add((view instanceof Button ? "button: " : "text: ") + ((TextView) view).getText());
        } else if (view.getId() == net.jalrono.free.R.id.checkImageView) {
            lines.add("(check)");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    private String row(View view) {
        List<String> parts = new ArrayList<>();
        describe(view, parts);
        return String.join(" ", parts).replace("text: ", "");
    }

    private static String title(Toolbar bar) {
        return bar.getTitle() + " | " + (bar.getSubtitle() == null ? "" : bar.getSubtitle());
    }

    private RecyclerView list() {
        return screens.isEmpty() ? null : find(screens.peek().get().getWindow().getDecorView(), RecyclerView.class);
    }

    private int rows() {
        return list() == null ? 0 : list().getChildCount();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void say(String line) {
        System.out.printf("[host %5.1f s] %s%n", (System.nanoTime() - begin) / 1e9, line);
    }
}
