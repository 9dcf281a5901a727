package net.jalrono.base.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastExtension {
    /**
     * Shows a toast from any thread by posting it to the main thread.
     */
    public static void showFromBackground(final Context context, final String text, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

    private ToastExtension() {
    }
}
