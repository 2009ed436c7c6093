/*
 * Turns a compass dial so it keeps pointing north, using the accelerometer and the magnetometer.
 * onCreate looks up both sensors and swaps in a different background when the caller passes
 * IS_LED_ON as true. onResume registers for both sensors and onPause drops them, so readings
 * arrive only while this screen is in front. Each reading refreshes one of two cached vectors.
 * Once both exist, every reading recomputes the rotation matrix and the azimuth, and sets the dial
 * from them.
 */
package pl.alsazo.candyflashlight;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/**
 * Full-screen compass. The dial turns by minus the heading, as on the main screen.
 */
public class Compass extends AppCompatActivity implements SensorEventListener {

    ImageView compassImage;
    private SensorManager sensorManager;
    Sensor accelerometer,
            magnetometer;
    float[] accelValues,
            magnetValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);
        compassImage = findViewById(R.id.compassImage);
        // The main screen tells whether its LED stays lit meanwhile.
        if (getIntent().getBooleanExtra("IS_LED_ON", false)) {
            findViewById(R.id.compassScreen).setBackgroundResource(R.drawable.bg);
        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    public void onResume() {
        super.onResume();
        // SENSOR_DELAY_GAME gives updates often enough for the dial to move smoothly. Both sensors
        // report to this same listener, which tells them apart by type.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering without naming a sensor drops this listener from both sensors at once.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the latest vector of each sensor is kept. The dial cannot move until each sensor
        // has reported at least once.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelValues = event.values;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetValues = event.values;
        }
        float R[] = new float[9];
        // getRotationMatrix returns false when the two vectors cannot give an orientation, for
        // example in free fall. In that case the dial stays where it was.
        if (accelValues != null && magnetValues != null
                && SensorManager.getRotationMatrix(R, null, accelValues, magnetValues)) {
            float orientation[] = new float[3];
            SensorManager.getOrientation(R, orientation);
            // orientation[0] is the azimuth in radians, and it is negative west of north. Negating
            // it keeps north on the dial fixed: a heading of -45 degrees rotates the image 45
            // degrees clockwise.
            compassImage.setRotation(-(float) Math.toDegrees(orientation[0]));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
