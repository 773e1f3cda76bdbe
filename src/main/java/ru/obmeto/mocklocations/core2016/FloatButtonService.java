/*
 * Runs a draggable floating overlay that works as an on-screen joystick. While it is dragged, each
 * move broadcasts a Control holding the bearing from a center point to the view and a speed
 * fraction. On release the view snaps back and a zero control is broadcast. The center comes from
 * screen-size fractions (JoysticPosition) loaded from SettingsStore. Placement mode is started by
 * a double tap, by a broadcast or by a start command with msg 24, or its flag is set silently by
 * msg 21; the next drag then rewrites those fractions, and release saves them. onCreate builds the
 * window params, view, control, receivers and radius that every later handler relies on.
 */
package ru.obmeto.mocklocations.core2016;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.Vector3D;
import ru.obmeto.mocklocations.models.Control;
import ru.obmeto.mocklocations.models.JoysticPosition;

public class FloatButtonService extends Service {

    private LayoutInflater inflater;
    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View overlayView;
    private ImageView previewView;
    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver configReceiver;
    private SettingsStore storage;

    /**
     * The default is replaced in onCreate by applyJoystickPosition before the view is added.
     */
    private Vector3D center = new Vector3D(800.0, 1000.0, 0.0); // center of the joystick
    private Vector3D viewPosition = new Vector3D(0.0, 0.0, 0.0); // position of the joystick view on screen

    /**
     * Set at the end of onCreate and used as the divisor in relativeDistance, so a drag this far
     * from center means full speed.
     */
    private double joystickRadius; // radius of the joystick

    private Control control;
    private int[] timings = {0, 500};
    /**
     * Default fractions of screen width and height, kept only when nothing has been stored yet.
     */
    private JoysticPosition joystick = new JoysticPosition(0.7f, 0.45f);

    /**
     * True while the next drag should move the joystick home position instead of only steering.
     */
    private boolean awaitingPlacement = Boolean.FALSE;
    private long lastTapTime = 0;
    /**
     * Two taps closer than this many milliseconds start placement mode.
     */
    private final int tapIntervalMs = 700;
    private final int pollIntervalMs = 100;

    private Long startTime = 0l;
    private float opacity = (float) 0.7;
    /**
     * Set only by onStartCommand with msg 24, so the service stops itself once that placement is
     * released.
     */
    private Boolean stopWhenDone = false;

    /**
     * Per-gesture state lives in the anonymous listener, and is reset on every ACTION_DOWN.
     */
    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            private boolean isTap;
            private float startRawX;
            private float startRawY;
            private int startLayoutX;
            private int startLayoutY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A gesture counts as a tap only until the first ACTION_MOVE, so even a
                        // one-pixel move cancels it.
                        isTap = true;
                        startLayoutX = layoutParams.x;
                        startLayoutY = layoutParams.y;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        isTap = false;
                        // The position is taken from the offset at touch-down plus the raw screen
                        // displacement of the finger, so moving the view does not skew the deltas.
                        // For example, down at raw (500,900) with layout (800,1000), then a move
                        // to raw (560,880), gives layout (860,980).
                        layoutParams.x = startLayoutX + (int) (event.getRawX() - startRawX);
                        layoutParams.y = startLayoutY + (int) (event.getRawY() - startRawY);
                        viewPosition.setX(layoutParams.x);
                        viewPosition.setY(layoutParams.y);
                        windowManager.updateViewLayout(overlayView, layoutParams);

                        // In placement mode the stored fractions follow the view, but center
                        // itself only changes on release.
                        if (awaitingPlacement) {
                            updateJoystickFromView();
                        }

                        control.setAzimuth(center.bearingTo(viewPosition));
                        // Speed is the distance from center divided by the radius, capped at 1.0.
                        control.setPercentSpeed(relativeDistance(viewPosition));
                        broadcastControl(control);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Recomputing center from the fractions just written, before saving, makes
                        // the new home position take effect at once.
                        if (awaitingPlacement) {
                            applyJoystickPosition();
                            awaitingPlacement = Boolean.FALSE;
                            saveJoystick();
                            showNormalBackground();
                            Toast.makeText(context, R.string.joystick_position_changed, Toast.LENGTH_LONG).show();
                            if (stopWhenDone) {
                                stopSelf();
                            }
                        }

                        // Snapping back and broadcasting a zero azimuth and speed tells listeners
                        // that steering has stopped.
                        syncViewToCenter();
                        control.setAzimuth(0.0);
                        control.setPercentSpeed(0.0);
                        broadcastControl(control);

