/*
 * Robolectric tests for the house interstitial ad shown after start-up. `launchUntilAdShown`
 * counts the stub server's fetchAd records for the interstitiel-salon id before and after launch,
 * so exactly one request is made. It then polls until the ad's dialog shows with its image loaded.
 * One test taps the image, expects a browser intent and the ad to close, and then changes tabs
 * three times. The other test advances the paused main looper to find when the ad closes by
 * itself.
 */
package com.melvarex.lemondedumulticoque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.melvarex.AppHarness;
import com.melvarex.controllers.LibraryFragment;
import com.melvarex.controllers.MCSearchParentFragment;
import com.melvarex.controllers.RssFeedParentFragment;
import com.melvarex.fcframework.controllers.FCInterstitialFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    /**
     * Frames come only as the test's clock goes on: otherwise each frame of the home page's two-minute
     * cover zoom moves the clock forward by itself, and the ad's five seconds go by within one step.
     */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    private static long adRequests() throws Exception {
        AppHarness.startServer();
        // Only fetchAd records for this ad id count, so other requests in the shared record list
        // do not change the number.
        return KioskServer.started().records().stream().filter(r -> r.startsWith("fetchAd ") && r.contains("fcadId=interstitiel-salon")).count();
    }

    /** Launches the app and waits for the house ad that it fetches after start-up to show with its image. */
    private static FCInterstitialFragment launchUntilAdShown() throws Exception {
        long requestsBefore = adRequests();
        MainActivity main = AppHarness.launch();
        FCInterstitialFragment[] ad = new FCInterstitialFragment[1];
        assertTrue(AppHarness.runUntil(() -> {
            ad[0] = (FCInterstitialFragment) main.getSupportFragmentManager().findFragmentByTag("interstitial_fragment");
            // A drawable on the background view means the image has loaded, not just that the
            // dialog exists.
            return ad[0] != null && ad[0].getDialog() != null && ad[0].getDialog().isShowing()
                    && backgroundOf(ad[0]).getDrawable() != null;
        }, 60000));
        // Exactly one new fetch for this ad during the launch.
        assertEquals(requestsBefore + 1, adRequests());
        return ad[0];
    }

    private static ImageView backgroundOf(FCInterstitialFragment ad) {
        return ad.requireDialog().findViewById(com.melvarex.fcframework.R.id.background_image_view);
    }

    private static Fragment shownTab(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private static Fragment tapTab(MainActivity main, int itemId) {
        Fragment before = shownTab(main);
        main.findViewById(itemId).performClick();
        // Compared by identity, so the wait ends once the container holds a different fragment
        // instance.
        assertTrue(AppHarness.runUntil(() -> shownTab(main) != before, 10000));
        return shownTab(main);
    }

    @Test
    public void theAdShowsAfterStartupOpensItsLinkOnTapAndTabsKeepChangingWithoutTheAdSdk() throws Exception {
        FCInterstitialFragment ad = launchUntilAdShown();
        MainActivity main = (MainActivity) ad.requireActivity();

        // Tapping the image opens the ad's link and closes the ad.
        backgroundOf(ad).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/web/salon.html"));
        assertTrue(AppHarness.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("interstitial_fragment") == null, 10000));

        // The server's page counter is 3: the second tab change asks the Smart AdServer SDK, which is absent.
        assertTrue(tapTab(main, R.id.action_rss_feed) instanceof RssFeedParentFragment);
        assertTrue(tapTab(main, R.id.action_mci_search) instanceof MCSearchParentFragment);
        // Each tab change must still put that tab's fragment in the container.
        assertTrue(tapTab(main, R.id.action_my_editions) instanceof LibraryFragment);
    }

    @Test
    public void theAdClosesByItselfWhenItsDurationIsOver() throws Exception {
        MainActivity main = (MainActivity) launchUntilAdShown().requireActivity();

        // After 4 s the ad is still there; after 2 more, 6 s in all, it is gone, so it closes
        // between 4 and 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("interstitial_fragment"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("interstitial_fragment"));
    }
}
