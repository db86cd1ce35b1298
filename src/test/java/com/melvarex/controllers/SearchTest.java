/*
 * Tests kiosk search from the home toolbar into SearchActivity. The activity is built with
 * Robolectric from the intent the main activity started, and checks cover both the texts on screen
 * and the calls recorded by the kiosk server. That server is shared for the JVM's life, so
 * earlierCalls marks where this test's calls begin and request(n) counts from there. Covered are
 * an empty result, options that change mode and sort, paging by scrolling, a result's page list
 * with its thumbnails, and opening the reader on a page of a downloaded issue.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.reader.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kiosk.KioskServer;

/** Kiosk search, opened from the home toolbar's search action. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Search calls received before this test's own (the server lives as long as the JVM). */
    private int earlierCalls;

    /**
     * Keywords go to the search service with the chosen options; results come page by page as the list's
     * end shows; a result lists its matching pages with their thumbnails, which ask for a download first.
     */
    @Test
    public void kioskSearch() throws Exception {
        MainActivity main = AppHarness.launch();
        // Taken before the first search, so every call after it belongs to this test.
        earlierCalls = searchCalls().size();
        SearchActivity search = openSearch(main);

        // The first search runs with default options and finds nothing; its call records AND,
        // pertinence and offset 0.
        submit(search, "trimarans catamarans");
        assertTrue(AppHarness.runUntil(() -> texts(search).contains(search.getString(R.string.no_result_found)), 30000));
        assertEquals("[\"trimarans catamarans\"] AND pertinence 0", request(0));

        // The options dialog switches to OR and to sorting by date; its positive button applies
        // them and searches again.
        search.findViewById(R.id.search_options).performClick();
        AppHarness.run(300);
        View options = ((DialogFragment) search.getSupportFragmentManager().findFragmentByTag("search_options_fragment")).requireView();
        options.findViewById(R.id.keyword_combination_or_button).performClick();
        options.findViewById(R.id.sort_by_date_button).performClick();
        options.findViewById(R.id.positive_button).performClick();
        RecyclerView results = search.findViewById(R.id.recycler_view);
        // Each poll scrolls to the list's end so the next page is asked for; the test waits for
        // exactly three calls since the snapshot and for the last issue to show.
        assertTrue(AppHarness.runUntil(() -> {
            results.scrollToPosition(results.getAdapter().getItemCount() - 1);
            return searchCalls().size() == earlierCalls + 3 && texts(search).contains("N°101 · Cap sur l'Atlantique");
        }, 30000));
        assertEquals("[\"trimarans catamarans\"] OR date 0", request(1));
        // The search started by the new options is sent without a search id, while the next page's
        // call asks from offset 2.
        assertFalse(searchCalls().get(earlierCalls + 1).contains("searchId="));
        assertEquals("[\"trimarans catamarans\"] OR date 2", request(2));
        // Back at the top, the header and the results can be read, in date order: N°102, then the
        // special issue, then N°101.
        results.scrollToPosition(0);
        assertTrue(AppHarness.runUntil(() -> texts(search).containsAll(List.of("3 résultats pour trimarans + catamarans",
                "N°102 · Spécial Route du Rhum", "Hors-série n°12 · Guide des catamarans", "N°101 · Cap sur l'Atlantique")), 5000));
        List<String> shown = texts(search);
        assertTrue(shown.indexOf("N°102 · Spécial Route du Rhum") < shown.indexOf("Hors-série n°12 · Guide des catamarans"));
        assertTrue(shown.indexOf("Hors-série n°12 · Guide des catamarans") < shown.indexOf("N°101 · Cap sur l'Atlantique"));

        // The row at position 1 opens its result's details, which list two matching pages.
        DownloadSteps.tapItem(results.getLayoutManager().findViewByPosition(1));
        AppHarness.run(500);
        DialogFragment details = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("search_detail_fragment");
        View detailsView = details.requireView();
        assertTrue(AppHarness.visibleTexts(detailsView).contains("2 pages trouvées pour trimarans + catamarans"));
        RecyclerView pages = detailsView.findViewById(R.id.recycler_view);
        // Scrolling to position 2 lays out both page rows, at positions 1 and 2.
        pages.scrollToPosition(2);
        AppHarness.run(300);
        List<String> pageTitles = new ArrayList<>();
        for (int position = 1; position <= 2; position++) {
            View page = pages.getLayoutManager().findViewByPosition(position);
            ImageView thumbnail = page.findViewById(R.id.cover_image_view);
            // Each thumbnail loads after its row is shown, so it is polled for.
            assertTrue(AppHarness.runUntil(() -> thumbnail.getDrawable() != null, 30000));
            pageTitles.addAll(AppHarness.visibleTexts(page));
        }
        assertTrue(pageTitles.containsAll(List.of("Page 1", "Page 3")));

        // The issue is not downloaded, so tapping a page shows the download message in the dialog
        // and starts no activity.
        DownloadSteps.tapItem(pages.getLayoutManager().findViewByPosition(1));
        AppHarness.run(500);
        assertTrue(AppHarness.visibleTexts(details.getDialog().getWindow().getDecorView()).contains(search.getString(R.string.download_issue_to_read_it)));
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    /** A page of a downloaded issue opens the reader at that page, with the search's keywords and pages. */
    @Test
    public void resultPageOpensTheReader() throws Exception {
        MainActivity main = AppHarness.launch();
        // Issue 1001 is downloaded first, so one of its pages can open the reader.
        DownloadSteps.downloadFromHome(main, "1001");
        SearchActivity search = openSearch(main);
        // A new phrase after a search without results starts a new search on the server.
        submit(search, "trimarans catamarans");
        assertTrue(AppHarness.runUntil(() -> texts(search).contains(search.getString(R.string.no_result_found)), 30000));
        submit(search, "Groix");
        RecyclerView results = search.findViewById(R.id.recycler_view);
        assertTrue(AppHarness.runUntil(() -> texts(search).contains("N°101 · Cap sur l'Atlantique"), 30000));
        String groix = searchCalls().get(searchCalls().size() - 1);
        assertFalse(groix, groix.contains("searchId="));
        DownloadSteps.tapItem(results.getLayoutManager().findViewByPosition(1));
        AppHarness.run(500);
        RecyclerView pages = ((DialogFragment) search.getSupportFragmentManager().findFragmentByTag("search_detail_fragment")).requireView().findViewById(R.id.recycler_view);
        pages.scrollToPosition(1);
        AppHarness.run(300);
        DownloadSteps.tapItem(pages.getLayoutManager().findViewByPosition(1));

        Intent[] reader = new Intent[1];
        // The reader is started after the tap, not during it, so the started intent is polled for.
        assertTrue(AppHarness.runUntil(() -> (reader[0] = shadowOf(search).getNextStartedActivity()) != null, 30000));
        assertEquals(ReaderActivity.class.getName(), reader[0].getComponent().getClassName());
        Bundle extras = reader[0].getExtras();
        // The reader gets the issue, the start page, the matching pages, and the keywords in lower
        // case ("Groix" becomes "groix").
        assertEquals("1001", extras.getString("contentId"));
        assertEquals(1, extras.getInt("START_PAGE"));
        assertEquals(List.of(1), extras.getIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES"));
        assertEquals(List.of("groix"), extras.getStringArrayList("PAGED_SEARCH_KEYWORDS"));
    }

    private static SearchActivity openSearch(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The search item is only usable once it is visible in the home toolbar.
        assertTrue(AppHarness.runUntil(() -> toolbar.getMenu().findItem(R.id.action_search).isVisible(), 30000));
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        // Robolectric only records the started intent, so the test builds SearchActivity itself
        // from it; setup() brings the activity to resumed.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static void submit(SearchActivity search, String keywords) {
        EditText input = search.findViewById(R.id.search_edit_text);
        input.setText(keywords);
        // Sends the keyboard's search action, as tapping the search key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static List<String> texts(SearchActivity search) {
        return AppHarness.visibleTexts(search.getWindow().getDecorView());
    }

    private List<String> searchCalls() {
        // Only the server's records that start with "fetchSearchContent " count as search calls.
        return KioskServer.started().records().stream().filter(r -> r.startsWith("fetchSearchContent ")).collect(Collectors.toList());
    }

    /** The n-th search call as "keywords searchMode sortBy offset". */
    private String request(int n) {
        // Each pair is split at its first '=' and kept unchanged. For example, a call
        // "keywords=X&searchMode=OR&sortBy=date&offset=2" gives "X OR date 2", and a missing key
        // prints as "null".
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : searchCalls().get(earlierCalls + n).substring("fetchSearchContent ".length()).split("&")) {
            params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return params.get("keywords") + " " + params.get("searchMode") + " " + params.get("sortBy") + " " + params.get("offset");
    }
}
