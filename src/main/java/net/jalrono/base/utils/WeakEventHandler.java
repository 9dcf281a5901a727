package net.jalrono.base.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner weakly, so a pending message does not keep the owner
 * alive. Messages that arrive after the owner is gone are dropped.
 */
public abstract class WeakEventHandler<T> extends Handler {
    private final WeakReference<T> owner;

    public WeakEventHandler(T owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        T owner = this.owner.get();
        if (owner != null) {
            handleEvent(owner, msg.what, msg.getData());
        }
    }

    public abstract void handleEvent(T owner, int what, Bundle data);
}
