/*
 * Runs a flashlight screen that lights the camera LED through FlashController, fills the screen
 * with a chosen colour, or does both, as selected by lightMode. A press on the switch button
 * either lights steadily through turnOn or starts a flashing loop in which blink and scheduleBlink
 * repost each other on the shared handler until torchOn goes false; stopLight ends either one.
 * Sound, vibration, auto-on, screen colour, the ad opt-out and a launch counter are kept in the
 * activity's SharedPreferences and decide what onCreate sets up. Accelerometer and magnetometer
 * events turn the compass button, which opens the Compass activity, sometimes after an
 * interstitial that a loading dialog waits up to five seconds for. Consent callbacks choose
 * personalized or non-personalized ad requests, and onPause finishes the activity unless
 * finishOnPause was cleared, the compass was opened, or the torch is on in an LED mode.
 */
package pl.alsazo.candyflashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implements SensorEventListener so onResume can register the activity itself for both motion
 * sensors and onPause can unregister it.
 */
public class FullscreenActivity extends AppCompatActivity implements SensorEventListener {

    ImageButton colorPickerButton,
            showOptionButton;
    /**
     * Holds the last toast built from an exception message in blink or in the switch touch
     * handler.
     */
    Toast toast;
    LinearLayout modeLayout, settingLayout;
    ImageButton compassButton;
    Spinner colorSpinner;
    AlertDialog loadingDialog;
    ConsentForm consentForm;
    ConsentInformation consentInformation;


    /* Options */
    //Status variable
    Boolean soundOn,
            vibrateOn,
            autoOn;
    /**
     * Its progress becomes blinkFrequency; 0 means a steady light and any higher value means
     * flashing.
     */
    SeekBar freqSeekBar;

    /**
     * Forced to 2 in onCreate when no usable LED exists, and again whenever turning the LED on
     * reports failure.
     */
    int lightMode = 1; // 1 = LED light, 2 = screen light, 3 = screen and LED light
    /**
     * Set only by toggleBlink; the switch touch handler reads it to choose between starting the
     * blink loop and calling turnOn.
     */
    int blinkMode = 0; // 0 = steady light, 1 = flashing light
    /**
     * Persisted launch count under "viewCounter"; showRateDialog moves it to 100 or 103, and
     * canShowAds and the rate-dialog trigger test its ranges.
     */
    int viewCounter;
    /**
     * scheduleBlink divides its on and off delays by (blinkFrequency + 1) / 2, so higher values
     * flash faster.
     */
    int blinkFrequency = 0;
    /**
     * Colour painted on screenLayout in screen modes; loaded from preferences only when an LED is
     * available, otherwise white.
     */
    int screenColor;
    //sensors
    Sensor accelerometer,
            magnetometer;
    /**
     * Hold the latest value arrays from each sensor; the compass maths waits until both have
     * arrived at least once.
     */
    float[] accelValues,
            magnetValues;
    /**
     * Analytics tracker taken from AnalyticsApplication and used for screen views and consent
     * events.
     */
    private Tracker mTracker;