                        if (isTap) {
                            handleTap();
                        }
                        return true;
                }
                // Other actions are left unconsumed.
                return false;
            }
        };
    }

    /**
     * After a configuration change such as rotation, center is recomputed from the stored
     * fractions against the new screen size and the view is moved there.
     */
    private BroadcastReceiver createConfigReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                applyJoystickPosition();
                syncViewToCenter();
            }
        };
    }

    /**
     * Keeps the default fractions when nothing is stored under the key that saveJoystick writes.
     */
    private void loadJoystick() {
        JoysticPosition stored = (JoysticPosition) storage.getObject("joystic_position", JoysticPosition.class);
        if (stored != null) {
            joystick = stored;
        }
    }

    /**
     * Places the view's top-left offset at the current center and pushes the change to the window
     * manager.
     */
    private void updateLayoutPosition(Vector3D point) {
        layoutParams.x = (int) center.getX();
        layoutParams.y = (int) center.getY();
        windowManager.updateViewLayout(overlayView, layoutParams);
    }

    /**
     * For example, with a radius of 154, a point 77 pixels away gives 0.5, and one 300 pixels away
     * is clamped to 1.0.
     */
    private double relativeDistance(Vector3D point) {
        double value = point.distanceTo(center) / joystickRadius;
        if (value > 1.0) {
            value = 1.0;
        }
        return value;
    }

    /**
     * Uses TYPE_APPLICATION_OVERLAY on Android 8.0 and later and TYPE_PHONE before.
     * FLAG_NOT_FOCUSABLE lets key input reach the app underneath. TOP|LEFT gravity makes x and y
     * plain offsets from the top-left corner, matching the center coordinates.
     */
    private WindowManager.LayoutParams buildLayoutParams() {
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = (int) center.getX();
        params.y = (int) center.getY();
        return params;
    }

    private void syncViewToCenter() {
        updateLayoutPosition(center);
    }

    private void saveJoystick() {
        storage.putObject("joystic_position", joystick);
    }

    private void showPressedBackground() {
        overlayView.setBackgroundResource(R.drawable.custom_base_pressed);
    }

    private void showNormalBackground() {
        overlayView.setBackgroundResource(R.drawable.custom_base);
    }

    /**
     * For example, a 1080x1920 screen with fractions 0.7 and 0.45 gives a center of (756, 864).
     */
    private void applyJoystickPosition() {
        DisplayMetrics metrics = getScreenMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        center.setX(width * joystick.getWidthPercent());
        center.setY(height * joystick.getHeightPercent());
    }

    private double computeJoystickRadius() {
        DisplayMetrics metrics = getScreenMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // use the smaller screen side
        int referenceSize = width > height ? height : width;
        // Integer division, so a 1080-pixel side gives 154, not 154.28.
        return referenceSize / 7;
    }

    /**
     * The expression 1 - (width - x) / width equals x / width. So a view at x=540 on a
     * 1080-pixel-wide screen stores 0.5, and the same holds for y against the height.
     */
    private void updateJoystickFromView() {
        DisplayMetrics metrics = getScreenMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Fill parameters
        joystick.setWidthPercent(1.0 - (width - layoutParams.x) / (double) width);
        joystick.setHeightPercent(1.0 - (height - layoutParams.y) / (double) height);
    }

    private void startPlacementMode() {
        Toast.makeText(context, R.string.move_joystick_to_new_position, Toast.LENGTH_LONG).show();
        awaitingPlacement = Boolean.TRUE;
        showPressedBackground();
    }

    /**
     * For example, taps at 1000 ms and 1500 ms are 500 ms apart, which is under 700, so placement
     * starts. lastTapTime is updated on every tap, so each further quick tap starts placement
     * again.
     */
    private void handleTap() {
        long now = System.currentTimeMillis();
        if ((now - lastTapTime) < tapIntervalMs) {
            startPlacementMode();
        }
        lastTapTime = now;
    }

    /**
     * Values 1, 22 and 5 stop the service. Value 21 only sets the placement flag, without a toast
     * or a background change. Value 24 starts full placement mode. -10 is the fallback when the
     * extra is absent.
     */
    private BroadcastReceiver createMessageReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();

                if (extras.containsKey("msg")) {
                    if ((intent.getIntExtra("msg", -10) == 1) || (intent.getIntExtra("msg", -10) == 22)) {
                        stopSelf();
                    } else if (intent.getIntExtra("msg", -10) == 5) {
                        stopSelf();
                    }
                }
                if (extras.containsKey("msg") && (intent.getIntExtra("msg", -10) == 21)) {
                    awaitingPlacement = Boolean.TRUE;
                }
                if (extras.containsKey("msg") && (intent.getIntExtra("msg", -10) == 24)) {
                    startPlacementMode();
                }
            }
        };
    }

    private DisplayMetrics getScreenMetrics() {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * Sends each control as an extra on the "joystick_broadcast_name" action for whatever receiver
     * listens for it.
     */
    public void broadcastControl(Control control2) {
        Intent intent = new Intent("joystick_broadcast_name");
        intent.putExtra("joystick_control", control2);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only used in started mode.
        return null;
    }

    /**
     * The order matters. windowManager must exist before applyJoystickPosition reads screen
     * metrics, and center must be set before buildLayoutParams copies it into the initial x and y.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        storage = new SettingsStore(this);
        loadJoystick();

        control = new Control();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        applyJoystickPosition();

        overlayView = new ImageView(getApplicationContext());
        overlayView.setAlpha(opacity);
        showNormalBackground();
        overlayView.setOnTouchListener(createTouchListener());

        layoutParams = buildLayoutParams();
        windowManager.addView(overlayView, layoutParams);

        messageReceiver = createMessageReceiver();
        // Registered as not exported, so only broadcasts from within this app reach it.
        ContextCompat.registerReceiver(this, messageReceiver, new IntentFilter("com.example.fakegpsrouteandlocation.ServFL"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        configReceiver = createConfigReceiver();
        registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        joystickRadius = computeJoystickRadius();
    }

    /**
     * Removes the overlay window and unregisters both receivers that onCreate added.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (previewView != null) {
            windowManager.removeView(previewView);
        }
        if (overlayView != null) {
            windowManager.removeView(overlayView);
        }
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
        }
        if (configReceiver != null) {
            unregisterReceiver(configReceiver);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service.
        if (intent != null) {
            // Marks the session to stop after the placement started here is released.
            if (intent.getIntExtra("msg", -10) == 24) {
                stopWhenDone = Boolean.TRUE;
                startPlacementMode();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
