/*
 * Posts a status-bar notification that shows copied text in a custom layout; tapping it opens the
 * browser activity with the text as its url extra.
 */
package com.mx.garralia.clipboard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.mx.garralia.R;
import com.mx.brisarex.log.LogUtils;

public class ClipboardNotifier {

    public static void showNotification(Context context, String copiedText) {
        LogUtils.warn("ClipboardNotifier", "notifyClipboard");

        NotificationManager notifyManager = null;
        notifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder nc = new NotificationCompat.Builder(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.float_textcopied_layout);
        views.setTextViewText(R.id.content, copiedText);
        // 4096 + 16777216 = 16781312. This value serves as both the pending intent request code
        // and the notification id, so each new copy replaces the previous notification instead of
        // stacking.
        int requestCode = (1 << 12) + (1 << 24);
        Intent intent = buildOpenIntent(context, copiedText);
        // FLAG_UPDATE_CURRENT puts the new extras into any existing pending intent with the same
        // request code, so a tap opens the latest text.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        nc.setSmallIcon(R.drawable.clipboard_website_logo)
            .setTicker("打开复制的网址")
            .setWhen(System.currentTimeMillis())
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContent(views);
        Notification n = nc.build();
        n.contentIntent = pendingIntent;
        notifyManager.notify(requestCode, n);
    }

    private static Intent buildOpenIntent(Context context, String copiedText) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.mx.garralia.MxBrowserActivity");
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("url", copiedText);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }
}
