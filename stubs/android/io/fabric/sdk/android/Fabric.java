package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (stubs/, see README): crash and usage reporting are not sent anywhere, so
 * starting the kits does nothing.
 */
public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
