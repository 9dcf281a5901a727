package net.jalrono.free;

import java.lang.reflect.Field;

/**
 * The app as a fresh process starts it: Robolectric keeps static fields from one test to the next,
 * so the managers and the event bus are dropped before App.onCreate runs again.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        for (String name : new String[]{"api", "endpointManager", "authManager", "connectionManager"}) {
            clear(App.class, name);
        }
        clear(org.greenrobot.eventbus.EventBus.class, "defaultInstance");
        super.onCreate();
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