    /**
     * It will turn on led light but it can also turn on screen light
     */
    private void turnOn() {
        // Marks the torch as on before the mode switch so the fallback below and any later blink
        // step see the user's intent.
        torchOn = true;
        // Mode 1 lights the LED with the lit background, or falls back to the screen when there is
        // no flash; mode 3 tries the LED and always lights the screen as well.
        switch (lightMode) {
            case 1://"LED Light"
                if (flashAvailable) {
                    ledReady = flashController.turnLedOn();
                    screenLayout.setBackgroundResource(R.drawable.bg);
                } else {
                    setScreenMode();
                }
                break;
            case 2://"screen light"
                setScreenMode();
                break;
            case 3://"screen flashlight"
                if (flashAvailable) {
                    ledReady = flashController.turnLedOn();
                }
                setScreenMode();
                break;
        }
        // ledReady keeps the result of the last turnLedOn call and starts false, so mode 1 without
        // a flash also lands here; the activity then switches to screen-only mode and marks the
        // flash unusable, so later calls skip the LED.
        if (!ledReady && lightMode != 2) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
            lightMode = 2;
            flashAvailable = false;
            updateModeButtons();
            setScreenMode();
        }
        // lightOn is the current lit phase that blink toggles, while torchOn is the user's on/off
        // state.
        lightOn = true;
        flashSwitchButton.setImageResource(R.drawable.button_on);
    }

    /**
     * It will turn off led lights and restore the dark background
     */
    private void turnOff() {
        // Without a flash, mode 1 was lit through the screen, so it restores the dark background
        // and controls just as modes 2 and 3 do.
        switch (lightMode) {
            case 1: //"LED Light"
                if (flashAvailable) {
                    flashController.turnLedOff();
                } else {
                    setScreenLedMode();
                }
                break;
            case 2: //"screen light"
                setScreenLedMode();
                break;
            case 3: //"screen flashlight"
                if (flashAvailable) {
                    flashController.turnLedOff();
                }
                setScreenLedMode();
                break;
        }
        lightOn = false;
    }

    InterstitialAd interstitialAd;

    /**
     * Builds a fresh request each time; the "npa" extra set to "1" asks AdMob for non-personalized
     * ads when consent for personalized ones has not been recorded.
     */
    private void loadInterstitial() {
        Bundle extras = new Bundle();
        if (!personalizedAds) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Obtained through getPreferences(MODE_PRIVATE), so the values belong to this activity alone.
     */
    SharedPreferences preferences;

    /**
     * Reads, increments and stores the launch count with apply, which writes in the background;
     * onCreate calls it once, so a stored 6 becomes 7 and ads become allowed on that launch.
     */
    private void incrementViewCounter() {
        viewCounter = preferences.getInt("viewCounter", 0);
        viewCounter += 1;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("viewCounter", viewCounter);
        editor.apply();
    }

    /**
     * Low-pass filters a heading in degrees, moving the old value a fraction ALPHA of the way to
     * the new one: old 10, new 20 gives 12. A jump over 100 degrees is treated as crossing the
     * ±180 seam: old -170, new 170 gives -174, and old 170, new -170 gives delta 20 and so 174.
     */
    protected float filterAngle(float newAngle, float oldAngle) {

        float delta = newAngle - oldAngle;

        if (Math.abs(delta) > 100) {
            if (newAngle > 0) {
                return oldAngle - ALPHA * (oldAngle + 180 + (180 - newAngle));
            } else {
                delta = newAngle + 180 + (180 - oldAngle);
            }
        }

        return oldAngle + ALPHA * delta;

    }

    /* options */
    private Vibrator vibrator;
    /**
     * Root layout whose background is either the dark image or the screen-light colour.
     */
    private RelativeLayout screenLayout;
    ImageButton flashSwitchButton,
            soundButton,
            vibrateButton,
            autoOnButton,
            infoButton,
            screenModeButton,
            ledModeButton,
            screenLedModeButton,
            flashingIconButton;
    MediaPlayer mediaPlayer; // for sound play

    /**
     * Plays the "off" click for 0 and the "on" click for any other value; the previous player is
     * released first so only one is held at a time, and any exception is swallowed so feedback
     * never stops the light from switching.
     */
    void playFeedback(int feedbackInt) {
        try {
            //for vibrate
            if (vibrateOn) {
                vibrator.vibrate(100);
            }
            //for sound
            if (soundOn) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                if (feedbackInt == 0) {
                    mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.click_off3);
                } else {
                    mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.click_on3);
                }
                mediaPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    // system brightness saved at start
    int savedBrightness = 0,
            savedBrightnessMode = 0;

    // variable for ledController
    FlashController flashController;
    /**
     * finishOnPause is cleared before flows that open another screen or dialog so onPause does not
     * finish the activity, and onResume sets it back. calibrationWarned is true while the
     * calibration toast has not yet been shown.
     */
    boolean torchOn = false,
            canWriteSettings = false,
            settingsVisible = false,
            ledReady = false,
            finishOnPause = true,
            ledAvailable = false,
            blinkToastShown = false,
            ledToastShown = false,
            screenLedToastShown = false,
            screenToastShown = false,
            brightnessPermissionAsked = false,
            adsDisabled = false,
            calibrationWarned = true;
    /**
     * Set by the consent callbacks and read by loadAdView and loadInterstitial when they build
     * requests.
     */
    Boolean personalizedAds = false;
    /**
     * True when the consent SDK reports an EEA or unknown location; the info dialog then offers to
     * reopen the consent form.
     */
    Boolean euLocation = false;

    /**
     * Ads are allowed for counts 7 to 99 and from 103 upward, unless the user has opted out: 5
     * gives false, 50 gives true, 101 gives false, 103 gives true.
     */
    boolean canShowAds() {
        return ((viewCounter > 102) ||
                (viewCounter > 6 && viewCounter < 100)) &&
                !adsDisabled;
    }

    /**
     * The switch handler calls this while the counter is between 3 and 99; moving it to 100 or 103
     * leaves that window, so the dialog appears only once. A count of 100 also keeps ads off until
     * two more launches, and a count of 103 keeps them on.
     */
    void showRateDialog() {
        if (viewCounter > 6) {
            viewCounter = 103;
        } else {
            viewCounter = 100;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("viewCounter", viewCounter);
        editor.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.rate_dialog_content));
        builder.setTitle(getResources().getString(R.string.rate_dialog_title));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.stars);

        builder.setNeutralButton(getResources().getString(R.string.rate_dialog_cancel),
                (dialog, id) -> dialog.cancel());

        builder.setPositiveButton(getResources().getString(R.string.rate_dialog_dislike),
                (dialog, id) -> {
                    // Cleared so leaving for the mail chooser does not finish the activity in
                    // onPause.
                    finishOnPause = false;

                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:feedback@mail.example"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Flashlight. " + appPackageName);
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    // If no activity can take the intent, the exception is ignored and the dialog
                    // still closes.
                    try {
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.rate_dialog_dislike_thanks)));
                    } catch (ActivityNotFoundException ex) {
                    }
                    dialog.cancel();
                });

        builder.setNegativeButton(getResources().getString(R.string.rate_dialog_5stars),
                (dialog, id) -> {
                    // The five-star button opens the store page for this package, also without
                    // finishing the activity on pause.
                    finishOnPause = false;

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(intent);
                    dialog.cancel();
                });

        // show dialog
        builder.create().show();
    }

    /**
     * Performs one flash step, turning the light off when lit and on when dark, and then schedules
     * the next step; returning early once torchOn is false is what ends the loop.
     */
    void blink() {
        if (!torchOn) {
            return;
        }
        try {
            // The dark phase paints the screen black in screen modes but keeps the colour fill out
            // of mode 1, which uses only the LED when a flash exists.
            if (lightOn) {
                switch (lightMode) {
                    case 1://"LED Light"
                        if (flashAvailable) {
                            flashController.turnLedOff();
                        }
                        break;
                    case 2://"screen light"
                        screenLayout.setBackgroundColor(Color.BLACK);
                        break;
                    case 3://"screen flashlight"
                        if (flashAvailable) {
                            flashController.turnLedOff();
                        }
                        screenLayout.setBackgroundColor(Color.BLACK);
                        break;
                }
                lightOn = false;
            } else {
                // The lit phase also hides the controls in screen modes so the whole display is
                // light.
                switch (lightMode) {
                    case 1://"LED Light"
                        if (flashAvailable) {
                            ledReady = flashController.turnLedOn();
                        } else {
                            screenLayout.setBackgroundColor(screenColor);
                        }
                        break;
                    case 2://"screen light"
                        screenLayout.setBackgroundColor(screenColor);
                        hideControls();
                        break;
                    case 3://"screen flashlight"
                        if (flashAvailable) {
                            ledReady = flashController.turnLedOn();
                        }
                        screenLayout.setBackgroundColor(screenColor);
                        hideControls();
                        break;
                }
                lightOn = true;
                // Same LED-failure fallback as turnOn, except that setScreenMode is not called;
                // later steps simply run in mode 2.
                if (!ledReady && lightMode != 2) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
                    lightMode = 2;
                    flashAvailable = false;
                    updateModeButtons();
                }
            }

        } catch (Exception e) {
            toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }
        scheduleBlink();
    }

    /**
     * Clears everything pending on the shared handler first so at most one blink step is queued.
     * With blinkFrequency 7 the divisor is 4, so at factor 1 the lit phase lasts 175 ms and the
     * dark phase 500 ms; after onPause sets the factor to 4 these become 700 and 2000 ms. A
     * frequency of 0 gives a zero delay.
     */
    void scheduleBlink() {
        if (!torchOn) {
            return;
        }
        if (handler != null) //stop stroboscope thread
        {
            handler.removeCallbacksAndMessages(null);
        }
        int delay;
        if (lightOn && blinkFrequency != 0) {
            delay = (int) ((float) (700 * animDelayFactor) / (float) ((blinkFrequency + 1) / 2.0));
        } else {
            if (blinkFrequency != 0) {
                delay = (int) ((float) (2000 * animDelayFactor) / (float) ((blinkFrequency + 1) / 2.0));
            } else {
                delay = 0;
            }
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                blink();
            }
        }, delay);
    }

    /**
     * Resets all three mode buttons to the unselected background and then highlights only the one
     * matching lightMode; any other value leaves none highlighted.
     */
    void updateModeButtons() {
        screenModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));
        screenLedModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));
        ledModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));
        switch (lightMode) {
            case 1: //"LED Light"
                ledModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
                break;
            case 2: //"Screen light"
                screenModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
                break;
            case 3: //"Screen flashlight"
                screenLedModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
                break;
        }
    }

    /**
     * Set in onCreate from the application context and used in the store, mail subject and policy
     * addresses.
     */
    public static String appPackageName;

    /**
     * flashAvailable is true only when the device has a flash and its LED tested usable; LED
     * failures clear it for the rest of the session.
     */
    private boolean lightOn,
            flashAvailable;

    /* handle sensor changes */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Keeps a reference to each sensor's value array rather than a copy.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            accelValues = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

            magnetValues = event.values;
        }

        if (accelValues != null && magnetValues != null) {

            // The orientation is computed only on magnetometer events, and only once both arrays
            // exist.
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

                float R[] = new float[9];
                float I[] = new float[9];

                // getRotationMatrix returns false when no rotation matrix can be derived from the
                // readings, and the update is then skipped.
                boolean success = SensorManager.getRotationMatrix(R, I,
                        accelValues, magnetValues);
                if (success) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);

                    // orientation[0] is the azimuth in radians, between -π and π.
                    azimuth = orientation[0]; // orientation

                    // Converts radians to degrees with an approximate π, so π/2 gives about 90.
                    float newHeading = azimuth * 360 / (2 * 3.14159f);
                    heading = filterAngle(newHeading, heading);
                    // Smoothed and then rounded to whole degrees so tiny changes do not restart
                    // the animation.
                    heading = Math.round(heading);
                    // Animation angles are the negated heading, so the compass image turns
                    // opposite to the device; a new animation starts only when the rounded value
                    // has changed.
                    if (heading != -lastRotation) {
                        RotateAnimation ra = new RotateAnimation(lastRotation, -heading,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                                0.5f);
                        // Fill-after keeps the image at the end angle until the next animation
                        // begins from lastRotation.
                        ra.setFillAfter(true);
                        if (compassAnimate) {
                            compassButton.startAnimation(ra);
                        } else {
                            compassButton.clearAnimation();
                        }
                    }

                    // Stored even when no animation ran, so the next one starts from the current
                    // heading.
                    lastRotation = -heading;

                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only the magnetometer's accuracy matters; high, medium and low keep the normal icon.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            switch (accuracy) {
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    compassButton.setImageResource(R.drawable.compass);
                    break;

                // No contact, unreliable or any other status shows the uncalibrated icon, and the
                // calibration toast appears only on the first such report.
                case SensorManager.SENSOR_STATUS_NO_CONTACT:
                default:
                    if (calibrationWarned) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.need_calibration), Toast.LENGTH_LONG).show();
                        calibrationWarned = false;
                    }
                    compassButton.setImageResource(R.drawable.compass_no_calibrate);
                    break;
            }
        }
    }

    /**
     * Stays false until the colour button is tapped; until then the spinner's selection events are
     * ignored and cannot change the stored colour.
     */
    boolean pickerOpened = false;
    /**
     * Localized names whose indexes match the spinner positions and the colours in ColorAdapter
     * and in the selection handler.
     */
    String[] colorNames = new String[8];

    /**
     * Without a usable LED the stored colour is ignored and the screen is always white.
     */
    private void applyScreenColor() {
        if (flashAvailable) {
            screenColor = preferences.getInt("screenColor", Color.WHITE);
        } else {
            screenColor = Color.WHITE;
        }
        colorPickerButton.setBackgroundColor(screenColor);
    }

    /**
     * Reads the stored flag, default true, into the field and sets the icon; the click handlers
     * store the toggled value first and then call this to re-read it.
     */
    private void updateSoundIcon() {
        soundOn = preferences.getBoolean("soundStatus", true);

        if (soundOn) {
            soundButton.setImageResource(R.drawable.sound_on2);
        } else {
            soundButton.setImageResource(R.drawable.sound_off2);
        }
    }

    private void updateVibrateIcon() {
        vibrateOn = preferences.getBoolean("vibrateStatus", true);
        if (vibrateOn) {
            vibrateButton.setImageResource(R.drawable.vibrate_on);
        } else {
            vibrateButton.setImageResource(R.drawable.vibrate_off);
        }
    }

    /**
     * The stored flag is read in onCreate and decides whether the light comes on by itself at
     * launch.
     */
    private void updateAutoOnIcon() {
        autoOn = preferences.getBoolean("autoOnStatus", true);
        if (autoOn) {
            autoOnButton.setImageResource(R.drawable.auto_on);
        } else {
            autoOnButton.setImageResource(R.drawable.auto_off);
        }
    }

    private AdView adView; // ad view
    AdRequest adRequest;

    /**
     * Kept for the listeners that need the activity as a context for the write-settings check.
     */
    Activity activity;

    /**
     * Looks the banner up on each call and requests an ad only when canShowAds allows; the consent
     * callbacks call it once the choice of personalized ads is known.
     */
    private void loadAdView() {
        adView = findViewById(R.id.adView);
        if (canShowAds()) {
            Bundle extras = new Bundle();
            if (!personalizedAds) {
                extras.putString("npa", "1");
            }
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        activity = this;

        appPackageName = getApplicationContext().getPackageName();

        // From API 23 on, changing system brightness needs the write-settings grant; on older
        // versions no runtime check exists. canWriteSettings gates every brightness write, and the
        // switch touch handler checks again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            canWriteSettings = false;
        } else {
            canWriteSettings = true;
        }

        preferences = getPreferences(MODE_PRIVATE);
        mTracker = ((AnalyticsApplication) getApplication()).getTracker();

        // The order must match the colour table in ColorAdapter and the cases in the spinner
        // handler.
        colorNames[0] = getResources().getString(R.string.white);
        colorNames[1] = getResources().getString(R.string.red);
        colorNames[2] = getResources().getString(R.string.green);
        colorNames[3] = getResources().getString(R.string.blue);
        colorNames[4] = getResources().getString(R.string.yellow);
        colorNames[5] = getResources().getString(R.string.pink);
        colorNames[6] = getResources().getString(R.string.warm_white);
        colorNames[7] = getResources().getString(R.string.cold_white);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        flashSwitchButton = findViewById(R.id.switchFlashLightButton);
        soundButton = findViewById(R.id.soundButton);
        vibrateButton = findViewById(R.id.vibrateButton);
        autoOnButton = findViewById(R.id.autoOnButton);
        infoButton = findViewById(R.id.infoButton);
        screenModeButton = findViewById(R.id.screenModeButton);
        ledModeButton = findViewById(R.id.ledModeButton);
        screenLedModeButton = findViewById(R.id.screenLedModeButton);
        flashingIconButton = findViewById(R.id.flashingIconButton);
        colorPickerButton = findViewById(R.id.colorPickerButton);
        showOptionButton = findViewById(R.id.showOptionButton);
        screenLayout = findViewById(R.id.screen);
        freqSeekBar = findViewById(R.id.freqSeekBar);
        modeLayout = findViewById(R.id.modeLayout);
        settingLayout = findViewById(R.id.settingLayout);
        compassButton = findViewById(R.id.compassButton);
        colorSpinner = findViewById(R.id.colorSpinner);
        colorSpinner.setAdapter(new ColorAdapter(this, R.layout.spinner_row, colorNames));

        // GDPR
        consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        // The update runs asynchronously; its callbacks decide personalized ads and whether to
        // load the banner, and may load consentForm, which is built further down in this method.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                euLocation = consentInformation.isRequestLocationInEeaOrUnknown();
                mTracker.send(new HitBuilders
                        .EventBuilder()
                        .setCategory("Action")
                        .setAction("GDPR2 isRequestLocationInEeaOrUnknown = " + euLocation)
                        .build());
                // In the EEA or an unknown location without personalized consent, a
                // non-personalized choice loads the banner at once, while any other status loads
                // the consent form, which shows itself, but only if ads are allowed.
                if (euLocation && consentStatus != ConsentStatus.PERSONALIZED) {
                    if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        personalizedAds = false;
                        loadAdView();
                        mTracker.send(new HitBuilders
                                .EventBuilder()
                                .setCategory("Action")
                                .setAction("GDPR2 ConsentStatus.NON_PERSONALIZED")
                                .build());
                    } else {
                        if (canShowAds()) {
                            consentForm.load();
                        }
                    }
                } else {
                    // Outside the EEA, or with personalized consent given, ads are personalized;
                    // only the personalized case is logged.
                    personalizedAds = true;
                    loadAdView();
                    if (consentStatus != ConsentStatus.PERSONALIZED) {
                        return;
                    }
                    mTracker.send(new HitBuilders
                            .EventBuilder()
                            .setCategory("Action")
                            .setAction("GDPR2 ConsentStatus.PERSONALIZED")
                            .build());
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                personalizedAds = false;
                mTracker.send(new HitBuilders
                        .EventBuilder()
                        .setCategory("Action")
                        .setAction("GDPR2 onFailedToUpdateConsentInfo" + errorDescription)
                        .build());
            }
        });
        // Stays null if the address cannot be parsed.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://www.policy.example/app/policy/?gdpr_support=true&package=" + appPackageName);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Offers both personalized and non-personalized options; consentForm.load triggers
        // onConsentFormLoaded, which shows the form, so load is the call that displays it.
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        consentForm.show();
                        mTracker.send(new HitBuilders
                                .EventBuilder()
                                .setCategory("Action")
                                .setAction("GDPR2 onConsentFormLoaded")
                                .build());
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        personalizedAds = consentStatus == ConsentStatus.PERSONALIZED;
                        loadAdView();
                        mTracker.send(new HitBuilders
                                .EventBuilder()
                                .setCategory("Action")
                                .setAction("GDPR2 onConsentFormClosed set Status: " + consentStatus)
                                .build());
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        mTracker.send(new HitBuilders
                                .EventBuilder()
                                .setCategory("Action")
                                .setAction("GDPR2 onConsentFormError: " + errorDescription)
                                .build());
                        Toast.makeText(getApplicationContext(), "onConsentFormError: " + errorDescription, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();

        // Captured once so onStop and stopLight can restore them; if reading fails savedBrightness
        // stays 0, which also disables every brightness change that setScreenMode and the flashing
        // paths make.
        try {
            savedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            savedBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
        }

        // Loads the stored toggles before the listeners are attached, since those handlers flip
        // these fields.
        updateSoundIcon();
        updateVibrateIcon();
        updateAutoOnIcon();
        // Must run before the canShowAds checks below so this launch counts.
        incrementViewCounter();
        setupListeners();

        // An LED counts as available only if the device reports a flash and the controller finds
        // the LED usable.
        flashController = new FlashController(this);
        flashAvailable = flashController.hasFlash();
        /* check is led available */
        if (flashAvailable) {
            ledAvailable = flashController.isLedAvailable();
            if (!ledAvailable) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
            }
            flashAvailable = ledAvailable;
        }

        // Without a usable LED the activity starts in screen mode and hides the two LED mode
        // buttons.
        if (!flashAvailable) {
            lightMode = 2;
        }

        if (!flashAvailable) {
            ledModeButton.setVisibility(View.GONE);
            screenLedModeButton.setVisibility(View.GONE);
        }

        // Turns the light on 100 ms later through the shared handler; if the controller has been
        // released by then, the runnable switches to screen mode first. The "on" feedback plays at
        // once.
        if (autoOn) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (flashController == null) {
                        flashAvailable = false;
                        ledAvailable = false;
                        lightMode = 2;
                    }
                    turnOn();
                }
            }, 100);
            playFeedback(1);
        }
        // Runs after flashAvailable is settled because the stored colour is used only when an LED
        // exists.
        applyScreenColor();
        updateModeButtons();
        // Read before the hide check below; the banner view is hidden when ads are not allowed on
        // this launch.
        adsDisabled = preferences.getBoolean("noAdsKey", false);
        if (!canShowAds()) {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

        showOptionButton.setVisibility(View.VISIBLE);
        showOptionButton.setAlpha(0.5f);

        // The compass needs both sensors; without either one the button is hidden and hasSensors
        // stays false, so onResume registers nothing.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (accelerometer == null || magnetometer == null) {
            compassButton.setVisibility(View.INVISIBLE);
        } else {
            hasSensors = true;
        }

        mTracker.setScreenName("Main screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The ad unit and listener are set only when ads are allowed; the callers of
        // showAdThenAction check canShowAds first.
        interstitialAd = new InterstitialAd(this);
        if (canShowAds()) {
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() { //ad listener
                @Override
                public void onAdLoaded() {
                    // show the interstitial once it is ready
                    if (interstitialAd.isLoaded() && adPending) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.cancel();
                        }
                        if (adTimeoutHandler != null) {
                            adTimeoutHandler.removeCallbacksAndMessages(null);
                        }
                        interstitialAd.show();
                        adPending = false;
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    if (adPending) {
                        if (adTimeoutHandler != null) {
                            adTimeoutHandler.removeCallbacksAndMessages(null);
                        }
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.cancel();
                        }
                        if (pendingAction == 1) {
                            openCompass();
                        }
                        finishOnPause = true;
                        adPending = false;
                    }
                }

                @Override
                public void onAdOpened() {
                }

                // Only the compass action is deferred until the ad closes; the options and switch
                // handlers carry on with their own work straight after requesting the ad.
                @Override
                public void onAdClosed() {
                    finishOnPause = true;
                    if (pendingAction == 1) { //compass
                        openCompass();
                    }
                }

                @Override
                public void onAdLeftApplication() {
                }
            });
        }
    }

    /**
     * Stops the blink loop, turns off and releases the LED if the controller still exists, and
     * releases the sound player before the activity goes away.
     */
    @Override
    public void onDestroy() {

        if (adView != null) {
            adView.destroy();
        }

        if (handler != null) //stop stroboscope thread
        {
            handler.removeCallbacksAndMessages(null);
        }

        if (flashAvailable && flashController != null) {
            flashController.turnLedOff();
            flashController.release();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        super.onDestroy();
    }

    /**
     * Created on the main thread when the activity is built; it runs both the blink loop and the
     * delayed auto-on.
     */
    final Handler handler = new Handler();

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        // Makes flashing four times slower while another screen is in front.
        animDelayFactor = 4;

        sensorManager.unregisterListener(this);
        // Pending blink steps are removed here only when the controller is already null.
        if (handler != null && flashController == null) //stop stroboscope thread
        {
            handler.removeCallbacksAndMessages(null);
        }

        // Removes the five-second ad timeout, so it will not fire after a pause.
        if (adTimeoutHandler != null) {
            adTimeoutHandler.removeCallbacksAndMessages(null);
        }

        // An LED torch left on keeps the activity alive in the background, while a screen-only
        // light or an off torch finishes it, unless another screen was opened on purpose.
        if ((lightMode == 2 || !torchOn) && finishOnPause &&
                !compassOpened) {
            // Turns off and releases the LED before finishing and nulls the controller, so
            // onDestroy skips the release.
            if (flashController != null) {
                flashController.turnLedOff();
                flashController.release();
                flashController = null;
            }
            finish();
        }
    }

    /**
     * Registers both sensors at game rate and re-arms the flags, so returning from any other
     * screen allows finishing on the next pause again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (hasSensors) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
        compassOpened = false;
        animDelayFactor = 1;
        finishOnPause = true;

        if (adView != null) {
            adView.resume();
        }

    }

    /**
     * Puts back the brightness mode and level read in onCreate, if reading them succeeded and
     * writing is allowed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        //    reset brightness value to previous
        if (savedBrightness != 0 && canWriteSettings) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
        }
    }

    /**
     * Returns everything to the off state: brightness is restored, the compass is shown, the LED
     * or screen light goes off, the handler is cleared, which ends the blink loop and any pending
     * auto-on, and the controls and dark background come back.
     */
    void stopLight() {
        if (savedBrightness != 0 && canWriteSettings) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
        }
        if (hasSensors) {
            compassAnimate = true;
            compassButton.setVisibility(View.VISIBLE);
        }
        turnOff();
        handler.removeCallbacksAndMessages(null); //stop stroboscope thread
        flashSwitchButton.setImageResource(R.drawable.button_off);

        showControls();
        // The background resource set next replaces the black colour as the visible background.
        screenLayout.setBackgroundColor(Color.BLACK);
        screenLayout.setBackgroundResource(R.drawable.bg_off);
        lightOn = false;
        torchOn = false;
        flashSwitchButton.setAlpha(1f);
    }

    /**
     * Shows each colour as its name next to a swatch; the closed spinner and its dropdown use the
     * same row.
     */
    public class ColorAdapter extends ArrayAdapter<String> {

        public ColorAdapter(Context context, int textViewResourceId,
                            String[] objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Inflates a new row for every call instead of reusing convertView.
         */
        public View getRowView(int position, View convertView, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.spinner_row, parent, false);
            TextView colorName = row.findViewById(R.id.colorName);
            colorName.setText(colorNames[position]);
            ImageView colorImage = row.findViewById(R.id.colorImage);
            // Indexed the same as colorNames; the last two entries are packed ARGB values with
            // alpha 255.
            int[] colors = {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE,
                    Color.YELLOW, Color.MAGENTA, (255 << 24) | (255 << 16) | (255 << 8) | 229, (255 << 24) | (221 << 16) | (246 << 8) | 255};
            colorImage.setBackgroundColor(colors[position]);
            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }
    }

    /**
     * Kept apart from handler so that scheduleBlink, which clears everything on handler, cannot
     * cancel the ad timeout.
     */
    final Handler adTimeoutHandler = new Handler();
    /**
     * True until an interstitial is shown, fails or times out; afterwards no handler requests
     * another ad.
     */
    boolean adPending = true;
    /**
     * Each reading moves the heading a fifth of the way toward the new value.
     */
    final private static float ALPHA = 0.2f; // smoothing factor for the compass heading
    /**
     * 1 while in the foreground, 4 after onPause; scheduleBlink multiplies both delays by it.
     */
    int animDelayFactor = 1;
    // action to run after the ad: 1 = compass, 2 = options, 3 = light switch
    int pendingAction = 1;

    /**
     * Shows a loading dialog while an interstitial loads; gives up after five seconds.
     */
    void showAdThenAction() {
        // Cleared so the interstitial's own screen does not make onPause finish this activity.
        finishOnPause = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.ads_loading));
        builder.setMessage(getResources().getString(R.string.ads_please_wait));
        builder.setIcon(R.drawable.loading);
        loadingDialog = builder.create();
        // Make sure Ad loading view can not be disabled and can not be canceled.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        // The timeout below runs only if neither ad callback has cancelled it first.
        loadInterstitial();
        // After five seconds the dialog is closed and a pending compass action runs; setting
        // adPending false also makes onAdLoaded ignore an ad that arrives later.
        adTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                finishOnPause = true;
                if (pendingAction == 1 && adPending) { //compass
                    openCompass();
                }
                adPending = false;
            }
        }, 5000);
    }

    /**
     * Reads the blinkFrequency that the seek bar has just set: a nonzero value starts flashing,
     * with a one-time toast, and raises the brightness in screen modes, while zero stops the light
     * and plays the "off" click.
     */
    void toggleBlink() {
        if (blinkFrequency != 0) {
            if (blinkMode != 1 && !blinkToastShown) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.flashing_mode), Toast.LENGTH_SHORT).show();
                blinkToastShown = true;
            }
            blinkMode = 1;
            flashingIconButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
            torchOn = true;
            // torchOn is set just before so blink does not return at once; this call starts the
            // repeating loop.
            blink();
            flashSwitchButton.setImageResource(R.drawable.button_on);
            if (lightMode == 1) {//"LED Light"
                screenLayout.setBackgroundResource(R.drawable.bg);
            }
            hideControls();

            if (lightMode == 2 || lightMode == 3) {//"screen light" or "screen flashlight"
                // Screen modes switch brightness to manual at level 250 when the saved level
                // exists and writing is allowed.
                if (savedBrightness != 0 && canWriteSettings) {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 250);
                    flashSwitchButton.setAlpha(0.2f);
                }
            }

            if (lightMode == 2 || lightMode == 3) {//"screen light" or "screen flashlight"
                flashSwitchButton.setAlpha(0.2f);
            }
            playFeedback(1);
        } else {
            blinkMode = 0;
            flashingIconButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));
            stopLight();
            playFeedback(0);
        }
    }

    /**
     * The options button always returns, but the mode, setting and flashing controls and the
     * compass come back only while the settings panel is open.
     */
    void showControls() {
        showOptionButton.setVisibility(View.VISIBLE);
        if (settingsVisible) {
            modeLayout.setVisibility(View.VISIBLE);
            settingLayout.setVisibility(View.VISIBLE);
            flashingIconButton.setVisibility(View.VISIBLE);
            if (hasSensors) {
                compassAnimate = true;
                compassButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Takes effect only in the screen modes, so the whole display can be light; in LED mode the
     * controls stay visible.
     */
    void hideControls() {
        if (lightMode == 2 || lightMode == 3) {//"screen light" or "screen flashlight"
            showOptionButton.setVisibility(View.INVISIBLE);
            modeLayout.setVisibility(View.INVISIBLE);
            settingLayout.setVisibility(View.INVISIBLE);
            flashingIconButton.setVisibility(View.INVISIBLE);
            if (hasSensors) {
                compassAnimate = false;

                compassButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fills the screen with the chosen colour, dims the switch button, hides the controls and,
     * when allowed, sets manual brightness at level 250 so automatic brightness cannot lower it.
     */
    void setScreenMode() {
        screenLayout.setBackgroundColor(screenColor);
        flashSwitchButton.setAlpha(0.2f);
        hideControls();
        if (savedBrightness != 0 && canWriteSettings) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 250);
        }
    }

    /**
     * Used by turnOff to restore the dark background image and the controls.
     */
    void setScreenLedMode() {
        screenLayout.setBackgroundColor(Color.BLACK);
        screenLayout.setBackgroundResource(R.drawable.bg);
        showControls();
    }

    void setupListeners() {
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {
                // Ignores selection events until the colour button has been tapped at least once.
                if (!pickerOpened) {
                    return;
                }
                // Maps the spinner position to the same colours as the ColorAdapter table; unknown
                // positions change nothing.
                switch (pos) {
                    case 0:
                        screenColor = Color.WHITE;
                        break;
                    case 1:
                        screenColor = Color.RED;
                        break;
                    case 2:
                        screenColor = Color.GREEN;
                        break;
                    case 3:
                        screenColor = Color.BLUE;
                        break;
                    case 4:
                        screenColor = Color.YELLOW;
                        break;
                    case 5:
                        screenColor = Color.MAGENTA;
                        break;
                    case 6:
                        screenColor = (255 << 24) | (255 << 16) | (255 << 8) | 229;
                        break;
                    case 7:
                        screenColor = (255 << 24) | (221 << 16) | (246 << 8) | 255;
                        break;
                    default:
                        return;
                }
                // Stops the current light first; a change in mode 1 then moves to screen mode so
                // the colour can be seen, and the colour is stored for later launches.
                stopLight();
                colorPickerButton.setBackgroundColor(screenColor);
                if (lightMode == 1) {
                    lightMode = 2;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.screen_flashlight), Toast.LENGTH_SHORT).show();
                    updateModeButtons();
                    screenModeButton.setVisibility(View.VISIBLE);
                    screenLedModeButton.setVisibility(View.VISIBLE);
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("screenColor", screenColor);
                editor.apply();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        compassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While an ad is still possible the compass opens only after the interstitial
                // closes, fails or times out; otherwise it opens at once.
                if (canShowAds() && adPending) {
                    pendingAction = 1;
                    showAdThenAction();
                } else {
                    openCompass();
                }
            }
        });

        colorPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerOpened = true;
                // Preselects the spinner entry for the current colour; a colour outside the eight
                // known ones returns without opening the picker.
                switch (screenColor) {
                    case Color.WHITE:
                        colorSpinner.setSelection(0);
                        break;
                    case Color.BLUE:
                        colorSpinner.setSelection(3);
                        break;
                    case Color.RED:
                        colorSpinner.setSelection(1);
                        break;
                    case Color.GREEN:
                        colorSpinner.setSelection(2);
                        break;
                    case Color.YELLOW:
                        colorSpinner.setSelection(4);
                        break;
                    case Color.MAGENTA:
                        colorSpinner.setSelection(5);
                        break;
                    case (255 << 24) | (255 << 16) | (255 << 8) | 229:
                        colorSpinner.setSelection(6);
                        break;
                    case (255 << 24) | (221 << 16) | (246 << 8) | 255:
                        colorSpinner.setSelection(7);
                        break;
                    default:
                        return;
                }
                // Opens the spinner's dropdown as if it had been tapped.
                colorSpinner.performClick();
            }
        });


        freqSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Every progress change updates blinkFrequency; dropping to 0 greys out the bar and
            // stops the light.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blinkFrequency = progress;
                if (blinkFrequency > 0) {
                    freqSeekBar.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
                    freqSeekBar.setAlpha(1f);
                } else {
                    freqSeekBar.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));
                    freqSeekBar.setAlpha(0.1f);
                    stopLight();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Releasing the thumb stops the light and then restarts flashing at the new rate, or
            // leaves it off at 0.
            public void onStopTrackingTouch(SeekBar seekBar) {
                stopLight();
                toggleBlink();
            }
        });

        flashingIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between progress 7 and 0; setProgress reports through
                // onProgressChanged, which updates blinkFrequency before toggleBlink reads it.
                if (blinkFrequency == 0) {
                    freqSeekBar.setProgress(7);
                } else {
                    freqSeekBar.setProgress(0);
                }
                toggleBlink();
            }
        });

        showOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An ad may be requested here, but the panel still toggles right away rather than
                // after the ad.
                if (canShowAds() && adPending) {
                    pendingAction = 2;
                    showAdThenAction();
                }
                // Closing the panel while flashing sets the rate to 0 and stops flashing; the
                // flashing button and setting row copy the visibility of the mode row.
                if (settingsVisible) {
                    if (blinkFrequency > 0) {
                        freqSeekBar.setProgress(0);
                        toggleBlink();
                    }
                    showOptionButton.setAlpha(0.5f);
                    modeLayout.setVisibility(View.INVISIBLE);
                } else {
                    showOptionButton.setAlpha(1f);
                    modeLayout.setVisibility(View.VISIBLE);
                }
                flashingIconButton.setVisibility(modeLayout.getVisibility());
                settingLayout.setVisibility(modeLayout.getVisibility());
                settingsVisible = !settingsVisible;
            }
        });

        screenModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and later without the grant, the first tap opens the system
                // write-settings page for this package, once per activity instance, with
                // finishOnPause cleared so leaving does not finish.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // permission check
                    if (!Settings.System.canWrite(activity) && !brightnessPermissionAsked) {
                        brightnessPermissionAsked = true;
                        finishOnPause = false;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.allow_bright_change), Toast.LENGTH_LONG).show();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.allow_bright_change), Toast.LENGTH_LONG).show();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.allow_bright_change), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getApplication().getPackageName()));
                        startActivity(intent);
                    }
                }
                stopLight();
                // Without an LED screen mode is already the only mode, so the tap only shows the
                // toast.
                if (!flashAvailable && lightMode == 2) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
                } else {
                    if (lightMode != 2 && !screenToastShown) {
                        screenToastShown = true;
                    }
                    lightMode = 2;
                    updateModeButtons();
                }
            }
        });

        screenLedModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Screen-plus-LED mode needs a usable LED; otherwise the mode stays unchanged.
                if (!flashAvailable) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
                } else {
                    stopLight();
                    if (lightMode != 3 && !screenLedToastShown) {
                        screenLedToastShown = true;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.screen_led_flashlight), Toast.LENGTH_SHORT).show();
                    }
                    lightMode = 3; // screen flash light
                    updateModeButtons();
                }
            }
        });

        ledModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both screen mode buttons are shown again before the LED check.
                screenModeButton.setVisibility(View.VISIBLE);
                screenLedModeButton.setVisibility(View.VISIBLE);

                if (!flashAvailable) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
                } else {
                    stopLight();
                    if (lightMode != 1 && !ledToastShown) {
                        ledToastShown = true;
                    }
                    lightMode = 1; // LED light
                    updateModeButtons();
                }
            }
        });

        // Flips the ad opt-out and stores it under "noAdsKey"; canShowAds sees the change at once,
        // but the banner and interstitial setup from onCreate change only on the next launch.
        // Returning true consumes the long press so the info dialog does not also open.
        infoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                adsDisabled = !adsDisabled;
                if (adsDisabled) {
                    Toast.makeText(getApplicationContext(), "Ads disabled, reopen the app. Share the flashlight with your friends. Regards, Alex Morgan", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Ads enabled. Thank you! Reopen the app. Regards, Alex Morgan", Toast.LENGTH_LONG).show();
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("noAdsKey", adsDisabled);
                editor.apply();
                mTracker.send(new HitBuilders
                        .EventBuilder()
                        .setCategory("Action")
                        .setAction("No ADS button click")
                        .build());

                return true;
            }

        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String thanksText = "OK";
                // In the EEA or an unknown location the dismiss button is relabelled and also
                // reloads the consent form, which shows itself once loaded.
                if (euLocation) {
                    thanksText = "GDPR Privacy";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(FullscreenActivity.this);
                builder.setMessage(getResources().getString(R.string.flashlight_info));
                builder.setTitle(getResources().getString(R.string.flashlight_info_title));
                builder.setCancelable(true);
                builder.setNegativeButton(thanksText,
                        (dialog, id) -> {
                            dialog.cancel();
                            if(euLocation) {
                                consentForm.load();
                            }
                        });

                builder.setPositiveButton(getResources().getString(R.string.rate_flashlight),
                        (dialog, id) -> {
                            // Both external links clear finishOnPause so opening them does not
                            // finish the activity.
                            finishOnPause = false;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                            startActivity(intent);
                        });



                builder.setNeutralButton(getResources().getString(R.string.privacy_policy),
                        (dialog, id) -> {
                            finishOnPause = false;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http://www.policy.example/app/policy/?package=" + appPackageName));
                            startActivity(intent);
                        });

                builder.create().show();

                if (vibrateOn) {
                    vibrator.vibrate(100);
                }
                mTracker.setScreenName("Info screen");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        });


        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the toggled value and re-reads it through updateSoundIcon, which also
                // sets the icon.
                soundOn = !soundOn;

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("soundStatus", soundOn);
                editor.apply();
                updateSoundIcon();

                if (vibrateOn) {
                    vibrator.vibrate(100);
                }
            }
        });

        autoOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only turning auto-on off shows a toast; the stored flag takes effect on the next
                // launch.
                if (autoOn) {
                    autoOn = false;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.automatic_launch_turned_off), Toast.LENGTH_SHORT).show();
                } else {
                    autoOn = true;
                }

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("autoOnStatus", autoOn);
                editor.apply();
                updateAutoOnIcon();

                if (vibrateOn) {
                    vibrator.vibrate(100);
                }
            }
        });


        vibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After storing and re-reading, a vibration confirms only when vibration is now
                // on.
                vibrateOn = !vibrateOn;

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("vibrateStatus", vibrateOn);
                editor.apply();
                updateVibrateIcon();

                // vibrate feedback
                if (vibrateOn) {
                    vibrator.vibrate(100);
                }
            }
        });

        // Reacts only to ACTION_DOWN and returns true for every event, so the switch responds on
        // press and no click event follows.
        flashSwitchButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.System.canWrite(activity)) {
                            canWriteSettings = true;
                        }
                    }
                    // The rate dialog and the interstitial are tried only when the press turns the
                    // light off; touchCount must already exceed 2 before an ad is requested.
                    if (torchOn && viewCounter > 2 && viewCounter < 100) {
                        showRateDialog();
                    }
                    touchCount++;
                    if (canShowAds() && adPending && touchCount > 2 & torchOn) {
                        pendingAction = 3;
                        showAdThenAction();
                    }
                    try {
                        // Turning off goes through stopLight; turning on starts the blink loop
                        // when flashing is selected or calls turnOn otherwise, and the "on" icon
                        // and click follow in both cases.
                        if (torchOn) { //turn off
                            stopLight();
                            torchOn = false;
                            playFeedback(0);
                        } else {
                            torchOn = true;
                            if (blinkMode == 1) {
                                blink();
                                if (lightMode == 1) {//"LED Light"
                                    screenLayout.setBackgroundResource(R.drawable.bg);
                                }

                                if (lightMode == 2 || lightMode == 3) {//"screen light" or "screen flashlight"
                                    if (savedBrightness != 0 && canWriteSettings) {
                                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 250);
                                        flashSwitchButton.setAlpha(0.2f);
                                    }
                                }

                                if (lightMode == 2 || lightMode == 3) {//"screen light" or "screen flashlight"
                                    flashSwitchButton.setAlpha(0.2f);
                                }
                            }
                            if (blinkMode == 0) {
                                turnOn();
                            }
                            flashSwitchButton.setImageResource(R.drawable.button_on);
                            playFeedback(1);
                        }
                    } catch (Exception e) {
                        toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Last raw azimuth in radians from the orientation calculation.
     */
    Float azimuth = 0f;
    /**
     * End angle of the last compass animation, which is the negated heading.
     */
    private float lastRotation = 0;

    private SensorManager sensorManager;
    /**
     * False while hideControls has hidden the compass, so sensor updates clear the animation
     * instead of starting one.
     */
    boolean compassAnimate = true;

    /**
     * Smoothed heading in whole degrees, as rounded after filterAngle.
     */
    float heading = 0;

    boolean hasSensors = false;

    /**
     * Set by openCompass so onPause does not finish the activity; onResume clears it.
     */
    boolean compassOpened = false;

    /**
     * Counts every press on the switch in this activity instance and gates the interstitial on
     * later presses.
     */
    int touchCount = 0;

    /**
     * Keeps this activity, and a lit LED, alive while the compass is shown, and tells Compass
     * through IS_LED_ON whether the torch is on in an LED mode.
     */
    void openCompass() {
        finishOnPause = false;
        compassOpened = true;
        Intent intent = new Intent(this, Compass.class);
        if (lightMode != 2 && torchOn) {
            intent.putExtra("IS_LED_ON", true);
        } else {
            intent.putExtra("IS_LED_ON", false);
        }
        mTracker.setScreenName("Compass screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        startActivity(intent);
    }
}
