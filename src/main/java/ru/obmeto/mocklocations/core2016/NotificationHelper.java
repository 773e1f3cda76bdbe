/*
 * Builds and posts the service's status notifications. Every route-state message goes through
 * startForeground under one shared id, so each call replaces the current foreground notification
 * in place. The mock-location warning uses a second id so it can sit beside that notification.
 * Each notification is assembled by getNotification: it takes a builder from
 * getNotificationBuilder, attaches a tap target and, for changeable states, play, pause and stop
 * buttons that broadcast command codes. It then applies the user's sound choice read through
 * Files.
 */
package ru.obmeto.mocklocations.core2016;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ru.obmeto.mocklocations.Files;
import ru.obmeto.mocklocations.MainActivity;
import ru.obmeto.mocklocations.R;

public class NotificationHelper {
    static final int NOTIFICATION_ID = 734345652;
    static final int NOTIFICATION_ERROR_ID = 734_345_667;

    private Context context;

    private NotificationManagerCompat manager;
    private final Service service;
    private final Files mFiles;
    /**
     * Time in milliseconds when the mock-location warning was last shown; starting at 0 means the
     * first warning is never throttled.
     */
    private long lastTime = 0;

    public NotificationHelper(Context context, Service service) {
        this.context = context;
        this.service = service;
        mFiles = new Files(this.context);
        manager = NotificationManagerCompat.from(service);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder nb;
        // From API 26 a notification must name a channel, so one is created on every call;
        // creating a channel whose id already exists doesn't throw, so repeating it is allowed,
        // while older versions use the channel-less builder.
        if (Build.VERSION.SDK_INT >= 26) {
            String CHANNEL_ID = "com.example.simpleapp";
            NotificationChannel chan;

            chan = new NotificationChannel(CHANNEL_ID, "My Background Service", NotificationManager.IMPORTANCE_HIGH);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            nb = new NotificationCompat.Builder(service, CHANNEL_ID);
        } else
            nb = new NotificationCompat.Builder(context);
        return nb;
    }


    private Notification getNotification(String message, boolean canChange, Intent intentForActivity) {
        // Request code 0 with FLAG_UPDATE_CURRENT: a later call with a matching intent (same
        // action and component) reuses this PendingIntent and only updates its extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentForActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = getNotificationBuilder();

        builder.setContentIntent(pIntent).setOngoing(true)
                .setSmallIcon(getIconImage()).setTicker(message).setWhen(System.currentTimeMillis())
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(message);

        // Play / pause / stop controls broadcast their command code to the service
        if (canChange)
            builder.addAction(R.drawable.ic_menu_play1, context.getResources().getString(R.string.play), getPendingIntent(4))
                    .addAction(R.drawable.ic_menu_pause, context.getString(R.string.pause), getPendingIntent(3))
                    .addAction(R.drawable.ic_menu_stop, context.getResources().getString(R.string.stop), getPendingIntent(5));

        Notification notification = builder.build();

        setSoundNotification(notification);

        return notification;
    }

    /**
     * The command doubles as the request code, so play (4), pause (3) and stop (5) get three
     * distinct PendingIntents; with one shared code and FLAG_UPDATE_CURRENT they would collapse
     * into one, and every button would send the last extra written.
     */
    private PendingIntent getPendingIntent(int command) {
        Intent intent;
        intent = new Intent("com.example.fakegpsrouteandlocation.ServFL");
        intent.putExtra("msg", command);

        return PendingIntent.getBroadcast(context, command, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    private int getIconImage() {
        if (mFiles.isHideIconEnabled())
            return R.drawable.ic_hide_icon_2018;

        return R.drawable.ic_icon;
    }

    private void setSoundNotification(Notification n) {
        if (mFiles.isNotificationSoundEnabled()) {
            // Runs after build, so it replaces the notification's defaults flags with sound alone.
            n.defaults = Notification.DEFAULT_SOUND;
        }
    }

    private void Notify(Notification notification) {
        manager.notify(NOTIFICATION_ID, notification);
    }

    public void sendStartNotification() {
        service.startForeground(NOTIFICATION_ID, getNotification(context.getResources().getString(R.string.mock_location_start), true, new Intent(context, MainActivity.class)));
    }

    public void sendArrivalNotification() {
        service.startForeground(NOTIFICATION_ID, getNotification(context.getResources().getString(R.string.arrival_notification), true, new Intent(context, MainActivity.class)));
    }

    public void sendСontinuedNotification() {
        service.startForeground(NOTIFICATION_ID, getNotification(context.getResources().getString(R.string.continued_movement), true, new Intent(context, MainActivity.class)));
    }

    public void sendEndParkingNotification() {
        // Passes false, so the finished-route notification carries no play, pause or stop buttons.
        service.startForeground(NOTIFICATION_ID, getNotification(context.getResources().getString(R.string.end_route_message), false, new Intent(context, MainActivity.class)));
    }

    public void sendNeedAllowMockLocNotification() {
        long now = System.currentTimeMillis();
        // Show at most once per minute
        if (now > lastTime + 60_000) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(service);
            // Uses the separate error id so the warning doesn't replace the foreground
            // notification; tapping it opens the developer settings screen.
            manager.notify(NOTIFICATION_ERROR_ID, getNotification(context.getResources().getString(R.string.need_turn_on_moc_loc_notification), false, new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)));
            // lastTime moves only when a warning is shown: with one shown at t, a call at t+30 s
            // is skipped and a call at t+61 s goes through.
            lastTime = now;
        }
    }

    public void removeNeedAllowMockLocNotification() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(service);
        // Cancelling an id that isn't showing does nothing, so this may be called at any time.
        manager.cancel(NOTIFICATION_ERROR_ID);
    }


}
