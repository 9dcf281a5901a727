package net.jalrono.base.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.jalrono.free.R;

/**
 * Intents that leave the app: the market, sharing and e-mail to support.
 */
public class Urls {
    private static final String SUPPORT_EMAIL = "support@jalrono.example";

    public static void openJalronoInTheMarket(Context context) {
        open(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
    }

    public static void openTunInstallerInTheMarket(Context context) {
        open(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=tun%20installer")));
    }

    public static void openShareUrl(Context context) {
        String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, url));
        open(context, Intent.createChooser(intent, context.getString(R.string.menu_share)));
    }

    /**
     * The username, which may be null, goes into the subject so support can find the account.
     */
    public static void sendEmailToSupportBanned(Context context, String username) {
        open(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + ": banned " + username));
    }

    private static void open(Context context, Intent intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
            // No app on the device handles it.
        }
    }

    private Urls() {
    }
}
