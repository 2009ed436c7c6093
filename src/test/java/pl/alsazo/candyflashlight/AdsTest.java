/*
 * Robolectric tests for the banner, the consent form and the interstitial in FullscreenActivity.
 * They reuse the static helpers of FullscreenActivityTest. Every test starts on the seventh launch
 * with auto-on off, so the first launch() falls inside an ad window and brings up the consent
 * form. consent() answers the form, and npa() reads what the resulting ad request carries.
 */
package pl.alsazo.candyflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.alsazo.candyflashlight.FullscreenActivityTest.context;
import static pl.alsazo.candyflashlight.FullscreenActivityTest.launch;
import static pl.alsazo.candyflashlight.FullscreenActivityTest.nextStarted;
import static pl.alsazo.candyflashlight.FullscreenActivityTest.prefs;

import android.app.AlertDialog;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void seventhLaunch() {
        FullscreenActivityTest.equipDevice();
        // The stored counter is 6, and launching raises it to 7, which canShowAds accepts. Auto-on
        // is off, so no light comes on by itself while the tests run.
        prefs().edit().putInt("viewCounter", 6).putBoolean("autoOnStatus", false).commit();
    }

    /** Chooses an option of the consent form: 0 personalised, 1 non-personalised. */
    static void consent(int option) {
        // Clicks an item of the most recent dialog, which must be the consent form at that moment.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    static String npa(FullscreenActivity activity) {
        // Reads the npa extra of the AdMob request. It is "1" for non-personalised ads and null
        // when the request carries no such extra.
        return activity.adRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa");
    }

    @Test
    public void consentFormChoiceSetsNonPersonalisedBannerAndIsKept() {
        FullscreenActivity activity = launch();
        // No ad request exists until the consent form has been answered.
        assertNull(activity.adRequest);
        consent(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals("1", npa(activity));

        // Clearing the recorded dialogs means the null check below proves that the second launch
        // reused the stored choice and did not ask again.
        ShadowAlertDialog.reset();
        activity = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1", npa(activity));
    }

    @Test
    public void personalisedConsentLoadsBannerWithoutNpa() {
        FullscreenActivity activity = launch();
        consent(0);
        assertNull(npa(activity));
        // The personalised choice is also kept for the next launch, whose request still carries no
        // npa.
        assertNull(npa(launch()));
    }

    @Test
    public void bannerHiddenBeforeSeventhLaunchAndAfterAdsTurnedOff() {
        // A counter of 5 becomes 6 on launch, which is one short of the window, so the banner
        // stays gone.
        prefs().edit().putInt("viewCounter", 5).commit();
        FullscreenActivity activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // A long click on the info button toggles noAdsKey. The second long click below sets it
        // back to false.
        activity.infoButton.performLongClick();
        assertTrue(prefs().getBoolean("noAdsKey", false));

        activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // With ads turned off, no request is built even though consent is never asked.
        assertNull(activity.adRequest);
        activity.infoButton.performLongClick();
        assertFalse(prefs().getBoolean("noAdsKey", true));
    }

    @Test
    public void interstitialShowsBehindLoadingDialogBeforeCompass() {
        FullscreenActivity activity = launch();
        consent(1);
        activity.compassButton.performClick();
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.ads_loading), shadowOf(loading).getTitle());
        assertTrue(loading.isShowing());
        // Compass is not started while the loading dialog is showing.
        assertNull(nextStarted());

        // Running the tasks already due on the main looper lets the interstitial finish. That
        // closes the loading dialog and only then starts Compass, with adPending cleared.
        FullscreenActivityTest.wait(0);
        assertFalse(loading.isShowing());
        assertEquals(Compass.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(activity.adPending);
    }
}
