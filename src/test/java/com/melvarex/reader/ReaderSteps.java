package com.melvarex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.core.PDFViewerPageView;
import com.melvarex.viewer.core.PageView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** What a user does in the reader: open an issue downloaded from its details screen, swipe, tap. */
public final class ReaderSteps {

    private ReaderSteps() {
    }

    /** Downloads the issue from the home screen, taps its details' read button and waits for the page drawn. */
    public static ReaderActivity openIssue(MainActivity main, String contentId) {
        IssueDetailsActivity details = DownloadSteps.downloadFromHome(main, contentId);
        details.findViewById(R.id.main_action_button).performClick();
        return startReader(details).get();
    }

    /** Starts the reader the activity asked for and waits until its page is drawn. */
    public static ActivityController<ReaderActivity> startReader(Activity from) {
        Intent[] next = new Intent[1];
        if (!AppHarness.runUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 30000)) {
            throw new AssertionError("the reader was not started");
        }
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, next[0]).setup();
        waitForPage(reader.get(), currentPage(reader.get()));
        return reader;
    }

    /** Taps the reader's menu button and returns the menu shown. */
    public static View openMenu(ReaderActivity reader) {
        reader.findViewById(R.id.open_menu_image_view).performClick();
        AppHarness.run(300);
        return ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("reader_menu_fragment")).requireView();
    }

    public static DocumentReaderView documentView(ReaderActivity reader) {
        return reader.findViewById(R.id.reader_fragment_layout);
    }

    public static int currentPage(ReaderActivity reader) {
        return ReaderViewController.getReaderViewControllerInstance().getCurrentPageIndex();
    }

    public static PDFViewerPageView shownPageView(ReaderActivity reader) {
        return documentView(reader).getSelectedView().getPageView();
    }

    /** The page bitmap drawn from the PDF in the view on screen, or null while only a placeholder shows. */
    public static Bitmap shownPageBitmap(ReaderActivity reader) {
        PDFViewerPageView pageView = shownPageView(reader);
        Drawable drawable = ((ImageView) pageView.getChildAt(0)).getDrawable();
        if (!(drawable instanceof BitmapDrawable) || !isDrawn(pageView)) {
            return null;
        }
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /** Drawn from the PDF, not a cached thumbnail standing in for it. */
    private static boolean isDrawn(PageView pageView) {
        try {
            Field drawn = PageView.class.getDeclaredField("isEntireDrawn");
            drawn.setAccessible(true);
            return drawn.getBoolean(pageView);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitForPage(ReaderActivity reader, int page) {
        if (!AppHarness.runUntil(() -> currentPage(reader) == page && shownPageBitmap(reader) != null, 20000)) {
            throw new AssertionError("page " + page + " was not drawn, on page " + currentPage(reader));
        }
    }

    /** The list's row at this position, scrolled onto the screen. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppHarness.run(100);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Both ink and paper: the page is not blank. */
    public static boolean hasInkAndPaper(Bitmap page) {
        int ink = 0;
        int paper = 0;
        for (int y = 0; y < page.getHeight(); y += 2) {
            for (int x = 0; x < page.getWidth(); x += 2) {
                int pixel = page.getPixel(x, y);
                int light = ((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF);
                if (light < 150) {
                    ink++;
                } else if (light > 700) {
                    paper++;
                }
            }
        }
        return ink > 50 && paper > page.getWidth() * page.getHeight() / 8;
    }

    /** A horizontal swipe across the view, from one x to another, above the pages' enrichments. */
    public static void swipe(View view, float fromX, float toX) {
        float y = view.getHeight() * 0.2f;
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Two fingers moving apart, above the pages' enrichments, from one span to another. */
    public static void pinch(View view, float fromSpan, float toSpan) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() * 0.2f;
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x - fromSpan / 2, y, 0));
        view.dispatchTouchEvent(twoFingers(start, start + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, fromSpan));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(twoFingers(start, start + 10 + i * 20, MotionEvent.ACTION_MOVE, x, y, fromSpan + (toSpan - fromSpan) * i / 5));
        }
        view.dispatchTouchEvent(twoFingers(start, start + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, toSpan));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 140, MotionEvent.ACTION_UP, x - toSpan / 2, y, 0));
    }

    private static MotionEvent twoFingers(long downTime, long time, int action, float x, float y, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x - span / 2 : x + span / 2;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(downTime, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** A single tap at a point of the view, confirmed once the double-tap time has passed. */
    public static void tap(View view, float x, float y) {
        touch(view, x, y);
        AppHarness.run(500);
    }

    /** A tap whose effects the caller waits for itself. */
    public static void touch(View view, float x, float y) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
