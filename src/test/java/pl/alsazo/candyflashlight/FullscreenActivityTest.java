/*
 * Robolectric tests for FullscreenActivity, the main flashlight screen, together with static
 * helpers that other test classes import. The helpers fit out the simulated device, read the
 * shadow torch, the preferences and the screen brightness, launch fresh activities and advance the
 * main looper. The tests then press buttons and send touches, and check the torch, the drawables,
 * the stored settings and the started intents. Each launch() builds a new activity that reads the
 * same preferences, so tests write preferences first, often turning auto-on off, and then launch.
 * Timings are checked by idling the looper for exact milliseconds, so the tests pin the delays the
 * activity posts.
 */
package pl.alsazo.candyflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the simulated device a flash LED on camera "0", an accelerometer and a magnetometer. */
    static void equipDevice() {
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Camera id "0" is the id that torch() reads back.
        shadowOf((CameraManager) context().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // Both sensors are needed for the compass button to show. With no sensors it turns
        // invisible, as the compass test checks.
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    static SensorManager sensorManager() {
        return (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
    }

    static boolean torch() {
        try {
            // A NullPointerException from the shadow is read as an unlit torch, so tests can ask
            // before the LED was ever switched.
            return shadowOf((CameraManager) context().getSystemService(Context.CAMERA_SERVICE)).getTorchMode("0");
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    static void wait(int ms) {
        // Moves the main looper's clock forward by ms and runs everything that falls due. wait(0)
        // runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The activity's own preferences, as getPreferences(MODE_PRIVATE) names them. */
    static SharedPreferences prefs() {
        return context().getSharedPreferences("FullscreenActivity", Context.MODE_PRIVATE);
    }

    static FullscreenActivity launch() {
        // setup() drives the activity through create, start, resume and visible, so the returned
        // screen is in front. Each call starts a fresh activity that still shares the preferences.
        return Robolectric.buildActivity(FullscreenActivity.class).setup().get();
    }

    static void press(FullscreenActivity activity) {
        // Only an ACTION_DOWN is sent, and the tests rely on one such touch toggling the light.
        activity.flashSwitchButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling afterwards lets any work the button posted run before the test checks its effect.
        wait(0);
    }

    static int imageOf(ImageView view) {
        // The resource id the drawable was inflated from, so icons can be compared by their
        // R.drawable id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static boolean selected(View view) {
        // A mode button counts as selected when the colour of its GradientDrawable background is
        // anything other than 0.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor() != 0;
    }

    static int brightness() throws Exception {
        return Settings.System.getInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    static Intent nextStarted() {
        // Takes the oldest activity intent the application started from the queue, or null when
        // none is left. Each call uses one intent up.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Sends a flat device's gravity and a magnetic field whose north lies 45 degrees right of its top (heading -45). */
    static void sense() {
        // Sends one event per sensor. The compass screen turns its dial fully from this, while the
        // main screen moves its heading only part of the way, as the compass button test shows.
        for (Sensor sensor : sensorManager().getSensorList(Sensor.TYPE_ALL)) {
            float[] values = sensor.getType() == Sensor.TYPE_ACCELEROMETER ? new float[]{0, 0, 9.81f} : new float[]{20, 20, -40};
            shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
        }
    }

    @Before
    public void setUp() {
        equipDevice();
        // Brightness starts at 100, so tests can see screen light raise it to 250 and then restore
        // it.
        Settings.System.putInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
    }

    @Test
    public void startCountsLaunchAndAutoOnLightsUp() {
        FullscreenActivity activity = launch();
        assertEquals(1, prefs().getInt("viewCounter", 0));
        assertFalse(torch());
        wait(100);
        assertTrue(torch());
        assertEquals(R.drawable.button_on, imageOf(activity.flashSwitchButton));

        // The second launch reads the saved switches: auto-on and sound are off, and vibrate keeps
        // its default of on.
        prefs().edit().putBoolean("autoOnStatus", false).putBoolean("soundStatus", false).commit();
        activity = launch();
        wait(1000);
        assertEquals(2, prefs().getInt("viewCounter", 0));
        assertFalse(activity.torchOn);
        assertEquals(R.drawable.auto_off, imageOf(activity.autoOnButton));
        assertEquals(R.drawable.sound_off2, imageOf(activity.soundButton));
        assertEquals(R.drawable.vibrate_on, imageOf(activity.vibrateButton));
    }

    @Test
    public void switchLightsLedInLedAndScreenLedModes() {
        prefs().edit().putBoolean("autoOnStatus", false).commit();
        FullscreenActivity activity = launch();
        press(activity);
        assertTrue(torch());
        press(activity);
        assertFalse(torch());
        assertEquals(R.drawable.button_off, imageOf(activity.flashSwitchButton));

        // Screen-and-LED mode selects only its own button, and one press lights both the torch and
        // a white screen.
        activity.screenLedModeButton.performClick();
        assertTrue(selected(activity.screenLedModeButton));
        assertFalse(selected(activity.ledModeButton));
        press(activity);
        assertTrue(torch());
        assertEquals(Color.WHITE, ((ColorDrawable) activity.findViewById(R.id.screen).getBackground()).getColor());
        press(activity);
        assertFalse(torch());
    }

    @Test
    public void withoutFlashLedModesAreHiddenAndRefused() {
        // The feature is declared missing before the launch, so the activity never offers the LED
        // modes.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        FullscreenActivity activity = launch();
        assertEquals(View.GONE, activity.ledModeButton.getVisibility());
        assertEquals(View.GONE, activity.screenLedModeButton.getVisibility());
        // A hidden LED-mode button that is still clicked is refused with the toast, and lightMode
        // stays 2, the screen light. Auto-on then turns on the light without the torch.
        activity.screenLedModeButton.performClick();
        assertEquals(context().getString(R.string.only_screen_light), ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.lightMode);
        wait(100);
        assertTrue(activity.torchOn);
        assertFalse(torch());
    }

    @Test
    public void unreachableOrFailingLedFallsBackToScreenLight() {
        // The flash feature is declared, but no camera offers a flash. The launch falls back to
        // screen light (lightMode 2) with the toast.
        shadowOf((CameraManager) context().getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        FullscreenActivity activity = launch();
        assertEquals(context().getString(R.string.only_screen_light), ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.lightMode);

        ShadowToast.reset();
        equipDevice();
        activity = launch();
        // release clears the camera id, so the delayed auto-on switch fails. That gives the same
        // fallback and hides the options button as screen light does.
        activity.flashController.release();
        wait(100);
        assertEquals(context().getString(R.string.only_screen_light), ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.lightMode);
        assertEquals(View.INVISIBLE, activity.showOptionButton.getVisibility());
    }

    @Test
    public void leavingWithLightOffOrScreenLightFinishesButLitLedStays() throws Exception {
        prefs().edit().putBoolean("autoOnStatus", false).commit();
        // With the light off, pausing finishes the activity and drops its FlashController.
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        controller.pause();
        assertTrue(controller.get().isFinishing());
        assertNull(controller.get().flashController);

        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        // A lit LED keeps the activity alive through pause and stop, and the torch stays on.
        press(controller.get());
        controller.pause().stop();
        assertFalse(controller.get().isFinishing());
        assertTrue(torch());

        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        // Screen light lit at brightness 250 still finishes on leaving, and brightness goes back
        // to 100.
        controller.get().screenModeButton.performClick();
        press(controller.get());
        assertEquals(250, brightness());
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());
        assertEquals(100, brightness());
    }

    @Test
    public void compassScreenOpensWithLedStateAndTurnsItsDial() {
        prefs().edit().putBoolean("autoOnStatus", false).commit();
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        FullscreenActivity activity = controller.get();
        // The LED is lit before the compass opens, so the intent carries IS_LED_ON as true and
        // stopping the main screen leaves the torch on.
        press(activity);
        activity.compassButton.performClick();
        Intent intent = nextStarted();
        assertEquals(Compass.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("IS_LED_ON", false));
        controller.pause().stop();
        assertFalse(activity.isFinishing());
        assertTrue(torch());

        // The compass is built from the same intent, so it uses the lit background. sense() gives
        // a heading of -45, so the dial rotates 45 degrees, within 0.5.
        Compass compass = Robolectric.buildActivity(Compass.class, intent).setup().get();
        assertEquals(R.drawable.bg, shadowOf(compass.findViewById(R.id.compassScreen).getBackground()).getCreatedFromResId());
        sense();
        assertEquals(45, compass.compassImage.getRotation(), 0.5);
        // Coming back to the main screen keeps the light marked as on.
        controller.restart().resume();
        assertTrue(activity.torchOn);

        // The light is switched off, moved to screen mode and lit again. Only the screen shines,
        // so the extra is now false.
        press(activity);
        activity.screenModeButton.performClick();
        press(activity);
        activity.compassButton.performClick();
        assertFalse(nextStarted().getBooleanExtra("IS_LED_ON", true));
    }

    @Test
    public void screenLightTakesColourHidesControlsAndSetsBrightness() throws Exception {
        prefs().edit().putBoolean("autoOnStatus", false).commit();
        FullscreenActivity activity = launch();
        activity.screenModeButton.performClick();
        assertTrue(selected(activity.screenModeButton));
        // In screen mode the torch stays dark, the screen turns white and the options button is
        // hidden until the light goes off.
        press(activity);
        assertFalse(torch());
        assertEquals(Color.WHITE, ((ColorDrawable) activity.findViewById(R.id.screen).getBackground()).getColor());
        assertEquals(View.INVISIBLE, activity.showOptionButton.getVisibility());
        assertEquals(250, brightness());
        press(activity);
        assertEquals(100, brightness());
        assertEquals(View.VISIBLE, activity.showOptionButton.getVisibility());
        // Switching off swaps the plain colour for the bg_off drawable and restores brightness to
        // 100.
        assertEquals(R.drawable.bg_off, shadowOf(activity.findViewById(R.id.screen).getBackground()).getCreatedFromResId());
    }

    @Test
    public void screenModeAsksOnceForTheWriteSettingsGrant() throws Exception {
        // The write-settings app-op is denied, so the first screen-mode click sends the user to
        // the system grant screen. The second click starts nothing, and lighting the screen leaves
        // brightness at 100.
        shadowOf(context().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context().getPackageName(), AppOpsManager.MODE_ERRORED);
        prefs().edit().putBoolean("autoOnStatus", false).commit();
        FullscreenActivity activity = launch();
        activity.screenModeButton.performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextStarted().getAction());
        activity.screenModeButton.performClick();
        assertNull(nextStarted());
        press(activity);
        assertEquals(100, brightness());
    }

    @Test
    public void flashingFollowsSeekBarAndSlowsInBackground() {
        prefs().edit().putBoolean("autoOnStatus", false).commit();
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        FullscreenActivity activity = controller.get();
        // Starting to flash sets the seek bar to 7. That gives 175 ms on and 500 ms off in front:
        // lit at 174, dark at 175, still dark at 674 and lit again at 675.
        activity.flashingIconButton.performClick();
        assertEquals(7, activity.freqSeekBar.getProgress());
        assertTrue(torch());
        wait(174);
        assertTrue(torch());
        wait(1);
        assertFalse(torch());
        wait(499);
        assertFalse(torch());
        wait(1);
        assertTrue(torch());

        // Paused but not finished, flashing goes on. The on time stays 175 ms, but the off gap
        // grows to 2000 ms: dark from 175 until lit again at 2175.
        controller.pause();
        assertFalse(activity.isFinishing());
        wait(175);
        assertFalse(torch());
        wait(1999);
        assertFalse(torch());
        wait(1);
        assertTrue(torch());

        controller.resume();
        // A second click stops flashing, sets blinkFrequency to 0 and leaves the torch dark for
        // good.
        activity.flashingIconButton.performClick();
        assertEquals(0, activity.blinkFrequency);
        assertFalse(torch());
        wait(3000);
        assertFalse(torch());

        // Flashing in screen-and-LED mode before the light was ever switched on keeps the LED.
        activity = launch();
        activity.screenLedModeButton.performClick();
        activity.flashingIconButton.performClick();
        // lightMode 3 is screen-and-LED, and flashing starts with the LED lit and dark 175 ms
        // later.
        assertEquals(3, activity.lightMode);
        assertTrue(torch());
        wait(175);
        assertFalse(torch());
    }

    @Test
    public void pickedColourIsSavedAndTurnsLedModeToScreen() {
        prefs().edit().putBoolean("autoOnStatus", false).commit();
        FullscreenActivity activity = launch();
        // Adapter row 1 is red, and the row shows both the colour's name and a swatch of it.
        View row = activity.colorSpinner.getAdapter().getView(1, null, activity.colorSpinner);
        assertEquals(context().getString(R.string.red), ((TextView) row.findViewById(R.id.colorName)).getText());
        assertEquals(Color.RED, ((ColorDrawable) row.findViewById(R.id.colorImage).getBackground()).getColor());

        activity.colorPickerButton.performClick();
        // Picking red saves Color.RED as screenColor, and the screen is lit in that colour later.
        // It also turns LED mode into screen mode, lightMode 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        wait(100);
        assertEquals(Color.RED, prefs().getInt("screenColor", 0));
        assertEquals(2, activity.lightMode);
        press(activity);
        assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(R.id.screen).getBackground()).getColor());
    }

    @Test
    public void optionsPanelShowsAndHidesAndClosingStopsFlashing() {
        prefs().edit().putBoolean("autoOnStatus", false).commit();
        FullscreenActivity activity = launch();
        activity.showOptionButton.performClick();
        // One click on the options button shows the mode panel, the settings panel and the
        // flashing button. A second click hides all three.
        assertEquals(View.VISIBLE, activity.modeLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.settingLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.flashingIconButton.getVisibility());
        activity.flashingIconButton.performClick();
        assertTrue(torch());
        activity.showOptionButton.performClick();
        assertEquals(View.INVISIBLE, activity.modeLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.settingLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.flashingIconButton.getVisibility());
        // Closing the panel sets blinkMode back to 0, and the torch is dark a second later.
        assertEquals(0, activity.blinkMode);
        wait(1000);
        assertFalse(torch());
    }

    @Test
    public void settingsTogglesAreSavedAndFeedbackObeysThem() {
        // Media info is supplied so the shadow player can really play, which lets the launch sound
        // be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        FullscreenActivity activity = launch();
        assertTrue(activity.mediaPlayer.isPlaying());
        activity.soundButton.performClick();
        assertFalse(prefs().getBoolean("soundStatus", true));
        assertEquals(R.drawable.sound_off2, imageOf(activity.soundButton));
        activity.vibrateButton.performClick();
        assertFalse(prefs().getBoolean("vibrateStatus", true));
        assertEquals(R.drawable.vibrate_off, imageOf(activity.vibrateButton));
        activity.autoOnButton.performClick();
        assertFalse(prefs().getBoolean("autoOnStatus", true));
        assertEquals(R.drawable.auto_off, imageOf(activity.autoOnButton));
        // Turning auto-on off also shows a toast that confirms it.
        assertEquals(context().getString(R.string.automatic_launch_turned_off), ShadowToast.getTextOfLatestToast());

        wait(1000);
        MediaPlayer lastClick = activity.mediaPlayer;
        press(activity);
        // With sound off, a press does not replace mediaPlayer, and with vibrate off it does not
        // vibrate.
        assertSame(lastClick, activity.mediaPlayer);
        assertFalse(shadowOf(context().getSystemService(Vibrator.class)).isVibrating());
        activity.vibrateButton.performClick();
        // Turning vibrate back on vibrates at once as feedback.
        assertTrue(shadowOf(context().getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void infoDialogOpensStorePolicyAndConsentFormAgain() {
        FullscreenActivity activity = launch();
        activity.infoButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.flashlight_info), shadowOf(dialog).getMessage());
        // The positive button opens the store page and the neutral button opens the policy page.
        // Each click is idled so the started intent is queued before it is read.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=pl.alsazo.candyflashlight", nextStarted().getDataString());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("http://www.policy.example/app/policy/?package=pl.alsazo.candyflashlight", nextStarted().getDataString());
        assertEquals("GDPR Privacy", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The negative button opens the consent form again as a new dialog that is showing.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void ratePromptOnSwitchOffFromThirdLaunchOnly() {
        // A counter of 1 becomes 2 on launch, so switching off shows no rate prompt on the second
        // launch.
        prefs().edit().putInt("viewCounter", 1).putBoolean("autoOnStatus", false).commit();
        FullscreenActivity activity = launch();
        press(activity);
        press(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity = launch();
        press(activity);
        press(activity);
        // On the third launch, switching off prompts and stores 100 as the counter.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(100, prefs().getInt("viewCounter", 0));
        // The positive button opens a chooser around a mailto intent, and the negative button
        // opens the store page.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto:feedback@mail.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("https://play.google.com/store/apps/details?id=pl.alsazo.candyflashlight", nextStarted().getDataString());
        press(activity);
        press(activity);
        // Later switch-offs show no new dialog, since the counter now stands at 100.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void screenViewsAndEventsGoToTheTracker() {
        FullscreenActivity activity = launch();
        activity.infoButton.performClick();
        activity.infoButton.performLongClick();
        // Tracker hits are read back from the log tag "Tracker" as one string, which is also
        // printed on failure.
        String hits = ShadowLog.getLogsForTag("Tracker").toString();
        assertTrue(hits, hits.contains("type=screenview, screen=Main screen"));
        assertTrue(hits, hits.contains("type=screenview, screen=Info screen"));
        assertTrue(hits, hits.contains("category=Action, action=GDPR2 isRequestLocationInEeaOrUnknown = true"));
        assertTrue(hits, hits.contains("category=Action, action=No ADS button click"));
    }

    @Test
    public void compassButtonTurnsWithHeadingAndWarnsOnceWhenUncalibrated() {
        FullscreenActivity activity = launch();
        // One reading moves the filtered heading 0.2 of the way from 0 toward -45, which gives -9,
        // and animates the compass button.
        sense();
        assertEquals(-9, activity.heading, 0);
        assertNotNull(activity.compassButton.getAnimation());
        Sensor magnetometer = sensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // An unreliable magnetometer shows the calibration toast and icon. The second report adds
        // no toast, and high accuracy brings the normal icon back.
        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertEquals(context().getString(R.string.need_calibration), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.compass_no_calibrate, imageOf(activity.compassButton));
        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertEquals(1, ShadowToast.shownToastCount());
        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals(R.drawable.compass, imageOf(activity.compassButton));

        // With every sensor removed, a new launch hides the compass button.
        for (Sensor sensor : sensorManager().getSensorList(Sensor.TYPE_ALL)) {
            shadowOf(sensorManager()).removeSensor(sensor);
        }
        assertEquals(View.INVISIBLE, launch().compassButton.getVisibility());
    }

    @Test
    public void adsShowInTheirLaunchWindowsAndRatePromptMovesCountOutOfThem() {
        FullscreenActivity activity = launch();
        // The windows run from 7 to 99 and from 103 on, while 100 to 102 fall outside. adsDisabled
        // overrides any window.
        int[] counts = {6, 7, 99, 100, 102, 103};
        boolean[] shows = {false, true, true, false, false, true};
        for (int i = 0; i < counts.length; i++) {
            activity.viewCounter = counts[i];
            assertEquals("launch " + counts[i], shows[i], activity.canShowAds());
        }
        activity.adsDisabled = true;
        assertFalse(activity.canShowAds());

        // showRateDialog stores 100 when the counter is below the first window (6), and 103 from
        // inside one (7), so either way it reaches the next window's edge.
        activity.viewCounter = 6;
        activity.showRateDialog();
        assertEquals(100, prefs().getInt("viewCounter", 0));
        activity.viewCounter = 7;
        activity.showRateDialog();
        assertEquals(103, prefs().getInt("viewCounter", 0));
    }

    @Test
    public void filterAngleCrossesTheSeamTheShortWay() {
        // Built without setup, the activity has no lifecycle, which is enough to call the pure
        // filterAngle(target, previous).
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).get();
        // filterAngle moves 0.2 of the shortest arc. From 0 toward 50 it gives 10. From 170 toward
        // -170 it goes 20 degrees across the seam to 174, not 340 degrees back.
        assertEquals(10, activity.filterAngle(50, 0), 0.001);
        assertEquals(174, activity.filterAngle(-170, 170), 0.001);
        assertEquals(-174, activity.filterAngle(170, -170), 0.001);
    }
}
