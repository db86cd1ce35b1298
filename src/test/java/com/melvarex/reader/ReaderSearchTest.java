/*
 * Tests search on issue 1001 along three paths: the reader's search list, whose auto-complete
 * field offers keywords and lists where a picked keyword occurs; the reader's search bar, which
 * moves to a page containing the typed word and reports it in a toast such as "Page 2/3"; and the
 * kiosk search screen, which starts the reader on a result's page with the keyword already in the
 * bar. The private helpers openSearchList, pickSuggestion and search wrap these UI steps and poll
 * through AppHarness until each asynchronous step has finished, failing after ten seconds.
 * ShadowToast gives the text of the latest toast, which is how the tests tell where a search
 * landed.
 */
package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.controllers.SearchActivity;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Searching a downloaded issue in the reader, by its index, by free text and from the kiosk search. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSearchTest {

    @Test
    public void indexedListOpensPagedSearchThenFreeTextSearchesThePdf() throws Exception {
        ReaderActivity reader = ReaderSteps.openIssue(AppHarness.launch(), "1001");
        DialogFragment list = openSearchList(reader);
        // Typing "catam" and taking the first suggestion picks the keyword "catamaran".
        RecyclerView results = pickSuggestion(list, "catam");
        // The dialog's texts are compared in on-screen order: the chosen keyword, then its result
        // on page 2 with an article title and an excerpt containing the word.
        assertEquals(List.of("catamaran", "Page 2", "Essai : un catamaran de croisière de douze mètres",
                "Page 2", "à bord de ce catamaran familial. Stabilité, volume"),
                AppHarness.visibleTexts(list.requireDialog().getWindow().getDecorView()));

        DownloadSteps.tapItem(results.getChildAt(0));
        // The toast counts pages from one, so "Page 2/3" matches the zero-based index 1 checked
        // below.
        assertTrue(AppHarness.runUntil(() -> "Page 2/3".equals(ShadowToast.getTextOfLatestToast()), 10000));
        EditText bar = reader.findViewById(R.id.search_edit_text);
        // Opening a result shows the search bar, already holding the picked keyword.
        assertTrue(bar.isShown());
        assertEquals("catamaran", bar.getText().toString());
        assertEquals(1, ReaderSteps.currentPage(reader));

        // From index 1, "harnais" is found forward on the third page, index 2.
        search(reader, "harnais");
        assertEquals(2, ReaderSteps.currentPage(reader));
        assertEquals("Page 3/3", ShadowToast.getTextOfLatestToast());
        // from the last page the search goes round to the first
        search(reader, "Brest");
        assertEquals(0, ReaderSteps.currentPage(reader));
        assertEquals("Page 1/3", ShadowToast.getTextOfLatestToast());

        // A word found on no page leaves the reader where it was and the toast reports that the
        // text was not found.
        search(reader, "zeppelin");
        assertEquals(0, ReaderSteps.currentPage(reader));
        assertEquals("Texte introuvable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListReopensOnTheChosenKeyword() throws Exception {
        ReaderActivity reader = ReaderSteps.openIssue(AppHarness.launch(), "1001");
        DialogFragment list = openSearchList(reader);
        // The keyword is picked, then the dialog is dismissed and given 300 ms to close before it
        // is opened again.
        pickSuggestion(list, "trima");
        list.dismiss();
        AppHarness.run(300);

        DialogFragment again = openSearchList(reader);
        RecyclerView results = again.requireDialog().findViewById(R.id.recycler_view);
        // No text is typed this time: results must show on their own, the first text being the
        // keyword "trimarans" picked before.
        assertTrue(AppHarness.runUntil(() -> results.getChildCount() > 0, 10000));
        List<String> texts = AppHarness.visibleTexts(again.requireDialog().getWindow().getDecorView());
        assertEquals("trimarans", texts.get(0));
        assertTrue(texts.toString(), texts.contains("Le grand départ des trimarans"));
    }

    @Test
    public void kioskSearchResultOpensTheReaderOnItsPageWithTheKeyword() throws Exception {
        MainActivity main = AppHarness.launch();
        DownloadSteps.downloadFromHome(main, "1001");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The search action is only triggered once it has become visible, waiting up to 20
        // seconds.
        assertTrue(AppHarness.runUntil(() -> toolbar.getMenu().findItem(R.id.action_search).isVisible(), 20000));
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        // Robolectric does not start a requested activity by itself, so the intent the main
        // activity asked for is taken from its shadow and the search activity built from it.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText input = search.findViewById(R.id.search_edit_text);
        input.setText("Groix");
        // IME_ACTION_SEARCH stands for the keyboard's search key.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = search.findViewById(R.id.recycler_view);
        // The result at position 1 is tapped only once its view has been laid out.
        assertTrue(AppHarness.runUntil(() -> results.getLayoutManager().findViewByPosition(1) != null, 10000));
        DownloadSteps.tapItem(results.getLayoutManager().findViewByPosition(1));
        // A one-slot array lets the lambda keep the fragment it finds, since a lambda can only
        // capture effectively final locals.
        DialogFragment[] details = new DialogFragment[1];
        assertTrue(AppHarness.runUntil(() -> (details[0] = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("search_detail_fragment")) != null
                && details[0].getDialog() != null, 10000));
        RecyclerView pages = details[0].requireDialog().findViewById(R.id.recycler_view);
        assertTrue(AppHarness.runUntil(() -> ReaderSteps.row(pages, 1) != null, 10000));
        // Row 1 of the result's detail list leads to page index 1.
        DownloadSteps.tapItem(ReaderSteps.row(pages, 1));

        // The reader is built from the intent the search activity started, and startReader waits
        // for its page to be drawn.
        ReaderActivity reader = ReaderSteps.startReader(search).get();
        assertTrue(AppHarness.runUntil(() -> "Page 2/3".equals(ShadowToast.getTextOfLatestToast()), 10000));
        EditText bar = reader.findViewById(R.id.search_edit_text);
        assertTrue(bar.isShown());
        // The keyword was typed as "Groix" but reaches the reader's bar in lower case.
        assertEquals("groix", bar.getText().toString());
        assertEquals(1, ReaderSteps.currentPage(reader));
    }

    /** The reader's menu button, then the menu's search button: the index's keywords once read. */
    private static DialogFragment openSearchList(ReaderActivity reader) {
        ReaderSteps.openMenu(reader).findViewById(R.id.search_image_view).performClick();
        DialogFragment[] list = new DialogFragment[1];
        // Besides the fragment and its dialog, the wait requires the field's adapter, so callers
        // can type into the field at once.
        assertTrue(AppHarness.runUntil(() -> (list[0] = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("reader_search_list_fragment")) != null
                && list[0].getDialog() != null
                && ((AutoCompleteTextView) list[0].getDialog().findViewById(R.id.auto_complete_text_view)).getAdapter() != null, 10000));
        return list[0];
    }

    /** Types the start of a word and picks the first suggestion of the drop-down; returns the results. */
    private static RecyclerView pickSuggestion(DialogFragment list, String start) {
        AutoCompleteTextView field = list.requireDialog().findViewById(R.id.auto_complete_text_view);
        field.requestFocus();
        field.setText(start);
        // The first suggestion must start with the typed text, so the pick cannot land on a list
        // left from earlier text.
        assertTrue(AppHarness.runUntil(() -> field.getAdapter().getCount() > 0 && field.getAdapter().getItem(0).toString().startsWith(start), 10000));
        // The drop-down is shown and its first item selected, and performCompletion replaces the
        // field's text with that item and closes the drop-down; each step gets 100 ms.
        field.showDropDown();
        AppHarness.run(100);
        field.setListSelection(0);
        AppHarness.run(100);
        field.performCompletion();
        RecyclerView results = list.requireDialog().findViewById(R.id.recycler_view);
        // Picking a keyword fills the results list, which is polled until it has rows.
        assertTrue(AppHarness.runUntil(() -> results.getChildCount() > 0, 10000));
        return results;
    }

    /** Types a word in the reader's search bar and confirms it, then waits for the search to end. */
    private static void search(ReaderActivity reader, String word) {
        EditText bar = reader.findViewById(R.id.search_edit_text);
        bar.setText(word);
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View progress = reader.findViewById(R.id.reader_search_view).findViewById(R.id.progress_bar);
        // The end of the search is taken as the progress bar inside the search view being hidden;
        // the wait passes at once if it is already hidden.
        assertTrue(AppHarness.runUntil(() -> !progress.isShown(), 10000));
    }
}
