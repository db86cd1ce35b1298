/*
 * Robolectric tests that check when the in-app feedback invitation becomes available and what each
 * rating in its popup leads to. The helpers seed the reading count and the version in the
 * system_prefs preferences before the app launches. `invited` then asks a new
 * `UserFeedbackManager` whether the invitation is on, while `read` taps the details screen's read
 * button and waits for `ReaderActivity` to start. `shownPopup` polls the home fragment's child
 * fragments until the popup's dialog shows, and `rate` sets the stars and validates them. The
 * assertions follow the same path a user takes: launch, read or see the popup, then answer.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.reader.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class UserFeedbackTest {

    /**
     * The same preferences file the app keeps its reading count and last-reading timestamp in, so
     * the tests can seed and shift those values.
     */
    private static SharedPreferences systemPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("system_prefs", Context.MODE_PRIVATE);
    }

    /** Readings counted in earlier sessions of this version, the last one long ago. */
    private static void readingsCountedBefore(int count) {
        // The version is saved before the count is written, so the seeded count sits next to the
        // running version's number.
        GenericMagDataHolder.getSharedInstance().saveCurrentVersionNumberToPref();
        // commit() writes synchronously, so the value is stored before the app is launched and
        // reads it.
        systemPrefs().edit().putInt(GenericConst.ISSUE_READ_COUNT_PREF_NAME, count).commit();
    }

    private static boolean invited() {
        // A new manager is built on each call, so the answer reflects whatever the preferences
        // hold at that moment.
        return new UserFeedbackManager(RuntimeEnvironment.getApplication()).isUserFeedbackAvailable();
    }

    /** Taps the details screen's read button and waits for the reader it starts. */
    private static void read(IssueDetailsActivity details) {
        details.findViewById(R.id.main_action_button).performClick();
        // A one-element array lets the lambda hand back the intent it found, since locals captured
        // by a lambda must be effectively final.
        Intent[] next = new Intent[1];
        // Each poll takes the next started intent, so the first non-null one is kept and checked,
        // within 10 seconds.
        assertTrue(AppHarness.runUntil(() -> (next[0] = shadowOf(details).getNextStartedActivity()) != null, 10000));
        assertEquals(ReaderActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /** The popup that the home screen shows at start-up. */
    private static UserFeedbackPopup shownPopup(MainActivity main) {
        UserFeedbackPopup[] popup = new UserFeedbackPopup[1];
        assertTrue(AppHarness.runUntil(() -> {
            Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
            // Before the home fragment is attached the container is empty, so a null home gives a
            // null popup instead of failing.
            popup[0] = home == null ? null : (UserFeedbackPopup) home.getChildFragmentManager().findFragmentByTag("user_feedback_fragment");
            // Finding the fragment is not enough: its dialog must exist and be showing.
            return popup[0] != null && popup[0].getDialog() != null && popup[0].getDialog().isShowing();
        }, 30000));
        return popup[0];
    }

    private static void rate(UserFeedbackPopup popup, int stars) {
        ((RatingBar) popup.requireView().findViewById(R.id.rating_bar)).setRating(stars);
        popup.requireView().findViewById(R.id.validate_button).performClick();
        // 200 ms lets the popup react to the rating before the caller looks at its view.
        AppHarness.run(200);
    }

    @Test
    public void readingsInDifferentDaysMakeTheAppInviteTheUser() throws Exception {
        // With one earlier reading seeded, the two same-day readings below must still leave the
        // invitation off.
        readingsCountedBefore(1);
        MainActivity main = AppHarness.launch();
        IssueDetailsActivity details = DownloadSteps.downloadFromHome(main, "1001");

        read(details);
        read(details);
        // Two readings within a day count once.
        assertFalse(invited());

        long lastReading = systemPrefs().getLong(GenericConst.LAST_ISSUE_READ_TIMESTAMP_PREF_NAME, 0);
        // 86400000 ms is 24 × 3600 × 1000, one day, so moving the last reading back by it makes
        // the next reading fall on another day.
        systemPrefs().edit().putLong(GenericConst.LAST_ISSUE_READ_TIMESTAMP_PREF_NAME, lastReading - 86400000L).commit();
        read(details);
        assertTrue(invited());
    }

    @Test
    public void aGoodRatingOpensTheStorePageAndTheInviteIsNotRepeated() throws Exception {
        // With three readings counted, the popup is expected at start-up without reading anything
        // in this session.
        readingsCountedBefore(3);
        MainActivity main = AppHarness.launch();
        UserFeedbackPopup popup = shownPopup(main);

        // Four stars leads to the positive message, which offers a "no thanks" choice checked
        // next.
        rate(popup, 4);
        assertTrue(AppHarness.visibleTexts(popup.requireView()).contains(main.getString(R.string.no_thanks)));
        popup.requireView().findViewById(R.id.message_positive_button).performClick();
        // The positive button starts a view intent at once, so no waiting is needed before taking
        // it.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("/web/application.html"));
        // The popup closes itself after the store link opens.
        assertTrue(AppHarness.runUntil(() -> popup.getDialog() == null, 5000));
        // Once the user has answered, later readings bring no new invitation.
        readingsCountedBefore(3);
        // Seeding the same count again would invite a user who had never answered; the answer
        // keeps the invitation off.
        assertFalse(invited());
    }

    @Test
    public void aPoorRatingSendsTheUsersMessageToTheMonitoringService() throws Exception {
        readingsCountedBefore(3);
        MainActivity main = AppHarness.launch();
        UserFeedbackPopup popup = shownPopup(main);

        // Validating with no stars only shows a toast.
        popup.requireView().findViewById(R.id.validate_button).performClick();
        assertEquals(main.getString(R.string.you_need_to_assign_rating), ShadowToast.getTextOfLatestToast());

        rate(popup, 2);
        ((EditText) popup.requireView().findViewById(R.id.message_edit_text)).setText("Les pages se chargent lentement");
        // For a poor rating the positive button sends the typed message.
        popup.requireView().findViewById(R.id.positive_button).performClick();
        // The stub server logs each request as a record starting with its name, so the monitoring
        // call is found by its context and message.
        assertTrue(AppHarness.runUntil(() -> KioskServer.started().records().stream().anyMatch(r -> r.startsWith("monitoring ")
                && r.contains("context=user_feedback") && r.contains("message=User feedback: Les pages se chargent lentement")), 10000));
        assertTrue(AppHarness.runUntil(() -> popup.getDialog() == null, 5000));
    }
}
