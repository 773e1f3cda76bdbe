/*
 * Builds and posts the notifications of a foreground service. Each public show method picks a
 * message string and a target intent. buildNotification then makes an ongoing notification that
 * opens that intent and can carry play, pause and stop buttons, which send broadcasts carrying
 * codes 4, 3 and 5. Status messages replace one another under NotificationHelper.NOTIFICATION_ID
 * through startForeground. The settings warning, which opens developer options, is posted
 * separately under NOTIFICATION_ERROR_ID at most once a minute, and cancelNotification removes it.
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

public class ServiceNotifier {

    private Context context;
    private Service service;

    private NotificationManagerCompat notificationCompat;
    /**
     * Time in milliseconds of the last settings warning; starting at 0 lets the first call post.
     */
    private long lastNeedSettingsNotice = 0;
    private final Files files;

    public ServiceNotifier(Context ctx, Service service) {
        this.context = ctx;
        this.service = service;
        this.files = new Files(ctx);
        this.notificationCompat = NotificationManagerCompat.from(service);
    }

    private int getIconResource() {
        // The hide-icon setting switches the small icon shown in the status bar.
        return files.isHideIconEnabled() ? R.drawable.ic_hide_icon_2018 : R.drawable.ic_icon;
    }

    private Notification buildNotification(String text, boolean withActions, Intent intent) {
        PendingIntent activityIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = createBuilder();
        builder
                .setContentIntent(activityIntent)
                .setOngoing(true)
                .setSmallIcon(getIconResource())
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(text);

        if (withActions) {
            String button = context.getResources().getString(R.string.play);

            // Each code serves as both the "msg" extra and the broadcast request code. The
            // distinct request codes keep the three PendingIntents apart, since intents that
            // differ only in extras would otherwise match.
            int REQUEST_PLAY = 4;
            int REQUEST_PAUSE = 3;
            int REQUEST_STOP = 5;

            builder
                    .addAction(R.drawable.ic_menu_play1, button,
                            createActionIntent(REQUEST_PLAY))
                    .addAction(R.drawable.ic_menu_pause, context.getString(R.string.pause),
                            createActionIntent(REQUEST_PAUSE))
                    .addAction(R.drawable.ic_menu_stop, context.getResources().getString(R.string.stop),
                            createActionIntent(REQUEST_STOP));
        }

        Notification notification = builder.build();
        applyDefaults(notification);
        return notification;
    }

    private NotificationCompat.Builder createBuilder() {
        // From Android 8.0 a notification needs a channel. Creating a channel again with an id
        // that already exists does not add a second one, so this is repeated on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "com.example.simpleapp";
            String channelName = "My Background Service";
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                    channelName, NotificationManager.IMPORTANCE_HIGH);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            return new NotificationCompat.Builder(service, CHANNEL_ID);
        }
        return new NotificationCompat.Builder(context);
    }

    private PendingIntent createActionIntent(int action) {
        String ACTION_NAME = "com.example.fakegpsrouteandlocation.ServFL";
        Intent intent = new Intent(ACTION_NAME);
        intent.putExtra("msg", action);
        // The action code is also the request code, so each button has its own PendingIntent.
        return PendingIntent.getBroadcast(context, action, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private void applyDefaults(Notification notification) {
        if (files.isNotificationSoundEnabled()) {
            // When sound is enabled, defaults is overwritten with sound alone; otherwise it keeps
            // the builder's value.
            notification.defaults = Notification.DEFAULT_SOUND;
        }
    }

    public void cancelNotification() {
        // Only the warning notification is removed; the foreground notification under
        // NOTIFICATION_ID stays.
        NotificationManagerCompat.from(service).cancel(NotificationHelper.NOTIFICATION_ERROR_ID);
    }

    public void showArrival() {
        String text = context.getResources().getString(R.string.arrival_notification);
        Intent intent = new Intent(context, MainActivity.class);
        // Calling startForeground again with the same id swaps the text of the existing foreground
        // notification instead of adding another.
        service.startForeground(NotificationHelper.NOTIFICATION_ID, buildNotification(text, true, intent));
    }

    public void showRouteEnd() {
        String text = context.getResources().getString(R.string.end_route_message);
        Intent intent = new Intent(context, MainActivity.class);
        service.startForeground(NotificationHelper.NOTIFICATION_ID, buildNotification(text, false, intent));
    }

    public void showLocationSettingsNeeded() {
        long now = System.currentTimeMillis();
        // Throttle: after a warning at 1,000,000 ms, calls up to 1,060,000 are skipped and one at
        // 1,060,001 posts.
        if (now <= lastNeedSettingsNotice + 60000L) {
            return;
        }
        String text = context.getResources().getString(R.string.need_turn_on_moc_loc_notification);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        NotificationManagerCompat.from(service).notify(NotificationHelper.NOTIFICATION_ERROR_ID, buildNotification(text, false, intent));
        // The time is recorded only after posting, so skipped calls do not extend the quiet
        // period.
        lastNeedSettingsNotice = now;
    }

    public void showStart() {
        String text = context.getResources().getString(R.string.mock_location_start);
        Intent intent = new Intent(context, MainActivity.class);
        // Start and continue messages carry the control buttons, like arrival; route end, joystick
        // and fixed-location messages do not.
        service.startForeground(NotificationHelper.NOTIFICATION_ID, buildNotification(text, true, intent));
    }

    public void showJoystickNotification() {
        String text = context.getResources().getString(R.string.joystick_notification);
        Intent intent = new Intent(context, MainActivity.class);
        service.startForeground(NotificationHelper.NOTIFICATION_ID, buildNotification(text, false, intent));
    }

    public void showFixedLocationNotification() {
        String text = context.getResources().getString(R.string.fixed_location_notification);
        Intent intent = new Intent(context, MainActivity.class);
        service.startForeground(NotificationHelper.NOTIFICATION_ID, buildNotification(text, false, intent));
    }

    public void showContinued() {
        String text = context.getResources().getString(R.string.continued_movement);
        Intent intent = new Intent(context, MainActivity.class);
        service.startForeground(NotificationHelper.NOTIFICATION_ID, buildNotification(text, true, intent));
    }
}
