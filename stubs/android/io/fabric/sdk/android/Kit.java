package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's kit type (stubs/, see README).
 */
public abstract class Kit {
}
