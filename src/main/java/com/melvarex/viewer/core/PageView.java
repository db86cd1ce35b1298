package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvarex.viewer.events.PageLoadedEvent;
import com.melvarex.viewer.utils.CachedThumbnailFetcher;
import com.melvarex.viewer.view.OpaqueImageView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows one page (or one spread) of the document. The whole page is drawn once at the size that
 * fits the container; when the view is zoomed, the visible part is drawn again at full resolution
 * into the bitmap shared by all page views. Links, search hits and cached thumbnails are shown on
 * top of it.
 */
public abstract class PageView extends ViewGroup {

    /**
     * Translucent yellow, so the text under a search hit stays readable.
     */
    private static final int SEARCH_BOX_COLOR = Color.argb(100, 255, 215, 0);

    /**
     * The view index shown, as given by setPage or blank.
     */
    protected int pageNumber;

    private final Point parentSize;
    private final Bitmap sharedHqBm;
    /**
     * Size of the page fitted into the container, in pixels.
     */
    private Point size;
    /**
     * Size of the page in page units (the units of links and search boxes).
     */
    private PointF pageSize;

    private final OpaqueImageView entireView;
    private final OpaqueImageView patchView;
    private final View overlayView;
    private final Paint overlayPaint = new Paint();

    private Bitmap entireBitmap;
    private boolean isEntireDrawn;
    private AsyncTask<Void, Void, Bitmap> drawEntireTask;

    private Bitmap patchBitmap;
    /**
     * The part of the view the patch covers, and the view size it was drawn for.
     */
    private Rect patchArea;
    private Point patchViewSize;
    private AsyncTask<Void, Void, Bitmap> drawPatchTask;

    private LinkInfo[] links;
    private RectF[] searchBoxes;
    private int linksColor;
    private boolean isNightModeActivated;

    private WeakReference<PageViewCallback> pageViewCallbackWeakReference;
    private CachedThumbnailFetcher cachedThumbnailFetcher;
    /**
     * View index whose thumbnail was asked for before a fetcher was set, -1 if none.
     */
    private int pendingThumbnailIndex = -1;

