/*
 * Robolectric tests of AnalyticsFirebaseSupport in which FirebaseAnalytics.getInstance is mocked
 * statically to return one Mockito mock, so each logged event and setting can be verified on it.
 * The static mock is opened before the activity launches, because launching initialises the
 * tracking. It is closed after each test so that it doesn't carry into other tests.
 */
package bibi.pet.games.explorer.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.qualedex.utils.AnalyticsFirebaseSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final FirebaseAnalytics firebase = mock(FirebaseAnalytics.class);
    private MockedStatic<FirebaseAnalytics> firebaseFactory;
    private MainActivity activity;

    @Before
    public void launch() {
        firebaseFactory = mockStatic(FirebaseAnalytics.class);
        // any() matches whichever context the support class passes to getInstance.
        firebaseFactory.when(() -> FirebaseAnalytics.getInstance(any())).thenReturn(firebase);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void close() {
        firebaseFactory.close();
    }

    @Test
    public void eventIsLoggedWithTheStoredCampaign() {
        // The first event is logged before a campaign id is stored and the second after it, so the
        // two bundles show that the campaign is read at each call, not once.
        AnalyticsFirebaseSupport.trackEventFirebase("My category", "tap", "button", "on", 3, activity);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("UDEF_CAMPAIGN_ID", "spring").commit();
        AnalyticsFirebaseSupport.trackEventFirebase("My category", "tap", "button", "on", 3, activity);

        ArgumentCaptor<Bundle> events = ArgumentCaptor.forClass(Bundle.class);
        // Both calls must log under one event name, in which the category's space has become an
        // underscore.
        verify(firebase, times(2)).logEvent(eq("My_category"), events.capture());
        for (Bundle event : events.getAllValues()) {
            // Every field except the campaign is the same in both events: the int 3 arrives as the
            // string "3", and the bundle field carries the app's package name.
            assertEquals(List.of("tap", "button", "3", "on", "bibi.pet.games.explorer.world"),
                    List.of(event.getString("action"), event.getString("label"), event.getString("value"),
                            event.getString("status"), event.getString("bundle")));
        }
        assertEquals("", events.getAllValues().get(0).getString("campaignId"));
        // Only the second event, logged after the preference was stored, carries the stored id.
        assertEquals("spring", events.getAllValues().get(1).getString("campaignId"));
    }

    @Test
    public void screenIsLoggedAsScreenView() {
        AnalyticsFirebaseSupport.trackScreenFirebase("Shop");

        ArgumentCaptor<Bundle> screen = ArgumentCaptor.forClass(Bundle.class);
        verify(firebase).logEvent(eq(FirebaseAnalytics.Event.SCREEN_VIEW), screen.capture());
        assertEquals("Shop", screen.getValue().getString(FirebaseAnalytics.Param.SCREEN_NAME));
        // The screen class is expected to be the activity's simple class name.
        assertEquals("MainActivity", screen.getValue().getString(FirebaseAnalytics.Param.SCREEN_CLASS));
    }

    @Test
    public void autoTrackingAndBundlesAreHandedToFirebase() {
        // For false, the call is expected to return false and to pass the flag on to
        // setAnalyticsCollectionEnabled.
        assertFalse(AnalyticsFirebaseSupport.setFirebaseAutoTracking(false));
        verify(firebase).setAnalyticsCollectionEnabled(false);

        Bundle bundle = new Bundle();
        AnalyticsFirebaseSupport.sendBundle(bundle, "table");
        // sendBundle is expected to log the very bundle it was given, under the given name.
        verify(firebase).logEvent("table", bundle);
    }
}
