/*
 * Tests reading issue 1001 in ReaderActivity under Robolectric: turning pages by swipe, by a link
 * in the PDF and by the previous-page button; closing and reopening at the page left; pinch zoom;
 * and landscape spreads with the single-page and night-mode options. Page state is read from the
 * ReaderViewController and ReaderDataHolder singletons. Each turn is confirmed with
 * ReaderSteps.waitForPage, which waits until both the index matches and the page view shows a
 * bitmap drawn from the PDF. onScreen maps a link's rectangle from page units into the document
 * view's coordinates, so a tap can land on it.
 */
package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.core.LinkInfo;
import com.melvarex.viewer.core.LinkInfoInternal;
import com.melvarex.viewer.core.PDFViewerPageView;
import com.melvarex.viewer.view.ReaderPageLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Reading an issue downloaded from its details screen. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Test
    public void pagesDrawnFromThePdfTurnWithSwipesLinksAndThePreviousPageButton() throws Exception {
        ReaderActivity reader = ReaderSteps.openIssue(AppHarness.launch(), "1001");
        DocumentReaderView documentView = ReaderSteps.documentView(reader);
        View previousButton = reader.findViewById(R.id.previous_image_view);
        assertEquals(0, ReaderSteps.currentPage(reader));
        // On the cover, index 0, the page must hold both dark and light pixels and the
        // previous-page button must be hidden.
        Bitmap cover = ReaderSteps.shownPageBitmap(reader);
        assertTrue(ReaderSteps.hasInkAndPaper(cover));
        assertFalse(previousButton.isShown());

        // A swipe from 90% to 10% of the width, right to left, turns to the next page.
        ReaderSteps.swipe(documentView, documentView.getWidth() * 0.9f, documentView.getWidth() * 0.1f);
        ReaderSteps.waitForPage(reader, 1);
        Bitmap second = ReaderSteps.shownPageBitmap(reader);
        assertTrue(ReaderSteps.hasInkAndPaper(second));
        // sameAs compares pixels, so the second page must not render like the cover.
        assertFalse(second.sameAs(cover));
        assertTrue(previousButton.isShown());

        // The opposite swipe, left to right, turns back to the cover.
        ReaderSteps.swipe(documentView, documentView.getWidth() * 0.1f, documentView.getWidth() * 0.9f);
        ReaderSteps.waitForPage(reader, 0);

        // The cover's link "page 3"
        LinkInfo link = ReaderDataHolder.getReaderDataHolder().getMuPDFCore().getPageLinks(0)[0];
        // pageNumber is zero-based: 2 is the third page, the one the link names.
        assertEquals(2, ((LinkInfoInternal) link).pageNumber);
        PointF linkPoint = onScreen(reader, link.rect);
        // tap waits 500 ms after the touch, so the link is taken as a single tap and not as the
        // start of a double tap.
        ReaderSteps.tap(documentView, linkPoint.x, linkPoint.y);
        ReaderSteps.waitForPage(reader, 2);
        assertTrue(previousButton.isShown());

        // From index 2, reached through the link, the previous-page button returns to index 0,
        // where the link was followed, not to index 1.
        previousButton.performClick();
        ReaderSteps.waitForPage(reader, 0);
    }

    @Test
    public void theMenusHomeButtonClosesTheReaderWhichReopensAtTheSamePage() throws Exception {
        // The details screen is kept so that the reader can be started from it twice.
        IssueDetailsActivity details = DownloadSteps.downloadFromHome(AppHarness.launch(), "1001");
        details.findViewById(R.id.main_action_button).performClick();
        ActivityController<ReaderActivity> first = ReaderSteps.startReader(details);
        DocumentReaderView documentView = ReaderSteps.documentView(first.get());
        ReaderSteps.swipe(documentView, documentView.getWidth() * 0.9f, documentView.getWidth() * 0.1f);
        ReaderSteps.waitForPage(first.get(), 1);

        ReaderSteps.openMenu(first.get()).findViewById(R.id.home_image_view).performClick();
        // The home button finishes the reader; Robolectric does not move a finished activity
        // through its lifecycle, so the test pauses, stops and destroys it itself.
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();

        // Started again from the same details screen, the reader must open on index 1, the page it
        // was left on.
        details.findViewById(R.id.main_action_button).performClick();
        ReaderActivity second = ReaderSteps.startReader(details).get();
        assertEquals(1, ReaderSteps.currentPage(second));
    }

    @Test
    public void pinchZoomsThePageAndDrawsItsVisiblePartAgainSharply() throws Exception {
        ReaderActivity reader = ReaderSteps.openIssue(AppHarness.launch(), "1001");
        DocumentReaderView documentView = ReaderSteps.documentView(reader);
        PDFViewerPageView pageView = ReaderSteps.shownPageView(reader);

        // Two fingers spread from 30% to 95% of the view's width, above the page's enrichments.
        ReaderSteps.pinch(documentView, documentView.getWidth() * 0.3f, documentView.getWidth() * 0.95f);
        // Child 1 of the page view holds the sharper image of the visible part, drawn after the
        // zoom; child 0 is the one shownPageBitmap reads for the whole page.
        ImageView sharpPart = (ImageView) pageView.getChildAt(1);
        assertTrue(AppHarness.runUntil(sharpPart::isShown, 10000));

        // Zoomed, the page view is wider than the document view that holds it, while the reader
        // stays on the cover.
        assertTrue(pageView.getWidth() > documentView.getWidth());
        assertTrue(ReaderSteps.hasInkAndPaper(((BitmapDrawable) sharpPart.getDrawable()).getBitmap()));
        assertEquals(0, ReaderSteps.currentPage(reader));
    }

    @Test
    public void landscapeShowsSpreadsAndTheMenuOptionsSwitchToSinglePagesAndNightMode() throws Exception {
        // The qualifier is set before launch, so every activity in the test is built in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        ReaderActivity reader = ReaderSteps.openIssue(AppHarness.launch(), "1001");
        DocumentReaderView documentView = ReaderSteps.documentView(reader);
        // In landscape the cover stands alone, [0], while the next swipe shows indices 1 and 2
        // together as a spread, whose bitmap is wider than it is high.
        assertEquals(List.of(0), ReaderViewController.getReaderViewControllerInstance().getCurrentPageIndexList());
        ReaderSteps.swipe(documentView, documentView.getWidth() * 0.9f, documentView.getWidth() * 0.1f);
        ReaderSteps.waitForPage(reader, 1);
        assertEquals(List.of(1, 2), ReaderViewController.getReaderViewControllerInstance().getCurrentPageIndexList());
        Bitmap spread = ReaderSteps.shownPageBitmap(reader);
        assertTrue(spread.getWidth() > spread.getHeight());

        ReaderSteps.openMenu(reader).findViewById(R.id.toggle_options_image_view).performClick();
        AppHarness.run(300);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = options.getListView();
        // The options dialog lists three choices, and the test checks them with their on-screen
        // labels.
        assertEquals(List.of("Mode nuit", "Miniature de la page", "Page simple"), AppHarness.visibleTexts(choices));
        // Items 0 and 2, night mode and single page, are checked, and the positive button applies
        // both.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReaderSteps.waitForPage(reader, 1);

        // After the switch the reader shows index 1 alone, the first page of the former spread, in
        // a bitmap higher than it is wide.
        assertEquals(List.of(1), ReaderViewController.getReaderViewControllerInstance().getCurrentPageIndexList());
        Bitmap single = ReaderSteps.shownPageBitmap(reader);
        assertTrue(single.getWidth() < single.getHeight());
        // Night mode: a sepia filter over the page, on a dark background
        assertNotNull(((ImageView) ReaderSteps.shownPageView(reader).getChildAt(0)).getDrawable().getColorFilter());
        // The document view's background must be exactly this opaque color.
        assertEquals(0xFF212121, ((ColorDrawable) documentView.getBackground()).getColor());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(reader);
        // Both choices are saved in the default shared preferences, so they outlast this reader.
        assertTrue(prefs.getBoolean("night_mode_activated", false));
        assertTrue(prefs.getBoolean("single_page_activated", false));
    }

    /** The centre of a rectangle in page units, in the coordinates of the document view. */
    private static PointF onScreen(ReaderActivity reader, RectF pageRect) {
        ReaderPageLayout pageLayout = ReaderSteps.documentView(reader).getSelectedView();
        PDFViewerPageView pageView = pageLayout.getPageView();
        PointF pageSize = ReaderDataHolder.getReaderDataHolder().getMuPDFCore().getSinglePageSize(0);
        // The scale is the page view's width in pixels over page 0's width in page units; a page
        // 600 units wide shown 1200 px wide gives 2, so a rectangle centred at x 100 lands 200 px
        // right of the page view's left edge.
        float scale = pageView.getWidth() / pageSize.x;
        // The page view's offset inside the page layout and the layout's offset inside the
        // document view are both added, so the point suits the document view's touch events.
        return new PointF(pageLayout.getLeft() + pageView.getLeft() + pageRect.centerX() * scale,
                pageLayout.getTop() + pageView.getTop() + pageRect.centerY() * scale);
    }
}
