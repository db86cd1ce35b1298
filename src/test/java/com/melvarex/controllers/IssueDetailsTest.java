/*
 * Drives the issue details screen under Robolectric from a launched home screen, checking what it
 * shows and what its buttons open for a paid unowned issue (1002), a subscription issue (1003) and
 * a free issue (1001). Each test reaches the screen through the shared helpers at the bottom:
 * openFeaturedIssue taps the home screen's featured cover, openStarted builds the details activity
 * from the intent the home activity recorded, and texts collects the visible strings that most
 * assertions compare. Asynchronous loading is handled by polling with AppHarness.runUntil under a
 * timeout. Server addresses are built from the kiosk.server system property.
 */
package com.melvarex.controllers;

import static com.melvarex.DownloadSteps.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.views.overview.ALaUneView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class IssueDetailsTest {

    @Test
    public void featuredCoverOpensTheDetailsOfAnUnownedIssue() throws Exception {
        // openStarted returns once the screen shows more than one text, so the cover image may
        // still be loading at this point.
        IssueDetailsActivity details = openFeaturedIssue();

        List<String> texts = texts(details);
        // Passing texts.toString() as the message prints every visible string when the check
        // fails, which tells a missing label from a renamed one.
        assertTrue(texts.toString(), texts.containsAll(List.of("N°102 · Spécial Route du Rhum", "Extraits", "Sommaire", "Partager", "S'abonner", "Se connecter")));
        // The purchase label is formatted here with an empty argument, so this matches only if the
        // button shows the string formatted the same way.
        assertTrue(texts.toString(), texts.contains(details.getString(R.string.purchase, "")));
        // An issue that is not owned must offer neither reading nor downloading.
        assertFalse(texts.contains("Lire") || texts.contains("Télécharger"));
        ImageView cover = details.findViewById(R.id.cover_image_view);
        // The cover is fetched asynchronously, so the drawable is polled for instead of being
        // checked once.
        assertTrue("cover image", AppHarness.runUntil(() -> cover.getDrawable() != null, 10000));
    }

    @Test
    public void tableOfContentsExtractsAndCoverShowTheIssuePages() throws Exception {
        IssueDetailsActivity details = openFeaturedIssue();

        // The contents button shows a dialog fragment on the activity's own fragment manager,
        // under the tag looked up next.
        details.findViewById(R.id.contents_button).performClick();
        AppHarness.run(200);
        DialogFragment toc = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("table_of_contents");
        // The entries arrive from a download, so the dialog window's visible texts are polled
        // until both titles appear.
        assertTrue(AppHarness.runUntil(() -> AppHarness.visibleTexts(toc.requireDialog().getWindow().getDecorView())
                .containsAll(List.of("Les favoris de la classe Ultim", "La météo décidera")), 10000));
        // Dismissed so that the extract dialogs opened next are the only ones showing.
        toc.dismiss();

        // The issue is not on storage and previews by page: the cover shows the same extracts as the button.
        for (int button : new int[]{R.id.extract_button, R.id.cover_image_view}) {
            details.findViewById(button).performClick();
            AppHarness.run(200);
            // Unlike the table of contents, the extracts dialog is registered with the child
            // fragment manager of the fragment in main_fragment_container, so looking it up on the
            // activity's manager would return null.
            DialogFragment extracts = (DialogFragment) details.getSupportFragmentManager()
                    .findFragmentById(R.id.main_fragment_container).getChildFragmentManager().findFragmentByTag("extracts_fragment");
            ViewPager pager = extracts.requireDialog().findViewById(R.id.view_pager);
            // This issue previews two pages.
            assertEquals(2, pager.getAdapter().getCount());
            // find walks the pager's view tree for an ImageView with a drawable, so a single
            // loaded page is enough to pass.
            assertTrue(AppHarness.runUntil(() -> find(pager, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null) != null, 10000));
            extracts.dismiss();
            // Running the harness after dismissing lets the dismissal finish, so the second pass
            // finds the dialog shown by its own click.
            AppHarness.run(200);
        }
    }

    @Test
    public void tableOfContentsClosedBeforeItsDownloadFails() throws Exception {
        IssueDetailsActivity details = openFeaturedIssue();
        // Points this issue's table of contents at a file the server is not expected to serve, so
        // its download fails.
        GenericMagDataHolder.getSharedInstance().getIssueByContentId("1002").tableOfContentsURL = System.getProperty("kiosk.server") + "files/1002/none.json";
        // Per the test's name, the click and the dismissal run inside
        // DownloadSteps.whileServerWaits so that the dialog is closed before the failed download
        // completes.
        DownloadSteps.whileServerWaits(() -> {
            details.findViewById(R.id.contents_button).performClick();
            AppHarness.run(200);
            ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("table_of_contents")).dismiss();
            AppHarness.run(200);
        });
        // Gives the late failure time to be handled; it must not bring the dialog back.
        AppHarness.run(1000);
        assertNull(details.getSupportFragmentManager().findFragmentByTag("table_of_contents"));
    }

    @Test
    public void shareAndSubscribeButtons() throws Exception {
        IssueDetailsActivity details = openFeaturedIssue();

        details.findViewById(R.id.share_button).performClick();
        // Sharing starts a chooser, and the actual send intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(details).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the issue title, " : ", then the server's web application page.
        assertEquals("N°102 · Spécial Route du Rhum : " + System.getProperty("kiosk.server") + "web/application.html",
                share.getStringExtra(Intent.EXTRA_TEXT));

        details.findViewById(R.id.subscribe_button).performClick();
        AppHarness.run(500);
        // For this issue the subscribe button shows the store's subscription offer fragment.
        assertNotNull(details.getSupportFragmentManager().findFragmentByTag("store_subscription_available_fragment"));
    }

    @Test
    public void signingInFromTheDetailsUnlocksAnIssueOfTheSubscription() throws Exception {
        // Issue 1003 is opened from its cover on the home screen rather than from the featured
        // cover.
        IssueDetailsActivity details = DownloadSteps.openDetailsFromHome(AppHarness.launch(), "1003");
        // Waiting until the issue shows as purchasable ensures that the later change of buttons
        // comes from the sign-in.
        assertTrue(AppHarness.runUntil(() -> texts(details).contains(details.getString(R.string.purchase, "")), 10000));

        details.findViewById(R.id.sign_in_button).performClick();
        AppHarness.run(500);
        // The sign-in form is a dialog fragment; its fields are found in the dialog's window, not
        // in the activity's views.
        View form = ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("editor_subscription_fragment"))
                .requireDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.input_login)).setText("abonne@example.org");
        ((EditText) form.findViewById(R.id.input_password)).setText("bordee2024");
        form.findViewById(R.id.login_button).performClick();

        // Once signed in, an issue of the subscription offers its download, and the subscribe and
        // sign-in buttons are gone.
        assertTrue(AppHarness.runUntil(() -> texts(details).contains("Télécharger"), 10000));
        assertFalse(texts(details).contains("S'abonner") || texts(details).contains("Se connecter"));
    }

    @Test
    public void freeIssueIsDownloadedFromItsDetailsThenRead() throws Exception {
        // A free issue offers its download without any sign-in.
        IssueDetailsActivity details = DownloadSteps.openDetailsFromHome(AppHarness.launch(), "1001");
        assertTrue(AppHarness.runUntil(() -> texts(details).contains("Télécharger"), 10000));
        List<String> texts = texts(details);
        assertFalse(texts.contains("S'abonner") || texts.contains("Se connecter"));

        details.findViewById(R.id.main_action_button).performClick();
        // Checked right after the click, before the harness runs: the click itself must put the
        // issue in the download queue.
        assertTrue(DownloadManager.getDownloadManager().isIssueInDownloadQueue(GenericMagDataHolder.getSharedInstance().getIssueByContentId("1001")));

        // The longer timeout covers downloading the whole issue, after which the button reads
        // "Lire".
        assertTrue(AppHarness.runUntil(() -> texts(details).contains("Lire"), 60000));
        details.findViewById(R.id.main_action_button).performClick();
        // A one-element array lets the lambda keep the intent it polls for, since a lambda can
        // only capture effectively final locals.
        Intent[] reader = new Intent[1];
        assertTrue(AppHarness.runUntil(() -> (reader[0] = shadowOf(details).getNextStartedActivity()) != null, 10000));
        assertEquals(ReaderActivity.class.getName(), reader[0].getComponent().getClassName());
        // The reader is told which issue to open through the contentId extra.
        assertEquals("1001", reader[0].getStringExtra("contentId"));
    }

    /** The featured cover on the home screen: issue 1002, paid and not owned. */
    static IssueDetailsActivity openFeaturedIssue() throws IOException {
        MainActivity main = AppHarness.launch();
        // Waits for the home screen's ALaUneView, then taps the cover inside it.
        waitFor(main, v -> v instanceof ALaUneView).findViewById(R.id.cover_image_view).performClick();
        return openStarted(main, IssueDetailsActivity.class);
    }

    /**
     * Polls the activity's whole view tree until a view matches, failing the test after 30000
     * without one, and returns the first match.
     */
    static View waitFor(Activity activity, Predicate<View> test) {
        View[] found = new View[1];
        assertTrue(AppHarness.runUntil(() -> (found[0] = find(activity.getWindow().getDecorView(), test)) != null, 30000));
        return found[0];
    }

    /** Builds the activity that the given one started, and waits for its first texts. */
    static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        // Robolectric records started activities instead of running them; this takes the next
        // recorded intent, so each intent is consumed once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup() takes the activity built from the recorded intent through create, start and
        // resume.
        T activity = Robolectric.buildActivity(type, next).setup().get();
        // The wait's outcome is not asserted here; callers check the texts they expect themselves.
        AppHarness.runUntil(() -> texts(activity).size() > 1, 10000);
        return activity;
    }

    /**
     * Returns the visible strings of the whole window, dialogs excluded, since they have windows
     * of their own.
     */
    static List<String> texts(Activity activity) {
        return AppHarness.visibleTexts(activity.getWindow().getDecorView());
    }
}
