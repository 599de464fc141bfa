/*
 * Posts a notification delivered inside a broadcast intent: the prebuilt Notification comes from
 * the NOTIFICATION_EXTRA parcelable and its id from NOTIFICATION_ID_KEY. On Android O and later it
 * first registers channel CHANNEL_ID, named with the NOTIFICATION_EXTRA string, at default
 * importance; registering an existing channel again on each broadcast does not add a duplicate.
 */
package mates.petru.smoquit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationPublisher extends BroadcastReceiver {
    public static String NOTIFICATION_ID_KEY = "smoquit_id";
    public static String NOTIFICATION_EXTRA = "smoquit";
    public static String CHANNEL_ID = "smoquit_chn";
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification =  intent.getParcelableExtra(NOTIFICATION_EXTRA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,NOTIFICATION_EXTRA, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing id extra defaults to 1, and notifying with an id that is already showing
        // replaces that notification.
        int id = intent.getIntExtra(NOTIFICATION_ID_KEY, 1);
        mNotificationManager.notify(id, notification);
    }
}
