package ru.obmeto.mocklocations;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import ru.obmeto.mocklocations.models.Control;

/**
 * Mode 0 reads the gravity sensor. The mode 1 hooks are empty, so that mode never calls back. Set
 * the mode before start and leave it until stop, because stop dispatches on the current mode.
 */
public class AccelerometerTracker implements SensorEventListener {
    Context context;
    private int mode = 0;
    private SensorManager sensorManager;
    private ControlCallback callback;

    public AccelerometerTracker(Context context) {
        this.context = context;
    }

    private void startSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Gravity rather than the raw accelerometer. getDefaultSensor returns null on devices
        // without one.
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void startAlternate(Context context) {
        // Алтернативная реализация
    }


    private void stopAlternate(Context context) {
        // Для отключения алтернативной реализации
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void start(ControlCallback callback) {
        this.callback = callback;
        switch (mode) {
            case 0:
                startSensor(context);
                break;
            case 1:
                startAlternate(context);
                break;
        }
    }

    public void stop() {
        switch (mode) {
            case 0:
                // Calling stop in mode 0 before start leaves sensorManager null.
                sensorManager.unregisterListener(this);
                break;
            case 1:
                stopAlternate(context);
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Vector3D vec = new Vector3D();
        vec.setX(sensorEvent.values[0]);
        vec.setY(sensorEvent.values[1]);
        vec.setZ(sensorEvent.values[2]);

        // azimuth and length read only x and y, so negating z has no effect on the output.
        vec.negate();

        double azimuth = vec.azimuth();
        // The in-plane part of gravity over 9.8: about 0 lying flat and about 1 held upright.
        double magnitude = vec.length() / 9.8;

        callback.onControlChanged(new Control(azimuth, magnitude));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public interface ControlCallback {

        void onControlChanged(Control control);
    }
}//AccelerometerTracker
