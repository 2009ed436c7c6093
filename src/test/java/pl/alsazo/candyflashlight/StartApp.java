/*
 * Launches the main screen once on a simulated device with a flash LED and both sensors, and lets
 * auto-on run for 100 ms. It then prints the light mode, whether the light and the torch are on,
 * and the ids of the controls that are shown.
 */
package pl.alsazo.candyflashlight;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric's simulated device (README: the start command). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        FullscreenActivityTest.equipDevice();
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        FullscreenActivityTest.wait(100);
        // Index 0 is unused, and lightMode values 1 to 3 pick the names.
        String[] modes = {"", "LED light", "screen light", "screen and LED light"};
        System.out.println("Light mode: " + modes[activity.lightMode]);
        System.out.println("Light: " + (activity.torchOn ? "on" : "off") + ", LED torch: " + (FullscreenActivityTest.torch() ? "lit" : "dark"));
        System.out.println("Visible controls:" + visible(activity.findViewById(R.id.screen)));
    }

    static String visible(View view) {
        // A hidden view is skipped together with everything inside it.
        if (!view.isShown()) {
            return "";
        }
        // An AdapterView is listed by its own id instead of being walked. Other groups add only
        // their children's names, and views without an id add nothing.
        boolean group = view instanceof ViewGroup && !(view instanceof AdapterView);
        String names = view.getId() == View.NO_ID || group ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        if (group) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                names += visible(((ViewGroup) view).getChildAt(i));
            }
        }
        return names;
    }
}