    public PageView(Context c, Point parentSize, Bitmap sharedHqBm) {
        super(c);
        this.parentSize = parentSize;
        this.sharedHqBm = sharedHqBm;
        // Until the page size is known the view fills the container.
        size = new Point(parentSize.x, parentSize.y);
        pageNumber = -1;

        entireView = new OpaqueImageView(c);
        entireView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The paper colour stays under pages drawn with transparent parts.
        entireView.setBackgroundColor(Color.WHITE);
        addView(entireView);

        patchView = new OpaqueImageView(c);
        // The patch bitmap may be larger than the patch: only its top left part is shown.
        patchView.setScaleType(ImageView.ScaleType.MATRIX);
        patchView.setVisibility(View.GONE);
        addView(patchView);

        overlayView = new View(c) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawOverlay(canvas);
            }
        };
        addView(overlayView);
    }

    protected abstract Bitmap drawPage(int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight);

    protected abstract LinkInfo[] getLinkInfo();

    protected abstract List<RectF> getTextBlocks();

    public int getPage() {
        return pageNumber;
    }

    /**
     * Clears the view while the size of the given page is being looked up.
     */
    public void blank(int page) {
        cancelTasks();
        pageNumber = page;
        clearPage();
    }

    public void setPage(int page, PointF size) {
        cancelTasks();
        if (page != pageNumber) {
            clearPage();
        }
        pageNumber = page;
        pageSize = size;

        float scale = Math.min(parentSize.x / size.x, parentSize.y / size.y);
        this.size = new Point((int) (size.x * scale), (int) (size.y * scale));

        final int width = this.size.x;
        final int height = this.size.y;
        drawEntireTask = new AsyncTask<Void, Void, Bitmap>() {
            private LinkInfo[] pageLinks;

            @Override
            protected Bitmap doInBackground(Void... voids) {
                pageLinks = getLinkInfo();
                return drawPage(width, height, 0, 0, width, height);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                links = pageLinks;
                overlayView.invalidate();
                if (bitmap == null) {
                    return;
                }
                Bitmap previousBitmap = entireBitmap;
                entireBitmap = bitmap;
                entireView.setImageBitmap(bitmap);
                applyNightMode(entireView);
                if (previousBitmap != null) {
                    previousBitmap.recycle();
                }
                isEntireDrawn = true;
                EventBus.getDefault().post(new PageLoadedEvent());
            }
        };
        drawEntireTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        requestLayout();
    }

    /**
     * Shows the cached thumbnail of the view index until the page itself is drawn.
     */
    public void showThumbnailAtIndex(int viewIndex) {
        pendingThumbnailIndex = viewIndex;
        loadPendingThumbnail();
    }

    private void loadPendingThumbnail() {
        if (cachedThumbnailFetcher == null || pendingThumbnailIndex < 0) {
            return;
        }
        final int viewIndex = pendingThumbnailIndex;
        pendingThumbnailIndex = -1;
        // The fetcher takes a thumbnail width; half the container is plenty for a placeholder.
        cachedThumbnailFetcher.loadBitmapForPageAtIndex(viewIndex, Math.max(parentSize.x / 2, 1), bitmap -> {
            if (pageNumber == viewIndex && !isEntireDrawn) {
                entireView.setImageBitmap(bitmap);
                applyNightMode(entireView);
            }
        });
    }

    public void setLinksColor(int color) {
        linksColor = color;
        overlayView.invalidate();
    }

    public void setSearchBoxes(RectF[] boxes) {
        searchBoxes = boxes;
        overlayView.invalidate();
    }

    public void setNightModeActivated(boolean activated) {
        isNightModeActivated = activated;
        applyNightMode(entireView);
        applyNightMode(patchView);
    }

    public void setPageViewCallbackWeakReference(WeakReference<PageViewCallback> pageViewCallbackWeakReference) {
        this.pageViewCallbackWeakReference = pageViewCallbackWeakReference;
    }

    public void setCachedThumbnailFetcher(CachedThumbnailFetcher cachedThumbnailFetcher) {
        this.cachedThumbnailFetcher = cachedThumbnailFetcher;
        loadPendingThumbnail();
    }

    /**
     * Draws the visible part of the view at full resolution. Nothing is needed while the view has
     * the size the whole page was drawn at.
     */
    public void updateHq() {
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || (viewWidth == size.x && viewHeight == size.y)) {
            removeHq();
            return;
        }
        // Settling is posted, so the view may have left its page layout meanwhile.
        View pageLayout = (View) getParent();
        if (pageLayout == null) {
            removeHq();
            return;
        }
        // The visible area, first in the coordinates of the reader view holding the page layout.
        int left = pageLayout.getLeft() + getLeft();
        int top = pageLayout.getTop() + getTop();
        final Rect area = new Rect(left, top, left + viewWidth, top + viewHeight);
        if (!area.intersect(0, 0, parentSize.x, parentSize.y)) {
            removeHq();
            return;
        }
        area.offset(-left, -top);

        if (patchArea != null && patchArea.equals(area) && patchViewSize != null
                && patchViewSize.x == viewWidth && patchViewSize.y == viewHeight) {
            // Already drawn
            return;
        }

        if (drawPatchTask != null) {
            drawPatchTask.cancel(false);
        }
        drawPatchTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                return drawPage(viewWidth, viewHeight, area.left, area.top, area.width(), area.height());
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A patch drawn for another zoom is dropped.
                if (bitmap == null || getWidth() != viewWidth || getHeight() != viewHeight) {
                    return;
                }
                patchBitmap = keepInSharedBitmap(bitmap);
                patchArea = area;
                patchViewSize = new Point(viewWidth, viewHeight);
                patchView.setImageBitmap(patchBitmap);
                applyNightMode(patchView);
                patchView.setVisibility(View.VISIBLE);
                requestLayout();
            }
        };
        drawPatchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies the patch into the shared bitmap when that one can hold it, so that all page views
     * use the same memory for their patches.
     */
    private Bitmap keepInSharedBitmap(Bitmap bitmap) {
        if (sharedHqBm == null || sharedHqBm.isRecycled()
                || sharedHqBm.getWidth() < bitmap.getWidth() || sharedHqBm.getHeight() < bitmap.getHeight()) {
            return bitmap;
        }
        Canvas canvas = new Canvas(sharedHqBm);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
        return sharedHqBm;
    }

    public void removeHq() {
        if (drawPatchTask != null) {
            drawPatchTask.cancel(false);
            drawPatchTask = null;
        }
        patchArea = null;
        patchViewSize = null;
        patchBitmap = null;
        patchView.setImageBitmap(null);
        patchView.setVisibility(View.GONE);
    }

    /**
     * Called when the view leaves the reader: drawing stops and the page is cleared.
     */
    public void releaseResources() {
        cancelTasks();
        clearPage();
        searchBoxes = null;
    }

    /**
     * Drops every bitmap, the shared one included, before they are recycled.
     */
    public void releaseBitmaps() {
        cancelTasks();
        clearPage();
    }

    private void cancelTasks() {
        if (drawEntireTask != null) {
            drawEntireTask.cancel(false);
            drawEntireTask = null;
        }
        if (drawPatchTask != null) {
            drawPatchTask.cancel(false);
            drawPatchTask = null;
        }
    }

    private void clearPage() {
        removeHq();
        entireView.setImageBitmap(null);
        if (entireBitmap != null) {
            entireBitmap.recycle();
            entireBitmap = null;
        }
        isEntireDrawn = false;
        links = null;
        overlayView.invalidate();
    }

    private void applyNightMode(OpaqueImageView imageView) {
        if (isNightModeActivated) {
            imageView.activateNightMode();
        } else {
            imageView.deactivateNightMode();
        }
    }

    /**
     * Returns the text block under the point (view coordinates), in view coordinates, or null.
     */
    public RectF getFrameForCoordinatesIfAny(PointF pointInView) {
        for (RectF block : getTextBlocks()) {
            RectF frame = new RectF(block.left * getWidth(), block.top * getHeight(),
                    block.right * getWidth(), block.bottom * getHeight());
            if (frame.contains(pointInView.x, pointInView.y)) {
                return frame;
            }
        }
        return null;
    }

    /**
     * The event is in the coordinates of the reader view holding the page layout. A tap on a link
     * is handed to the callback and consumed.
     */
    public boolean triggerSingleTapEvent(MotionEvent e) {
        if (links == null || pageSize == null || getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        View pageLayout = (View) getParent();
        float x = (e.getX() - pageLayout.getLeft() - getLeft()) * pageSize.x / getWidth();
        float y = (e.getY() - pageLayout.getTop() - getTop()) * pageSize.y / getHeight();
        for (LinkInfo link : links) {
            if (link.rect.contains(x, y)) {
                PageViewCallback callback = pageViewCallbackWeakReference != null ? pageViewCallbackWeakReference.get() : null;
                if (callback != null) {
                    callback.onLinkClicked(link);
                }
                return true;
            }
        }
        return false;
    }

    private void drawOverlay(Canvas canvas) {
        if (pageSize == null) {
            return;
        }
        float scaleX = overlayView.getWidth() / pageSize.x;
        float scaleY = overlayView.getHeight() / pageSize.y;
        if (links != null) {
            overlayPaint.setColor(linksColor);
            for (LinkInfo link : links) {
                canvas.drawRect(link.rect.left * scaleX, link.rect.top * scaleY,
                        link.rect.right * scaleX, link.rect.bottom * scaleY, overlayPaint);
            }
        }
        if (searchBoxes != null) {
            overlayPaint.setColor(SEARCH_BOX_COLOR);
            for (RectF box : searchBoxes) {
                canvas.drawRect(box.left * scaleX, box.top * scaleY,
                        box.right * scaleX, box.bottom * scaleY, overlayPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unconstrained, the view asks for the page fitted into the container.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? size.x : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? size.y : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        entireView.measure(exactWidth, exactHeight);
        overlayView.measure(exactWidth, exactHeight);
        if (patchArea != null) {
            patchView.measure(MeasureSpec.makeMeasureSpec(patchArea.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(patchArea.height(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        entireView.layout(0, 0, width, height);
        overlayView.layout(0, 0, width, height);
        // The patch only fits the view size it was drawn for.
        if (patchArea != null && patchViewSize != null && patchViewSize.x == width && patchViewSize.y == height) {
            patchView.layout(patchArea.left, patchArea.top, patchArea.right, patchArea.bottom);
        } else {
            patchView.layout(0, 0, 0, 0);
        }
    }

    public interface PageViewCallback {
        void onLinkClicked(LinkInfo linkInfo);
    }
}
