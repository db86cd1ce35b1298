/*
 * Supplies one page layout per view position, fetches each position's size from the core on a
 * background task and caches it. In two-page mode positions count spreads. For right-to-left
 * reading, positions are mirrored before any lookup. Every layout created while the container
 * keeps its size shares one full-size bitmap, which releaseBitmaps frees.
 */
package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.view.ReaderPageLayout;

import java.util.List;

public class PDFViewerPageAdapter extends BaseAdapter {
    private final Context mContext;
    private final PDFCore mCore;
    /**
     * Cache from view index to size, filled by the background task and emptied by
     * invalidateAdapter.
     */
    private final SparseArray<PointF> mPageSizes; 
    /**
     * One bitmap shared by every layout made while the container keeps the same size; it is
     * replaced when that size changes.
     */
    private Bitmap mSharedHqBm;
    private final ReaderDataHolder readerDataHolder;

    public PDFViewerPageAdapter(Context c, PDFCore core) {
        mContext = c;
        mCore = core;
        mPageSizes = new SparseArray<>();
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
    }

    @Override
    public int getCount() {
        if (mCore == null) {
            return 0;
        }
        int pagesCount   = readerDataHolder.getDocumentPagesCount();
        int displayCount = readerDataHolder.getDisplayedPagesCount();

        if(displayCount == 1){
            return pagesCount;
        }else{
            // Both 7 pages and 6 pages give 3 here, so 4 views after the increment below.
            int doubleCount =  pagesCount % 2 == 0 ? pagesCount / 2 : (pagesCount / 2) ;
            //+1 for the first page shown on its own
            return++ doubleCount;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * After this, the next newly created view allocates a fresh shared bitmap.
     */
    public void releaseBitmaps()
    {
        if (mSharedHqBm != null && !mSharedHqBm.isRecycled()) {
            mSharedHqBm.recycle();
        }

        mSharedHqBm = null;
    }

    public void invalidateAdapter(){
        mPageSizes.clear();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if(readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT){
            // Mirrors the position, so with 5 views position 0 shows index 4; every later lookup
            // and the cache use the mirrored index.
            i = getCount() - i - 1;
        }

        final ReaderPageLayout readerPageLayout;

        if (view == null) {
            // A bitmap is made only for a brand-new view and only once the container has a
            // positive size. Before layout it can still be null and is passed on as null.
            if (mSharedHqBm == null || mSharedHqBm.getWidth() != viewGroup.getWidth() || mSharedHqBm.getHeight() != viewGroup.getHeight()) {
                int width = viewGroup.getWidth() >= 0 ? viewGroup.getWidth() : 0;
                int height = viewGroup.getHeight() >= 0 ? viewGroup.getHeight() : 0;
                if (width > 0 && height > 0) {
                    mSharedHqBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
            }
            readerPageLayout = new ReaderPageLayout(mContext, mCore,
                    new Point(viewGroup.getWidth(), viewGroup.getHeight()),
                    mSharedHqBm);
            readerPageLayout.getPageView().setLinksColor(readerDataHolder.getLinksColor());
        } else {
            readerPageLayout =  (ReaderPageLayout)view;
        }

        PointF pageSize = mPageSizes.get(i);
        final PDFViewerPageView pageView = readerPageLayout.getPageView();

        if (pageSize == null) {

            final int position = i;
            // Sizes are fetched off the main thread because getPageSize makes native calls and
            // waits on the core's lock. Meanwhile the page is blanked and its thumbnail is shown.
            AsyncTask<Void,Void,PointF> pageSizeTask = new AsyncTask<Void, Void, PointF>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pageView.blank(position);
                    pageView.showThumbnailAtIndex(position);
                }

                @Override
                protected PointF doInBackground(Void... voids) {
                    if (mCore == null) {
                        return new PointF(1, 1);
                    }
                    return mCore.getPageSize(position);
                }

                @Override
                protected void onPostExecute(PointF pointF) {
                    super.onPostExecute(pointF);
                    mPageSizes.put(position,pointF);
                    // The view may have been recycled for another position while the task ran. So
                    // the size is cached in every case but applied only if the view still shows
                    // this position.
                    if(pageView.getPage() == position){
                        pageView.setPage(position, pointF);
                        setReaderPagesSizesForIndex(position,readerPageLayout);
                    }
                }
            };
            pageSizeTask.execute();
        } else {
            // Page size has already been found
            pageView.setPage(i, pageSize);
            setReaderPagesSizesForIndex(i,readerPageLayout);
        }

        return readerPageLayout;
    }

    /**
     * Acts only for views showing two pages. Passes each page's height-to-width ratio, for example
     * 800/600 or about 1.33, to the matching side of the layout.
     */
    private void setReaderPagesSizesForIndex(int i, ReaderPageLayout readerPageLayout) {

        List<Integer> pageIndexes = readerDataHolder.convertViewIndexToPageIndex(i);

        if(pageIndexes.size() == 2) {
            int firstPageIndex = pageIndexes.get(0);
            int secondPageIndex = pageIndexes.get(1);

            if(getPageSizeAtIndex(firstPageIndex) != null) {
                float leftRatio = getPageSizeAtIndex(firstPageIndex).y / getPageSizeAtIndex(firstPageIndex).x;
                readerPageLayout.setLeftEnrichmentLayoutSideRatio(leftRatio);
            }
            if(getPageSizeAtIndex(secondPageIndex) != null) {
                float rightRatio = getPageSizeAtIndex(secondPageIndex).y / getPageSizeAtIndex(secondPageIndex).x;
                readerPageLayout.setRightEnrichmentLayoutSideRatio(rightRatio);
            }
        }
    }

    /**
     * Reads the core's size cache, which is keyed by document page.
     */
    private PointF getPageSizeAtIndex(int firstPageIndex) {
        return mCore.getSinglePageSize(firstPageIndex);
    }
}
