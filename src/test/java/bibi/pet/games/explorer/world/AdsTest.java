/*
 * Robolectric tests that launch MainActivity and drive its ads and alerts through the static
 * NativeUtilsAdMob and NativeUtilsBilling calls. They check the banner's visibility, the
 * interstitial result before any ad has loaded, and the message and OK button of each alert
 * dialog.
 */
package bibi.pet.games.explorer.world;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.qualedex.utils.NativeUtilsAdMob;
import com.qualedex.utils.NativeUtilsBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void bannerIsShownAndHidden() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This relies on the banner being the content view's first child, and it starts hidden
        // until showAd.
        AdView banner = (AdView) content.getChildAt(0);
        assertEquals(View.GONE, banner.getVisibility());

        NativeUtilsAdMob.showAd();
        assertEquals(View.VISIBLE, banner.getVisibility());

        NativeUtilsAdMob.hideAd();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void interstitialShowsNothingWhenNoneHasLoaded() {
        assertEquals(0, NativeUtilsAdMob.showInterstitial());
    }

    @Test
    public void alertsShowTheMessageWithOk() {
        NativeUtilsAdMob.displayAlert("Ad error");
        assertAlert("Ad error");

        NativeUtilsBilling.displayAlert("Billing error");
        assertAlert("Billing error");
    }

    private static void assertAlert(String message) {
        // Each check reads the latest dialog, so it must run right after the displayAlert it
        // checks.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }
}
