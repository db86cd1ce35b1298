/*
 * Tests ReflowActivity, which shows issue 1001's articles as HTML in web views, one article per
 * ViewPager page, after the reader's reflow button is pressed. Each article's HTML is read from
 * the Robolectric shadow of its web view, since that web view renders nothing. The tests open the
 * articles list and pick an article, zoom the text, follow a gallery link, and close the reflow,
 * which saves the article's page in the preferences and returns RESULT_OK so that the reader turns
 * to it. Pager fragments are reached through FragmentStatePagerAdapter.instantiateItem, which
 * gives back the fragment the adapter already holds for a position. One test checks that a zoom
 * chosen while an article's view did not exist still reaches it.
 */
package com.melvarex.reader.reflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.reader.ReaderSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The reflowed articles of issue 1001, opened from the reader's reflow button. */
@RunWith(RobolectricTestRunner.class)
public class ReflowTest {

    @Test
    public void articlesOfTheIssueReadAndZoomedThenBackToTheArticlePage() throws Exception {
        ReaderActivity reader = ReaderSteps.openIssue(AppHarness.launch(), "1001");
        ReflowActivity reflow = openReflow(reader);
        ViewPager pager = reflow.findViewById(R.id.view_pager);
        // Opened from the cover, the reflow starts on its first article.
        assertEquals(0, pager.getCurrentItem());
        String first = articleHtml(pager, 0);
        assertTrue(first, first.contains("<p>Brest accueille cette semaine la flotte des trimarans Ocean Fifty.</p>"));
        // Image sources in the HTML point to files under the issue's local storage path.
        assertTrue(first, first.contains("src=\"file://" + DownloadSteps.issue("1001").getLocalStoragePath()));

        reflow.findViewById(R.id.articles_list_button_view).performClick();
        // Nine texts: a title, a subtitle and a page label for each of the three articles.
        assertTrue(AppHarness.runUntil(() -> reflow.findViewById(R.id.list_container).isShown()
                && AppHarness.visibleTexts(reflow.findViewById(R.id.list_container)).size() == 9, 10000));
        List<String> list = AppHarness.visibleTexts(reflow.findViewById(R.id.list_container));
        assertEquals(List.of("Le grand départ des trimarans", "Brest accueille la flotte Ocean Fifty", "Page 1",
                "Un catamaran de croisière de douze mètres", "Trois jours entre Lorient et Groix", "Page 2",
                "La sécurité en haute mer", "L'équipement obligatoire", "Page 3"), list);
        RecyclerView articles = reflow.findViewById(R.id.list_container).findViewById(R.id.recycler_view);
        // Tapping row 1 of the list must turn the pager to the second article and load its HTML.
        DownloadSteps.tapItem(articles.getChildAt(1));
        assertTrue(AppHarness.runUntil(() -> pager.getCurrentItem() == 1 && articleHtml(pager, 1) != null, 10000));
        // the second article comes encrypted with the article key
        String second = articleHtml(pager, 1);
        assertTrue(second, second.contains("<p>Nous avons navigué trois jours entre Lorient et Groix à bord de ce catamaran familial.</p>"));

        // After six clicks the web view's text zoom must be 200, while a single click gives 120 in
        // the next test.
        for (int i = 0; i < 6; i++) {
            reflow.findViewById(R.id.zoom_in_image_view).performClick();
        }
        AppHarness.run(300);
        assertEquals(200, articleWebView(pager, 1).getSettings().getTextZoom());

        reflow.findViewById(R.id.close_reflow_image_view).performClick();
        assertTrue(reflow.isFinishing());
        // The page is read under the preference name built from the issue id; 1 is the zero-based
        // index of the second article's page, and -1 would mean nothing was saved.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(reflow).getInt(reflow.getString(R.string.page_number_preference_name, "1001"), -1));
        assertEquals(Activity.RESULT_OK, shadowOf(reflow).getResultCode());
        // Robolectric does not deliver activity results by itself, so the reflow's result is
        // handed to the reader's shadow, after which the reader must reach index 1.
        shadowOf(reader).receiveResult(reflow.getIntent(), shadowOf(reflow).getResultCode(), shadowOf(reflow).getResultIntent());
        assertTrue(AppHarness.runUntil(() -> ReaderSteps.currentPage(reader) == 1, 5000));
    }

