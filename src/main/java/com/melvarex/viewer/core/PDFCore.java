/*
 * Wraps a native document library in a Java facade that opens a file, counts pages, renders page
 * patches into bitmaps and returns text blocks, links and search hits. Nearly every page operation
 * first moves the native current page through gotoPage, which also caches that page's size. The
 * next native call then reads that current page, so both steps run inside methods synchronized on
 * the instance. In two-page mode a view index p stands for document pages 2p-1 and 2p. Results
 * from both halves are merged into one spread, with the halves swapped when reading is inverted.
 */
package com.melvarex.viewer.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/*
 * An instance of this class wraps the native code that displays the files.
 */
public class PDFCore {

    static {
        // pdf_viewer is loaded first because gprfSupportedInternal is one of its native methods.
        // The gs library is only tried when that call reports support, and a failure to load it is
        // printed rather than thrown.
        System.loadLibrary("pdf_viewer");
        if (gprfSupportedInternal()) {
            try {
                System.loadLibrary("gs");
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared native cookie handed to every drawPage render made through this core; onDestroy
     * destroys it.
     */
    private final Cookie cookie;
    /**
     * Either 1 or 2, as enforced by setDisplayPagesCount; 2 switches on the spread logic in sizes,
     * drawing, text, links and search.
     */
    private int displayPagesCount;
    /**
     * Native document handle from openFile; 0 means no open document.
     */
    private long globals;
    /**
     * Cache of document page sizes keyed by page number, filled only by gotoPage and read by
     * getSinglePageSize.
     */
    private final SparseArray<PointF> singlePageSizes;
    /**
     * Stays -1 until getPageCount runs. gotoPage clamps against it, and the spread code uses it to
     * find the last page.
     */
    private int pagesCount; 
    /**
     * When true, the two halves of a spread swap which document page each one shows.
     */
    private boolean readingInverted;

    public PDFCore(String filename) throws Exception {
        // A zero handle from openFile means the file could not be opened, so construction fails
        // before any cookie is allocated.
        globals = openFile(filename);
        if (globals == 0) {
            throw new Exception(String.format("Cannot open file: %s", filename));
        }
        cookie = new Cookie();
        singlePageSizes = new SparseArray<>();
        displayPagesCount = 1;
        pagesCount = -1;
    }

    public void setReadingInverted(boolean readingInverted) {
    	this.readingInverted = readingInverted;
	}

    private synchronized int countPagesSynchronized() {
        return countPagesInternal();
    }

    private Bitmap.Config getBitmapConfig() { return Bitmap.Config.ARGB_8888; }

    /**
     * Refreshes pagesCount from native code; this must run before page navigation, since gotoPage
     * clamps with this value.
     */
    public int getPageCount() {
        pagesCount = countPagesSynchronized();
        return pagesCount;
    }

    /**
     * Clamps page into 0..pagesCount-1, makes it the native current page and records its size in
     * the cache. With 10 pages, a request for 12 goes to page 9 and a request for -1 goes to page
     * 0; the size stored and returned belongs to the clamped page.
     */
    private PointF gotoPage(int page) {
        int curPage = page;
        if (curPage > pagesCount - 1) {
            curPage = pagesCount - 1;
        } else if (curPage < 0) {
            curPage =  0;
        }

        gotoPageInternal(curPage);

        PointF size = new PointF();
        size.x = getPageWidth();
        size.y = getPageHeight();
        singlePageSizes.put(curPage, size);
        return size;
    }

    /**
     * Reads only the cache, so a page never visited through gotoPage yields 1 by 1 rather than its
     * real size.
     */
    public synchronized PointF getSinglePageSize(int page){
        PointF pageSize = singlePageSizes.get(page);
        if(pageSize == null){
            return new PointF(1, 1);
        }
        return pageSize;
    }

    /**
     * In two-page mode, view index p covers document pages 2p-1 and 2p. Index 0 gives leftPage -1,
     * which gotoPage clamps to 0, so the first view holds the cover alone.
     */
    synchronized PointF getPageSize(int page) {
        if(displayPagesCount == 1){
            return gotoPage(page);
        }
        else{
            int leftPage = (2*page)-1;
            int rightPage = leftPage+1;

            PointF leftPageSize = gotoPage(leftPage);
            boolean isFirstPage = page == 0;
            boolean isLastPage = page == pagesCount -1;

            // The first and last views hold a single page, so the spread is reported as twice that
            // page's width; a 600 by 800 page gives 1200 by 800.
            if(isFirstPage || isLastPage){
                return new PointF(leftPageSize.x * 2 ,leftPageSize.y);
            }
            PointF rightPageSize = gotoPage(rightPage);
            // Two pages sit side by side: the widths add and the taller page sets the height, so
            // 600x800 beside 500x900 gives 1100x900.
            return new PointF((leftPageSize.x + rightPageSize.x),
                    Math.max(leftPageSize.y, rightPageSize.y));
        }
    }

    /**
     * Renders one document page (position goes straight to gotoPage) as a thumbnail of the given
     * width, with height taken from the page's aspect ratio. A 600 by 800 page at width 150 gives
     * ratio 0.75 and height 200. A private cookie is destroyed in the finally block, so the shared
     * cookie stays untouched. Null is returned if memory runs out.
     */
    public synchronized Bitmap thumbOfPageAtPosition(int position, int width){
        PointF pageSize = gotoPage(position);
        float widthOnHeightRatio = pageSize.x / pageSize.y;
        int height = (int) (width / widthOnHeightRatio);

        Bitmap thumb = null;
        try {
            thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Cookie thumbCookie = new Cookie();
            try {
                drawPage(thumb, position, width, height,
                        0, 0, width, height, thumbCookie);
            } finally {
                thumbCookie.destroy();
            }
        } catch (OutOfMemoryError o){
            o.printStackTrace();
        }
        return thumb;
    }

    /**
     * Releases the shared cookie and the native document, then zeroes the handle.
     */
    public synchronized void onDestroy() {
        cookie.destroy();
        destroying();
        globals = 0;
    }

    /**
     * Returns a w by h bitmap holding the patch at x,y of the view's content, scaled to pageW by
     * pageH. Zero sizes become 1 so that createBitmap gets a positive size. If that first
     * allocation runs out of memory the result is null. A later out-of-memory error clears the
     * bitmap to transparent before it is returned.
     */
    public synchronized Bitmap drawPage(int page, int pageW, int pageH, int x,
            int y, int w, int h) {

        w = w == 0 ? 1 : w;
        h = h == 0 ? 1 : h;
        Bitmap bm = null;
        Canvas c = null;
        try {
            bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            c = new Canvas(bm);
        } catch (OutOfMemoryError e) {
            return bm;
        } 
        try {
            c.drawColor(0);

            if(displayPagesCount == 1) {
                gotoPage(page);
                drawPage(bm, pageW, pageH, x, y, w, h, cookie.cookiePtr);
            }
            else{
                // Index 0 maps straight to document page 0; otherwise the spread starts at page
                // 2p-1, so view 3 starts at page 5.
                int leftPage = page == 0 ? 0 : (2*page) - 1;
                int halfPageWidth = pageW / 2;
                // Splitting this way keeps odd widths whole: pageW 1001 gives halves of 500 and
                // 501.
                int otherHalfPageWidth = pageW - halfPageWidth;

                int leftWidth;
                int rightWidth;
                // Width of the part of the patch that lies left of the middle. With pageW 1000, x
                // 300 and w 400 this is 200, which leaves 200 for the right half. With x 600 it is
                // 0, and the whole patch comes from the right page.
                int leftVisibleWidth = Math.max(Math.min(halfPageWidth, halfPageWidth - x), 0);

                leftWidth = leftVisibleWidth; //drawn on the left
                rightWidth = w - leftWidth; //drawn on the right

                // In normal reading the cover, and in inverted reading the last page, is shown
                // alone in the right half, and the empty left half stays white.
                if ((!readingInverted && (leftPage == 0)) || ((readingInverted && (leftPage == (pagesCount - 1))))) {
                    c.drawColor(Color.WHITE);
                    if (rightWidth > 0) {
                        Bitmap rightTarget = Bitmap.createBitmap(rightWidth, h, getBitmapConfig());
                        PointF rightPageSize = gotoPage(leftPage);
                        // Height the page reaches when scaled to fill its half's width: a 600 by
                        // 800 page in a 500 wide half becomes 666 tall.
                        int rightPageHeight = (int) (rightPageSize.y / rightPageSize.x * otherHalfPageWidth);

                        // When the patch starts right of the middle, x is shifted into the right
                        // page's own coordinates (x 600 becomes 100). Otherwise the right part
                        // starts at that page's left edge.
                        drawPage(rightTarget, otherHalfPageWidth, rightPageHeight, leftWidth==0?x-halfPageWidth:0, y, rightWidth, h, cookie.cookiePtr);
                        c.drawBitmap(rightTarget, leftWidth, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                        // Each half is drawn into its own temporary bitmap, copied onto the result
                        // at its horizontal offset and recycled straight away.
                        recycleBitmap(rightTarget);
                    }

                } else if ((readingInverted && (leftPage == 0)) || ((!readingInverted && (leftPage == (pagesCount - 1))))) {
                    // Mirror case: the cover in inverted reading, or the last page in normal
                    // reading, sits alone in the left half.
                    c.drawColor(Color.WHITE);
                    if (leftWidth > 0) {
                        Bitmap leftTarget = Bitmap.createBitmap(leftWidth, h, getBitmapConfig());
                        PointF leftPageSize = gotoPage(leftPage);
                        int leftPageHeight = (int) (leftPageSize.y / leftPageSize.x * halfPageWidth);

                        drawPage(leftTarget, halfPageWidth, leftPageHeight, x, y, leftWidth, h, cookie.cookiePtr);
                        c.drawBitmap(leftTarget, 0.f, 0.f, new Paint(Paint.FILTER_BITMAP_FLAG));
                        recycleBitmap(leftTarget);
                    }
                } else {    //we are rendering the two pages!

                    Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);

                    if (leftWidth > 0) {
                        Bitmap leftTarget = Bitmap.createBitmap(leftWidth, h, getBitmapConfig());
                        // Inverted reading puts the later page of the pair on the left and the
                        // earlier one on the right.
                        PointF leftPageSize = readingInverted ? gotoPage(leftPage + 1) : gotoPage(leftPage);
                        int leftPageHeight = (int) (leftPageSize.y / leftPageSize.x * halfPageWidth);

                        drawPage(leftTarget, halfPageWidth, leftPageHeight, x, y, leftWidth, h, cookie.cookiePtr);
                        c.drawBitmap(leftTarget, 0.f, 0.f, p);
                        recycleBitmap(leftTarget);
                    }
                    if (rightWidth > 0) {
                        Bitmap rightTarget = Bitmap.createBitmap(rightWidth, h, getBitmapConfig());
                        PointF rightPageSize = readingInverted ? gotoPage(leftPage) : gotoPage(leftPage + 1);
                        int rightPageHeight = (int) (rightPageSize.y / rightPageSize.x * otherHalfPageWidth);

                        drawPage(rightTarget, otherHalfPageWidth, rightPageHeight, leftWidth==0?x-halfPageWidth:0, y, rightWidth, h, cookie.cookiePtr);
                        c.drawBitmap(rightTarget, leftWidth, 0, p);
                        recycleBitmap(rightTarget);
                    }

                }
            }
            return bm;
        } catch (OutOfMemoryError e) { }
        if (c != null) {
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        return bm;
    }

    private void recycleBitmap(Bitmap bitmap) {
        if(!bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

    /**
     * Draws one document page, not a spread, into a bitmap the caller owns, using the caller's
     * cookie; thumbOfPageAtPosition uses it with a throwaway cookie.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH, int x,
            int y, int w, int h, Cookie cookie) {
            gotoPage(page);
            drawPage(bm, pageW, pageH, x, y, w, h, cookie.cookiePtr);
    }

    /**
     * Returns text block rectangles as fractions of the view. In two-page mode each page's blocks
     * are scaled by that page's share of the spread width, and the right page's blocks are shifted
     * past the left share.
     */
    public synchronized List<RectF> getTextBlocks(int page){
        if(displayPagesCount == 1) {
            return getTextBlocksForPage(page);
        }
        int leftPage = (2*page)-1;
        int rightPage = leftPage+1;
        // Inverted reading shows the halves swapped, as drawPage does.
        if (readingInverted) { leftPage = rightPage; rightPage = leftPage - 1; }

        List<RectF> leftPageList = new ArrayList<>();
        List<RectF> rightPageList = new ArrayList<>();

        // A view showing a single page has no page in one half. That half takes the size of the
        // shown page so the size lookups stay in range.
        if(leftPage > -1 && leftPage < pagesCount){
            leftPageList = getTextBlocksForPage(leftPage);
        }else {
            leftPage = rightPage;
        }

        if(rightPage > -1 && rightPage < pagesCount){
            rightPageList = getTextBlocksForPage(rightPage);
        }else {
            rightPage = leftPage;
        }

        // These sizes come from the gotoPage cache filled by the text lookups above.
        PointF leftPageSize = getSinglePageSize(leftPage);
        PointF rightPageSize = getSinglePageSize(rightPage);

        // Left page's share of the combined width; with two 600 wide pages it is 0.5.
        float halfWidthRatioLeftPage = (leftPageSize.x)/(leftPageSize.x + rightPageSize.x);

        for (RectF blockOnLeftPage : leftPageList) {
            blockOnLeftPage.left  *= halfWidthRatioLeftPage;
            blockOnLeftPage.right *= halfWidthRatioLeftPage;
        }

        float halfWidthRatioRightPage = (rightPageSize.x)/(leftPageSize.x + rightPageSize.x);

        // Right blocks are squeezed into their share and moved past the left share. With shares of
        // 0.5, a block spanning 0.2 to 0.4 of its page lands at 0.6 to 0.7.
        for (RectF blockOnRightPage : rightPageList) {
            blockOnRightPage.left  *= halfWidthRatioRightPage;
            blockOnRightPage.left  += halfWidthRatioLeftPage;
            blockOnRightPage.right *= halfWidthRatioRightPage;
            blockOnRightPage.right += halfWidthRatioLeftPage;
        }

        List<RectF> finalList = new ArrayList<>();
        finalList.addAll(leftPageList);
        finalList.addAll(rightPageList);

        return  finalList;
    }

    /**
     * Builds one rectangle per native text block, normalized by the page size that gotoPage has
     * just cached.
     */
    private synchronized List<RectF> getTextBlocksForPage(int page) {
        gotoPage(page);
        TextChar[][][][] chars = text();
         
        List<RectF> list = new ArrayList<>();
        
        PointF size = getSinglePageSize(page);

        for (TextChar[][][] block : chars) {
            if (block == null) {
                continue;
            }
            // Starts with left and top above right and bottom, so the first non-space character
            // resets all four edges.
            RectF blockRect = new RectF(10000, 10000, 0, 0);
            RectF tempRect = new RectF();
            for (TextChar[][] line : block) {
                for (TextChar[] sChar : line) {
                    for (TextChar schar : sChar) {
                        if(schar.c == ' '){
                            continue;
                        }
                        if(schar.left < blockRect.left){
                            blockRect.left = schar.left;
                        }
                        if(schar.top < blockRect.top){
                            blockRect.top = schar.top;
                        }
                        if(schar.right > blockRect.right){
                            blockRect.right = schar.right;
                        }
                        if(schar.bottom > blockRect.bottom){
                            blockRect.bottom = schar.bottom;
                        }
                        // TextChar is a RectF, so after the loops tempRect holds the last
                        // non-space character of the block.
                        tempRect = schar;
                    }
                }
            }
            // A block is kept only if it is more than ten times wider and three times taller than
            // that last character. A block of only spaces leaves tempRect empty with width 0, so
            // it is dropped.
            boolean sanity = (tempRect.width() > 0) && (blockRect.width() > (10 * tempRect.width()))
                    && (blockRect.height() > (3 * tempRect.height()));
            RectF litRect = new RectF();
            // A block from 60 to 540 across and 80 to 400 down on a 600 by 800 page becomes 0.1 to
            // 0.9 and 0.1 to 0.5.
            litRect.left = blockRect.left / size.x;
            litRect.top = blockRect.top / size.y;
            litRect.right = blockRect.right / size.x;
            litRect.bottom = blockRect.bottom / size.y;
            if (sanity) {
                list.add(litRect);
            }
        }
        return list;
    }

    /**
     * Merges the link rectangles of a spread in page units rather than fractions. Right-page links
     * are pushed right by the left page's width. If the left page lies outside the document, the
     * width is taken from the right page instead.
     */
    public synchronized LinkInfo[] getPageLinks(int page) {
        if(displayPagesCount == 1) {
            return getPageLinksInternal(page);
        }
        int leftPage = (2*page)-1;
        int rightPage = leftPage+1;
        if (readingInverted) { leftPage = rightPage; rightPage = leftPage - 1; }

        LinkInfo[] leftPageList = new LinkInfo[0];
        LinkInfo[] rightPageList = new LinkInfo[0];

        if(leftPage > -1 && leftPage < pagesCount){
            leftPageList = getPageLinksInternal(leftPage);
        }else {
            leftPage = rightPage;
        }

        if(rightPage > -1 && rightPage < pagesCount){
            rightPageList = getPageLinksInternal(rightPage);
        }

        // The width comes from the size cache, which getPageLinksInternal does not fill; a page
        // not yet visited through gotoPage counts as 1 unit wide.
        PointF leftPageSize = getSinglePageSize(leftPage);
        for (LinkInfo linkOnRightPage : rightPageList) {
            linkOnRightPage.rect.left  += leftPageSize.x;
            linkOnRightPage.rect.right += leftPageSize.x;
        }

        LinkInfo[] finalArray = new LinkInfo[leftPageList.length + rightPageList.length];

        System.arraycopy(leftPageList, 0, finalArray, 0, leftPageList.length);
        System.arraycopy(rightPageList, 0, finalArray, leftPageList.length, rightPageList.length);
        return finalArray;
    }
    
    /**
     * Uses the same spread merge as getPageLinks, but gotoPage runs before each search, so the
     * sizes of both pages are cached when the offset is read.
     */
    public synchronized RectF[] searchTextInPage(int page, String text){
        if(displayPagesCount == 1) {
            gotoPage(page);
            return searchPage(text);
        }
        int leftPage = (2*page)-1;
        int rightPage = leftPage+1;
        if (readingInverted) { leftPage = rightPage; rightPage = leftPage - 1; }

        RectF[] leftPageList = new RectF[0];
        RectF[] rightPageList = new RectF[0];

        if(leftPage > -1 && leftPage < pagesCount){
            gotoPage(leftPage);
            leftPageList = searchPage(text);
        }else {
            leftPage = rightPage;
        }

        if(rightPage > -1 && rightPage < pagesCount){
            gotoPage(rightPage);
            rightPageList = searchPage(text);
        }

        PointF leftPageSize = getSinglePageSize(leftPage);
        for (RectF rightPageFoundToken : rightPageList) {
            rightPageFoundToken.left  += leftPageSize.x;
            rightPageFoundToken.right += leftPageSize.x;
        }

        RectF[] finalArray = new RectF[leftPageList.length + rightPageList.length];

        System.arraycopy(leftPageList, 0, finalArray, 0, leftPageList.length);
        System.arraycopy(rightPageList, 0, finalArray, leftPageList.length, rightPageList.length);
        return finalArray;
    }

    public synchronized boolean needsPassword() {
        return needsPasswordInternal();
    }

    public synchronized boolean authenticatePassword(String password) {
        return authenticatePasswordInternal(password);
    }

    public int getDisplayedPagesCount() {
        return displayPagesCount;
    }

    /**
     * Only 1 or 2 are accepted; anything else throws and leaves the current value in place.
     */
    public void setDisplayPagesCount(int pages) throws IllegalStateException {
        if(pages <= 0 || pages > 2){
            throw new IllegalStateException("PDFCore can only handle 1 or 2 pages per screen!");
        }
        displayPagesCount = pages;
    }

    /**
     * An inner, non-static class, because its native calls belong to the enclosing core instance.
     * A zero handle from createCookie is reported as an out-of-memory error.
     */
    public class Cookie {
        private final long cookiePtr;

        public Cookie() {
            cookiePtr = createCookie();
            if (cookiePtr == 0) {
                throw new OutOfMemoryError();
            }
        }

        public void abort() {
            abortCookie(cookiePtr);
        }

        public void destroy() {
            destroyCookie(cookiePtr);
        }
    }
    
    private native long openFile(String filename);
    
    private native int countPagesInternal();
    private native void gotoPageInternal(int localActionPageNum);
    /**
     * These read the current page set by gotoPageInternal. So do searchPage and text, which take
     * no page number.
     */
    private native float getPageWidth();
    private native float getPageHeight();
    private native void drawPage(Bitmap bitmap,
            int pageW, int pageH,
            int patchX, int patchY,
            int patchW, int patchH,
            long cookiePtr);
    private native RectF[] searchPage(String text);
    private native TextChar[][][][] text();
    private native LinkInfo [] getPageLinksInternal(int page);
    private native boolean needsPasswordInternal();
    private native boolean authenticatePasswordInternal(String password);
    private native void destroying();
    private native long createCookie();
    private native void abortCookie(long cookiePtr);
    private native void destroyCookie(long cookiePtr);
    private static native boolean gprfSupportedInternal();

}
