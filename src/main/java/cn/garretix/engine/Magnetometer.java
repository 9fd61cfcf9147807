/*
 * Streams readings from the device's default magnetic field sensor to an IOnUpdated callback;
 * NativeOnUpdated is the natively implemented receiver. The constructor looks up the sensor once.
 * open registers a listener at the given rate and returns an IClosable that unregisters it. It
 * returns null when there is no sensor or registration fails.
 */
package cn.garretix.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class Magnetometer
{
    public Magnetometer(Context context)
    {
        manager_ = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without a magnetic field sensor; isAvailable and open both check for
        // this.
        sensor_ = manager_.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public interface IOnUpdated
    {
        void invoke(float x, float y, float z, long timestamp);
    }

    public interface IClosable
    {
        void close();
    }

    public static class NativeOnUpdated implements IOnUpdated
    {

        @Override
        public native void invoke(float x, float y, float z, long timestamp);

        public long ptr;
    }

    /**
     * sensorDelay goes straight to registerListener, so it takes a SENSOR_DELAY_* constant or a
     * period in microseconds. Each call registers its own listener, so several sessions can run at
     * once.
     */
    public IClosable open(int sensorDelay, IOnUpdated onUpdated)
    {
        if (sensor_ == null)
        {
            return null;
        }
        SensorEventListener listener = new SensorEventListener()
        {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent)
            {
                // values holds the field strength in microtesla along x, y and z, and timestamp is
                // the event time in nanoseconds.
                onUpdated.invoke(sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2], sensorEvent.timestamp);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
            }
        };
        if (!manager_.registerListener(listener, sensor_, sensorDelay))
        {
            return null;
        }
        return new IClosable()
        {
            @Override
            public void close()
            {
                manager_.unregisterListener(listener);
            }
        };
    }

    public boolean isAvailable()
    {
        return sensor_ != null;
    }

    private SensorManager manager_;
    private Sensor sensor_;
}
