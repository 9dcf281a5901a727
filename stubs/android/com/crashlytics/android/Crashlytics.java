package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit (stubs/, see README).
 */
public class Crashlytics extends Kit {
}
