/*
 * Drives the RSS tab against the kiosk server named by the kiosk.server property. It covers the
 * news feed's row types and paging, pull to refresh with real view animations, and free, offline
 * and subscribers' articles opened in the web dialog, including the login that unlocks them. It
 * also checks a parsed enclosure. Helpers find the tab and a feed's list, tap rows, wait for what
 * the web view was asked to load, and draw frames by hand so an animation's end reaches its view.
 * The SecureDataHandler singleton outlives each test's application, so the After method undoes any
 * connection a test made; the login test relies on it.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.RssFeedItem;
import com.melvarex.views.rss.RssFeedView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The RSS tab of the bottom navigation: one page per feed of the server's data. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {

    /**
     * Base address of the article pages, shared by the expected links and the enclosure feed.
     */
    private static final String ARTICLES = System.getProperty("kiosk.server") + "articles/";

    @After
    public void logOut() {
        // the app's data handler outlives this test's application
        if (SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().isConnectedToEditor()) {
            // Both the flag and its stored copy are reset, so the next launch starts disconnected.
            SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().setConnectedToEditor(false);
            SecureDataHandler.getSecureDataHandler().saveData();
        }
    }

    /**
     * The feed's large and small rows, its next file loaded at the end of the list, pull to refresh, a free
     * article opened from its link, an offline-capable one from its free file; the podcast feed's audio rows.
     */
    @Test
    public void rssTab() throws Exception {
        MainActivity main = AppHarness.launch();
        View tab = openRssTab(main);
        RecyclerView list = feedList(main, "Actualités");
        RssFeedView feedView = (RssFeedView) list.getParent();
        // The feed's first file gives exactly two rows: one large row, then one small row.
        assertEquals(List.of(RssCellStyleHelper.TYPE_BIG, RssCellStyleHelper.TYPE_SMALL), rowTypes(list));
        // Each poll scrolls to the last row, which makes the list load the feed's next file; the
        // test ends when a third, small row has been added.
        assertTrue(AppHarness.runUntil(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return rowTypes(list).equals(List.of(RssCellStyleHelper.TYPE_BIG, RssCellStyleHelper.TYPE_SMALL, RssCellStyleHelper.TYPE_SMALL));
        }, 30000));
        assertTrue(AppHarness.runUntil(() -> AppHarness.visibleTexts(list).contains("Escale à Groix"), 30000));

        // The pull needs the list at its top, or the drag would scroll the list instead of
        // starting a refresh.
        list.scrollToPosition(0);
        AppHarness.run(300);
        // Real view animations are enabled only around the refresh and reset in finally, so later
        // code keeps Robolectric's default even when an assert fails.
        ShadowView.setUseRealViewAnimations(true);
        try {
            pullDown(feedView);
            assertTrue(feedView.isRefreshing());
            // the spinner's animation must end before the refresh starts
            assertTrue(drawFramesUntil(main, () -> !feedView.isRefreshing()));
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
        // After the refresh the list holds the same three row types, so reloading neither dropped
        // nor doubled rows.
        assertEquals(List.of(RssCellStyleHelper.TYPE_BIG, RssCellStyleHelper.TYPE_SMALL, RssCellStyleHelper.TYPE_SMALL), rowTypes(list));

        // The free article at row 0 is opened from its link.
        tapRow(list, 0);
        WebView article = shownArticle(main);
        assertEquals(ARTICLES + "art-101.html", shadowOf(article).getLastLoadedUrl());
        closeArticle(main);

        // Row 2 is shown from its file: the web view gets HTML data and no URL, and that data ends
        // with the subscribers' note.
        tapRow(list, 2);
        article = shownArticle(main);
        assertNull(shadowOf(article).getLastLoadedUrl());
        assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("la suite est réservée aux abonnés"));
        closeArticle(main);

        ((TabLayout) tab.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView podcasts = feedList(main, "Podcasts");
        // The podcast feed shows a single row, of view type 3.
        assertEquals(List.of(3), rowTypes(podcasts));
        assertTrue(AppHarness.visibleTexts(podcasts).containsAll(List.of("Le journal du large", "Épisode 1", "00:03")));
    }

    /**
     * A subscribers' article is locked for a reader who is not connected; once connected from the lock's
     * dialog, it opens on its protected link, which the site accepts, and a paid article file is decrypted.
     */
    @Test
    public void subscribersArticle() throws Exception {
        MainActivity main = AppHarness.launch();
        openRssTab(main);
        RecyclerView list = feedList(main, "Actualités");
        // Row 1 is the subscribers' article; while disconnected, it raises the lock dialog and no
        // web dialog is added.
        tapRow(list, 1);
        AlertDialog locked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHarness.visibleTexts(locked.getWindow().getDecorView()).contains(main.getString(R.string.you_need_editor_subscription)));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("web_fragment"));

        // The lock's positive button opens the login form.
        locked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.run(500);
        DialogFragment login = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("editor_subscription_fragment");
        View form = login.getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.input_login)).setText("abonne@example.org");
        ((EditText) form.findViewById(R.id.input_password)).setText("bordee2024");
        form.findViewById(R.id.login_button).performClick();
        // The login fragment being removed marks a finished login; up to 30000 is allowed for the
        // server round trip.
        assertTrue(AppHarness.runUntil(() -> !login.isAdded(), 30000));

        tapRow(list, 1);
        // Once connected, the same row loads a protected link carrying a token and the login, with
        // '@' URL-encoded as %40.
        String link = shadowOf(shownArticle(main)).getLastLoadedUrl();
        assertTrue(link.startsWith(ARTICLES + "art-102.html?token="));
        assertTrue(link.contains("&login=abonne%40example.org"));
        // The link is fetched directly to prove the site accepts it, since the shadow web view
        // loads nothing.
        assertTrue(page(link).contains("Les nouveaux foils en forme de L"));
        closeArticle(main);

        // The list is paged to its third row, whose paid file must arrive decrypted as HTML data.
        assertTrue(AppHarness.runUntil(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == 3;
        }, 30000));
        tapRow(list, 2);
        assertTrue(shadowOf(shownArticle(main)).getLastLoadDataWithBaseURL().data.contains("Mouillage à Locmaria"));
    }

    /** An article shown in place of one read from its file loads its own link, not the earlier file. */
    @Test
    public void articleLinkShownInPlaceOfAnArticleFile() throws Exception {
        MainActivity main = AppHarness.launch();
        // The dialog first shows inline HTML, then gets new parameters holding only a URL
        // resolver.
        WebFragment page = WebFragment.newInstance(new WebFragmentParams.Builder().withTitle("Escale à Groix").withHtmlData("<p>Escale</p>").build());
        page.show(main.getSupportFragmentManager(), "web_fragment");
        shownArticle(main);
        page.updateWebFragmentParams(new WebFragmentParams.Builder().withTitle("Les trimarans à Brest")
                .withProtectedURLResolver(() -> ARTICLES + "art-101.html").build());
        // shownArticle returns as soon as a URL or data was loaded, so this check requires that
        // the update loaded the resolver's URL.
        assertEquals(ARTICLES + "art-101.html", shadowOf(shownArticle(main)).getLastLoadedUrl());
    }

    /** An enclosure written with an end tag gives its link, as the short form does. */
    @Test
    public void enclosureWithAnEndTag() throws Exception {
        // The enclosure has a separate end tag instead of the self-closing form; its url attribute
        // must still become the item's mediaUrl.
        String feed = "<rss><channel><item><guid>e1</guid><type>audio</type><enclosure url=\"" + ARTICLES
                + "e1.wav\" type=\"audio/wav\"></enclosure></item></channel></rss>";
        List<RssFeedItem> items = new RssFeedHelper(RuntimeEnvironment.getApplication())
                .parseFeed(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
        assertEquals(ARTICLES + "e1.wav", items.get(0).mediaUrl);
    }

    /**
     * Opens the RSS tab from the bottom navigation and returns the fragment container holding it.
     */
    private static View openRssTab(MainActivity main) {
        Toolbar home = main.findViewById(R.id.toolbar);
        // The home toolbar's search item becoming visible is used as the sign that home is ready
        // before the tab is tapped.
        assertTrue(AppHarness.runUntil(() -> home.getMenu().findItem(R.id.action_search).isVisible(), 30000));
        main.findViewById(R.id.action_rss_feed).performClick();
        AppHarness.run(300);
        return main.findViewById(R.id.main_fragment_container);
    }

    /** The list of the feed with this title, once its first file is shown. */
    private static RecyclerView feedList(MainActivity main, String title) {
        // A one-slot array lets the polling lambda hand the list back.
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(AppHarness.runUntil(() -> {
            Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
            for (Fragment feed : tab.getChildFragmentManager().getFragments()) {
                // A feed fragment matches on its "title" argument and must already have a view;
                // when several match, the last one found wins.
                if (title.equals(feed.requireArguments().getString("title")) && feed.getView() != null) {
                    list[0] = feed.requireView().findViewById(R.id.recycler_view);
                }
            }
            // The list is returned only once its adapter holds at least one row, that is, once the
            // feed's first file is shown.
            return list[0] != null && list[0].getAdapter().getItemCount() > 0;
        }, 30000));
        return list[0];
    }

    /**
     * View types by adapter position, so rows not on screen count too.
     */
    private static List<Integer> rowTypes(RecyclerView list) {
        List<Integer> types = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
        }
        return types;
    }

    private static void tapRow(RecyclerView list, int position) {
        // Scrolling first lays the row out; findViewByPosition returns null for a row that is not
        // laid out.
        list.scrollToPosition(position);
        AppHarness.run(300);
        DownloadSteps.tapItem(list.getLayoutManager().findViewByPosition(position));
        AppHarness.run(300);
    }

    /** A finger dragged down from the top of the list, then lifted. */
    private static void pullDown(RssFeedView feedView) {
        // The finger goes down 10 px from the top of the view at mid-width, moves 60 px every 20
        // ms for ten steps (y = 70, 130 … 610), then lifts at 220 ms, still at y = 610.
        float x = feedView.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        feedView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int step = 1; step <= 10; step++) {
            feedView.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, 10 + step * 60, 0));
        }
        feedView.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, x, 610, 0));
    }

    /**
     * The host's part: a device draws the window frame after frame, and a view animation that ends in a frame
     * tells its view (Robolectric's own animation runner does not).
     */
    private static boolean drawFramesUntil(MainActivity main, BooleanSupplier condition) {
        // Each poll draws the window once into an off-screen bitmap of the window's size.
        View window = main.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // The window's attach info is read by reflection so each frame's drawing time can be set
        // to the current uptime; animations then see time pass between frames.
        Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
        return AppHarness.runUntil(() -> {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            window.draw(frame);
            return condition.getAsBoolean();
        }, 30000);
    }

    /**
     * Waits for the web dialog to exist and have its dialog, then for its web view to have been
     * given either a URL or HTML data.
     */
    private static WebView shownArticle(MainActivity main) {
        DialogFragment[] web = new DialogFragment[1];
        assertTrue(AppHarness.runUntil(() -> (web[0] = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("web_fragment")) != null
                && web[0].getDialog() != null, 30000));
        WebView view = web[0].getDialog().findViewById(R.id.web_view);
        assertTrue(AppHarness.runUntil(() -> shadowOf(view).getLastLoadedUrl() != null || shadowOf(view).getLastLoadDataWithBaseURL() != null, 30000));
        return view;
    }

    /**
     * Dismisses the web dialog and checks that its fragment was removed, so the next shownArticle
     * cannot find the old one.
     */
    private static void closeArticle(MainActivity main) {
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("web_fragment")).dismiss();
        AppHarness.run(300);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("web_fragment"));
    }

    /** What the site answers the web view (Robolectric's web view does not load pages itself). */
    private static String page(String url) throws IOException {
        // Opens the link over HTTP, requires a 200 answer and returns the body decoded as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
