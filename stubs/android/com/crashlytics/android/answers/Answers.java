package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Answers kit (stubs/, see README).
 */
public class Answers extends Kit {
}
