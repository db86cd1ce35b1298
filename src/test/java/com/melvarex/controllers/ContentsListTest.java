/*
 * Opens a rubric's issue list from the home screen and checks its paging against the fetchContent
 * calls the kiosk server records. Each test counts the records first, launches the home and waits
 * for its covers, opens ContentsListActivity from a shortcut or from a row's button, then compares
 * the adapter's item count with the contentIds each call asked for.
 */
package com.melvarex.controllers;

import static com.melvarex.DownloadSteps.tapItem;
import static com.melvarex.controllers.IssueDetailsTest.openStarted;
import static com.melvarex.controllers.IssueDetailsTest.texts;
import static com.melvarex.controllers.IssueDetailsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.AppHarness;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.overview.RubricShortcutsView;
import com.melvarex.views.widget.HorizontalCoverListWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ContentsListTest {

    /** The magazine has 16 issues, of which the home screen loaded the first 2; a page holds 12 covers. */
    @Test
    public void rubricShortcutOpensItsIssuesPageByPage() throws Exception {
        // Counted before the launch, so the home's own startup fetch is among the calls checked
        // and comes first.
        int seen = records();
        MainActivity main = homeWithCovers();
        waitFor(main, v -> v instanceof RubricShortcutsView).findViewWithTag("magazine").performClick();
        ContentsListActivity list = openStarted(main, ContentsListActivity.class);
        RecyclerView grid = list.findViewById(R.id.issues_recycler_view);

        assertTrue(AppHarness.runUntil(() -> grid.getAdapter().getItemCount() == 12, 10000));
        assertTrue(texts(list).containsAll(List.of("Le magazine", "N°102 · Spécial Route du Rhum", "N°101 · Cap sur l'Atlantique", "N°99")));
        assertEquals(2, fetchedContentIds(seen).size());
        // The list's first fetch of its own brings ten more: the home's 2 plus these 10 make the
        // page of 12.
        assertEquals("[\"0999\",\"0998\",\"0997\",\"0996\",\"0995\",\"0994\",\"0993\",\"0992\",\"0991\",\"0990\"]", fetchedContentIds(seen).get(1));

        // Reaching position 11, the last one loaded, asks for the next page; 16 − 12 leaves 4
        // issues, fetched in one call.
        grid.scrollToPosition(11);
        assertTrue(AppHarness.runUntil(() -> grid.getAdapter().getItemCount() == 16, 10000));
        assertEquals(3, fetchedContentIds(seen).size());
        assertEquals("[\"0989\",\"0988\",\"0987\",\"0986\"]", fetchedContentIds(seen).get(2));

        grid.scrollToPosition(0);
        AppHarness.run(200);
        // Position 2 is the first cover the list fetched itself, after the home's two, and its
        // details must show N°99.
        tapItem(grid.getLayoutManager().findViewByPosition(2));
        AppHarness.run(100);
        IssueDetailsActivity details = openStarted(list, IssueDetailsActivity.class);
        assertTrue(texts(details).contains("N°99"));
    }

    @Test
    public void seeAllOfAFullyLoadedRubricFetchesNothingMore() throws Exception {
        int seen = records();
        MainActivity main = homeWithCovers();
        waitFor(main, v -> v instanceof HorizontalCoverListWidget && "hors-series".equals(v.getTag(R.string.view_tag_key)))
                .findViewById(R.id.more_covers_button).performClick();
        ContentsListActivity list = openStarted(main, ContentsListActivity.class);
        RecyclerView grid = list.findViewById(R.id.issues_recycler_view);

        AppHarness.run(1000);
        // The hors-séries rubric holds one issue, already brought by the home, so the list fetches
        // nothing and only the startup call is recorded.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertTrue(texts(list).containsAll(List.of("Hors-séries", "Hors-série n°12 · Guide des catamarans")));
        assertEquals(1, fetchedContentIds(seen).size());
    }

    /** The home screen once the startup fetch has brought the covers of its rubric rows. */
    private static MainActivity homeWithCovers() throws IOException {
        MainActivity main = AppHarness.launch();
        // A content description starting with the hors-série title shows that the covers of the
        // rubric rows have arrived.
        waitFor(main, v -> v.getContentDescription() != null && v.getContentDescription().toString().startsWith("Hors-série n°12"));
        return main;
    }

    private static int records() throws IOException {
        AppHarness.startServer();
        return kiosk.KioskServer.started().records().size();
    }

    /** The contentIds of each fetchContent call the server received after the first seen records, in order. */
    private static List<String> fetchedContentIds(int seen) {
        List<String> records = kiosk.KioskServer.started().records();
        // The regex keeps the contentIds value up to the next &; a record without it would pass
        // through whole, since replaceAll leaves unmatched text as it is.
        return records.subList(seen, records.size()).stream()
                .filter(record -> record.startsWith("fetchContent "))
                .map(record -> record.replaceAll(".*contentIds=([^&]*).*", "$1"))
                .collect(Collectors.toList());
    }
}