    @Test
    public void zoomChosenWhileAnArticleWasOffTheScreenReachesIt() throws Exception {
        ReflowActivity reflow = openReflow(ReaderSteps.openIssue(AppHarness.launch(), "1001"));
        ViewPager pager = reflow.findViewById(R.id.view_pager);
        // On article 2, the zoom is chosen after its HTML has loaded, while article 0 may no
        // longer have a view.
        pager.setCurrentItem(2, false);
        assertTrue(AppHarness.runUntil(() -> articleHtml(pager, 2) != null, 10000));
        reflow.findViewById(R.id.zoom_in_image_view).performClick();
        AppHarness.run(300);
        // Back on article 0, its HTML is awaited and then 300 ms more, so the zoom has time to
        // apply before it is read.
        pager.setCurrentItem(0, false);
        assertTrue(AppHarness.runUntil(() -> articleHtml(pager, 0) != null, 10000));
        AppHarness.run(300);
        assertEquals(120, articleWebView(pager, 0).getSettings().getTextZoom());
    }

    @Test
    public void galleryLinkOfAnArticleShowsItsImages() throws Exception {
        ReflowActivity reflow = openReflow(ReaderSteps.openIssue(AppHarness.launch(), "1001"));
        ViewPager pager = reflow.findViewById(R.id.view_pager);

        WebView webView = articleWebView(pager, 0);
        Uri link = Uri.parse("http://melvarex.fake.launchgallery");
        // The web view's client must handle this gallery link itself, returning true, rather than
        // let the web view load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(link)));
        DialogFragment[] shown = new DialogFragment[1];
        // The gallery dialog is looked up in the article fragment's child fragment manager, not
        // the activity's.
        assertTrue(AppHarness.runUntil(() -> (shown[0] = (DialogFragment) article(pager, 0).getChildFragmentManager().findFragmentByTag("reflow_gallery_fragment")) != null
                && shown[0].getDialog() != null, 10000));
        DialogFragment gallery = shown[0];
        List<String> texts = AppHarness.visibleTexts(gallery.requireDialog().getWindow().getDecorView());
        // The gallery shows the counter "1/2" and one caption, and not the other caption.
        assertTrue(texts.toString(), texts.contains("1/2") && texts.contains("Les trimarans au ponton"));
        assertFalse(texts.contains("Le départ dans la rade"));
    }

    /** The reader's reflow button, shown on a page with articles, opens them on its page's article. */
    private static ReflowActivity openReflow(ReaderActivity reader) {
        View reflowButton = reader.findViewById(R.id.open_reflow_image_view);
        // The button is polled because it may not be shown at once.
        assertTrue(AppHarness.runUntil(reflowButton::isShown, 10000));
        reflowButton.performClick();
        // The reflow is built from the intent the reader asked to start, taken from the reader's
        // shadow.
        ReflowActivity reflow = Robolectric.buildActivity(ReflowActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        ViewPager pager = reflow.findViewById(R.id.view_pager);
        // The reflow is returned only once the pager has an adapter and the first article's HTML
        // has been given to its web view.
        assertTrue(AppHarness.runUntil(() -> pager.getAdapter() != null && articleHtml(pager, 0) != null, 10000));
        return reflow;
    }

    private static Fragment article(ViewPager pager, int position) {
        // instantiateItem gives back the fragment the adapter already holds for this position, or
        // creates one.
        return (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
    }

    private static WebView articleWebView(ViewPager pager, int position) {
        View view = article(pager, position).getView();
        // The fragment's view is null until it has been created, and callers poll on the null this
        // returns.
        return view == null ? null : view.findViewById(R.id.web_view);
    }

    /** The HTML the article's web view was given, once loaded, or null. */
    private static String articleHtml(ViewPager pager, int position) {
        WebView webView = articleWebView(pager, position);
        // Null until the web view has been given HTML through loadDataWithBaseURL.
        if (webView == null || shadowOf(webView).getLastLoadDataWithBaseURL() == null) {
            return null;
        }
        // Robolectric's web view loads nothing, so the client's page-load callbacks are run here,
        // on every call that finds HTML, including each poll.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** A tap on a link, as the web view hands it to its client. */
    private static WebResourceRequest request(Uri url) {
        // Stands for a link tapped by the user: a main-frame GET with a gesture, no redirect and
        // no headers.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return url;
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
