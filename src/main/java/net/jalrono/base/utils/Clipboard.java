/*
 * Copies plain text to the system clipboard, turning a missing service or a failure into false
 * rather than an exception.
 */
package net.jalrono.base.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class Clipboard {
    /**
     * Returns false when there is no clipboard or it refuses the text.
     */
    public static boolean setText(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        try {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private Clipboard() {
    }
}
