/*
 * Broadcast receiver fired by the alarm that ClientUtils.createNotification sets. It reads the id
 * and texts from the extras, builds a tap intent for InitializerActivity, makes sure the channel
 * exists and posts the notification under that id.
 */
package com.synerio.recargadobleacuba.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.synerio.recargadobleacuba.activities.InitializerActivity;

/**
 * Shows a notification scheduled by ClientUtils.createNotification. Its tap opens the launch screen
 * as a notification open.
 */
public class NotificationReceiver extends BroadcastReceiver {

    static final String EXTRA_ID = "id";
    static final String EXTRA_TICKER = "ticker";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_MESSAGE = "message";
    private static final String CHANNEL_ID = "recargadobleacuba";

    @Override
    public void onReceive(Context context, Intent intent) {
        // 0 when the extra is missing. The same id is both the PendingIntent request code and the
        // notify id, so a later notification with this id replaces this one.
        int id = intent.getIntExtra(EXTRA_ID, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String message = intent.getStringExtra(EXTRA_MESSAGE);

        // NEW_TASK is needed to start an activity from outside one; SINGLE_TOP sends the intent to
        // onNewIntent if InitializerActivity is already on top.
        Intent open = new Intent(context, InitializerActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("notification", "" + id)
                .putExtra("title", title)
                .putExtra("msg", message)
                .putExtra("message", message);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Needs Android 8 or later. Creating a channel that already exists changes nothing, so
        // this runs on every broadcast with no effect after the first.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "RecargaDobleACuba", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setTicker(intent.getStringExtra(EXTRA_TICKER))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(id, notification);
    }
}
