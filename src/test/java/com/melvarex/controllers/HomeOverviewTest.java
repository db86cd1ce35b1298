/*
 * Checks the home screen's modules against the server's catalogue: their order matches the
 * overview array of catalogue.json, their texts are as served, and each tap starts an activity,
 * opens a dialog or opens the in-app web page. The tests share one path: openHome launches and
 * waits for a news headline and a cover title, module finds the first view of a class, tap climbs
 * to what a user would press, and nextStarted, closeDialog and closeWebPage check and consume each
 * effect in turn. Further tests cover an audio news entry, restore after the process ends, and the
 * advice shown with push switched off.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.overview.ALaUneView;
import com.melvarex.views.overview.AssociatedApplicationsView;
import com.melvarex.views.overview.BannerView;
import com.melvarex.views.overview.InfoView;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.overview.RubricShortcutsView;
import com.melvarex.views.overview.SubscriptionHighlightView;
import com.melvarex.views.overview.WebLinksView;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.widget.BannerWidget;
import com.melvarex.views.widget.HorizontalCoverListWidget;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class HomeOverviewTest {

    /**
     * Maps each overview entry type to the view class that renders it; a type not in the map
     * yields null in the expected list and fails the order check. Map.of takes at most ten pairs,
     * and this map has ten.
     */
    private static final Map<String, Class<?>> MODULES = Map.of("aLaUne", ALaUneView.class, "rubric", HorizontalCoverListWidget.class,
            "rubricShortcuts", RubricShortcutsView.class, "highlight", BannerWidget.class, "subscriptionHighlight", SubscriptionHighlightView.class,
            "banner", BannerView.class, "presentation", InfoView.class, "webLinks", WebLinksView.class,
            "associatedApplications", AssociatedApplicationsView.class, "rss", RssFeedView.class);

    private MainActivity main;

    private View root() {
        return main.getWindow().getDecorView();
    }

    /**
     * Searches depth-first, parent before children, and the first match wins; the root itself can
     * match, and null means none in the whole tree.
     */
    private static View find(View view, Predicate<View> predicate) {
        if (predicate.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), predicate);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only shown text views with exactly this text match, so hidden copies are skipped.
     */
    private static View text(View scope, String text) {
        return find(scope, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps the text as a user does: the nearest clickable view holding it, or the list item holding it. */
    private static void tap(View scope, String text) {
        View view = text(scope, text);
        assertNotNull(text, view);
        // Climbing stops at a clickable view or at a list row; a list row is tapped through
        // DownloadSteps.tapItem instead of performClick.
        while (!view.isClickable() && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof RecyclerView) {
            DownloadSteps.tapItem(view);
        } else {
            view.performClick();
        }
        // Gives the click's effects 300 ms to run before the caller checks them.
        AppHarness.run(300);
    }

    /**
     * The first view of that class in the window, or null.
     */
    private View module(Class<? extends View> type) {
        return find(root(), type::isInstance);
    }

    private Intent nextStarted() {
        // Each call takes the next started intent off the shadow's queue, so taps must be checked
        // in the order they were made.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Closes the screen the tap opened over the home, after checking it is shown. */
    private void closeDialog(String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        // The fragment must be a dialog that is showing; dismissAllowingStateLoss then closes it
        // even if the activity's state was already saved.
        assertTrue(tag, fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog().isShowing());
        ((DialogFragment) fragment).dismissAllowingStateLoss();
        AppHarness.run(100);
    }

    /** The page the in-app web screen opened, read before closing it. */
    private String closeWebPage() {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("web_fragment");
        assertTrue(fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null);
        // The web view sits in the dialog's own window, not in the activity's.
        View window = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
        // The URL is read from the shadow web view before the dialog is dismissed and its view
        // goes away.
        String url = shadowOf((WebView) find(window, v -> v instanceof WebView)).getLastLoadedUrl();
        closeDialog("web_fragment");
        return url;
    }

    private void openHome() throws Exception {
        main = AppHarness.launch();
        // Allows 30 s, as both the news feed and the covers must have arrived.
        assertTrue(AppHarness.runUntil(() -> text(root(), "Les trimarans à Brest") != null && text(root(), "N°101 · Cap sur l'Atlantique") != null, 30000));
    }

    @Test
    public void theHomeShowsOneModulePerServerEntryInTheServerOrder() throws Exception {
        openHome();
        List<Class<?>> expected = new ArrayList<>();
        // The path is relative, so the test must run from the directory that holds stubs/.
        JSONArray overview = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/kiosk-server/data/catalogue.json")), StandardCharsets.UTF_8))
                .getJSONArray("overview");
        for (int i = 0; i < overview.length(); i++) {
            // For example, entries rubric and webLinks give [HorizontalCoverListWidget,
            // WebLinksView].
            expected.add(MODULES.get(overview.getJSONObject(i).getString("type")));
        }
        ViewGroup content = main.findViewById(R.id.content_view);
        List<Class<?>> modules = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            // Space views are skipped so only module views are compared.
            if (!(content.getChildAt(i) instanceof Space)) {
                modules.add(content.getChildAt(i).getClass());
            }
        }
        assertEquals(expected, modules);

        // The featured block must show exactly these three texts, in this order.
        assertEquals(List.of("Le magazine", "N°102 · Spécial Route du Rhum", "Détails"), AppHarness.visibleTexts(module(ALaUneView.class)));
        List<String> magazine = AppHarness.visibleTexts(module(HorizontalCoverListWidget.class));
        assertEquals("Le magazine", magazine.get(0));
        assertTrue(magazine.containsAll(List.of("N°102 · Spécial Route du Rhum", "N°101 · Cap sur l'Atlantique")));
        assertTrue(AppHarness.visibleTexts(module(RubricShortcutsView.class)).containsAll(List.of("Le magazine", "Hors-séries")));
        assertEquals(List.of("Abonnez-vous", "Voir les offres"), AppHarness.visibleTexts(module(BannerWidget.class)));
        assertEquals(List.of("Sur le web", "Archives des essais", "Le site du magazine"), AppHarness.visibleTexts(module(WebLinksView.class)));
        assertTrue(AppHarness.visibleTexts(module(AssociatedApplicationsView.class)).containsAll(List.of("Nos applications", "Météo marine")));
        assertTrue(AppHarness.visibleTexts(module(RssFeedView.class)).containsAll(List.of("Actualités", "Les trimarans à Brest", "Foils : ce qui change")));
    }

    @Test
    public void eachModuleRunsItsActionOnTap() throws Exception {
        openHome();
        String base = System.getProperty("kiosk.server");

        // the toolbar's buttons, in the bar or in its overflow menu as room allows
        Menu toolbar = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Each item must be visible before performIdentifierAction runs it as a tap would.
        assertTrue(toolbar.findItem(R.id.action_search).isVisible());
        toolbar.performIdentifierAction(R.id.action_search, 0);
        assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(toolbar.findItem(R.id.action_login).isVisible());
        toolbar.performIdentifierAction(R.id.action_login, 0);
        // The dialog needs time to show before closeDialog checks it.
        AppHarness.run(300);
        closeDialog("editor_subscription_fragment");
        assertTrue(toolbar.findItem(R.id.action_corporate).isVisible());
        toolbar.performIdentifierAction(R.id.action_corporate, 0);
        AppHarness.run(300);
        closeDialog("corporate_connection_fragment");

        tap(module(ALaUneView.class), "Détails");
        Intent details = nextStarted();
        assertEquals(IssueDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Détails opens issue 1002, the one the featured block shows.
        assertEquals("1002", details.getStringExtra("contentId"));

        tap(module(HorizontalCoverListWidget.class), "N°101 · Cap sur l'Atlantique");
        Intent cover = nextStarted();
        assertEquals(IssueDetailsActivity.class.getName(), cover.getComponent().getClassName());
        assertEquals("1001", cover.getStringExtra("contentId"));
        // Voir tout opens the rubric's full list, named by its rubricId.
        tap(module(HorizontalCoverListWidget.class), "Voir tout");
        Intent rubric = nextStarted();
        assertEquals(ContentsListActivity.class.getName(), rubric.getComponent().getClassName());
        assertEquals("magazine", rubric.getStringExtra("rubricId"));
        tap(module(RubricShortcutsView.class), "Hors-séries");
        assertEquals("hors-series", nextStarted().getStringExtra("rubricId"));

        // The banner's button and the subscription highlight both open the store subscription
        // dialog, closed after each tap.
        tap(module(BannerWidget.class), "Voir les offres");
        closeDialog("store_subscription_available_fragment");
        tap(module(SubscriptionHighlightView.class), "S'abonner");
        closeDialog("store_subscription_available_fragment");

        // The banner is tapped as a whole and opens its link outside the app through ACTION_VIEW.
        module(BannerView.class).performClick();
        Intent banner = nextStarted();
        assertEquals(Intent.ACTION_VIEW, banner.getAction());
        assertEquals(base + "web/salon.html", banner.getDataString());

        // These two open the in-app web screen, whose URL closeWebPage reads; the magazine's site
        // link instead leaves the app.
        tap(module(InfoView.class), "En savoir plus");
        assertEquals(base + "web/aide.html", closeWebPage());
        tap(module(WebLinksView.class), "Archives des essais");
        assertEquals(base + "web/archives.html", closeWebPage());
        tap(module(WebLinksView.class), "Le site du magazine");
        assertEquals(base + "web/site.html", nextStarted().getDataString());

        // Both the application entry and Plus open their links outside the app.
        tap(module(AssociatedApplicationsView.class), "Météo marine");
        assertEquals(base + "web/application.html", nextStarted().getDataString());
        tap(module(AssociatedApplicationsView.class), "Plus");
        assertEquals(base + "web/kiosque.html", nextStarted().getDataString());

        // A news headline opens its article in the in-app web screen; Plus switches to the news
        // tab, shown by the container's fragment and by the selected bottom item.
        tap(module(RssFeedView.class), "Les trimarans à Brest");
        assertEquals(base + "articles/art-101.html", closeWebPage());
        tap(module(RssFeedView.class), "Plus");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof RssFeedParentFragment);
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        assertEquals(main.getString(R.string.rss_feed), tabs.getMenu().findItem(tabs.getSelectedItemId()).getTitle().toString());
    }

    @Test
    public void anAudioEntryOfTheNewsStripShowsNoEarlierArticle() throws Exception {
        openHome();
        RssFeedView strip = (RssFeedView) module(RssFeedView.class);
        // A fresh audio adapter replaces the headlines; the strip must then show its title and no
        // earlier article.
        strip.setFeedItemViewAdapterList(List.of(new RssAudioItemView.RssAudioItemViewAdapter()));
        AppHarness.run(300);
        assertEquals(List.of("Actualités"), AppHarness.visibleTexts(strip).subList(0, 1));
        assertFalse(AppHarness.visibleTexts(strip).contains("Les trimarans à Brest"));
    }

    @Test
    public void aWebPageOpenWhenTheProcessEndsIsClosedOnRestore() throws Exception {
        openHome();
        tap(module(InfoView.class), "En savoir plus");
        Bundle state = new Bundle();
        // The state is saved while the web screen is open, the process is reset, then a new
        // MainActivity is built from that state.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        AppHarness.freshProcess();
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        // Half a second lets the restored fragments settle before the lookup.
        AppHarness.run(500);
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("web_fragment"));
    }

    @Test
    public void withPushSwitchedOffTheHomeEndsWithAnAdviceThatOpensTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes at once, so the app reads push as off from its first start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.activate_push_key_name), false).commit();
        // the settings screen shows the device id, which a device always has
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c2a9e7b3d4c60");
        openHome();
        ViewGroup content = main.findViewById(R.id.content_view);
        View last = null;
        // The last non-Space child of the content is the module that ends the home.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (!(content.getChildAt(i) instanceof Space)) {
                last = content.getChildAt(i);
            }
        }
        assertTrue(last instanceof BannerWidget);
        // Its two texts are the advice and its button, both taken from the app's strings.
        assertEquals(List.of(main.getString(R.string.activate_push_description), main.getString(R.string.activate_push)), AppHarness.visibleTexts(last));
        tap(last, main.getString(R.string.activate_push));
        // The button opens the settings dialog.
        closeDialog("settings_fragment");
    }
}
