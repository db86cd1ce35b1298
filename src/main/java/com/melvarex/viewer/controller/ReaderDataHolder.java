/*
 * Retained Fragment that holds the open document for the whole reader: its folder and file name,
 * the PDFCore, parsed DocumentPage objects keyed by page index, reader settings and a stack for
 * going back to earlier pages. The static readerDataHolder points to the latest instance from
 * newInstance or onCreate, and getReaderDataHolder rebuilds one from static copies of the last
 * arguments when it is null. Thumbnails are produced on a single background thread and reported
 * through EventBus until destroyData cancels them. The two index methods turn a view position into
 * one or two page indices, based on how many pages the core displays and on the reading direction.
 */
package com.melvarex.viewer.controller;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.events.ThumbnailExtractedEvent;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.utils.EnrichmentJSONParser;
import com.melvarex.viewer.utils.ReaderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderDataHolder extends Fragment {

    public static final String TAG = "reader_data_holder";
    /**
     * Static copies of the last newInstance arguments, used only so that getReaderDataHolder can
     * rebuild the holder.
     */
    private static String DocumentRootDir;
    private static String DocumentName;
    private static String Password;

    private static ReaderDataHolder readerDataHolder;

    /**
     * A single thread, so successive thumbnail tasks run one after another in the order they were
     * submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final SparseArray<DocumentPage> documentPages = new SparseArray<>();
    private int documentPagesCount;
    private String documentRootDir;
    private String documentName;
    private PDFCore core;
    /**
     * Volatile because the caller's thread writes it in destroyData while the executor thread
     * reads it between pages.
     */
    private volatile boolean isThumbTaskCancelled;
    private ReadingDirection readingDirection;
    private LandscapeMode landscapeMode;
    private PageScaleMode pageScaleMode;
    private int linksColor;
    private boolean zoomingDisabled;
    private final Stack<Integer> previousPageStack = new Stack<>();

    /**
     * Stores the arguments both on the instance and in the statics, and opens the PDF immediately
     * rather than in onCreate.
     */
    public static ReaderDataHolder newInstance(String documentRootDir,
                                               String documentName,
                                               String password) {

        readerDataHolder = new ReaderDataHolder();
        readerDataHolder.documentRootDir = DocumentRootDir = documentRootDir;
        readerDataHolder.documentName = DocumentName = documentName;
        Password = password;
        readerDataHolder.initialiseCoreWithPassword(password);

        return readerDataHolder;
    }

    public static ReaderDataHolder getReaderDataHolder() {
        if (readerDataHolder == null) {
            readerDataHolder = newInstance(DocumentRootDir, DocumentName, Password);

        }
        return readerDataHolder;
    }

    /**
     * Any exception is printed and swallowed. If the PDFCore constructor throws, core stays null,
     * which the null checks in extractThumbnailsFromDocument, setReadingDirection and
     * convertViewIndexToPageIndex handle.
     */
    private void initialiseCoreWithPassword(String password) {

        try {
            core = new PDFCore(getDocumentPath());
            if (core.needsPassword()) {
                if (core.authenticatePassword(password)) {
                    documentPagesCount = core.getPageCount();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment across configuration changes, and re-points the static reference at
        // the instance the framework actually created.
        setRetainInstance(true);

        readerDataHolder = this;
    }

    /**
     * Resets the cancel flag, then queues one task that walks every page. Pages whose .bin file
     * already exists are skipped, and an event is posted only when the core returns a non-null
     * bitmap.
     */
    public void extractThumbnailsFromDocument(final int bitmapWidth) {
        if (core == null) {
            return;
        }
        isThumbTaskCancelled = false;
        FutureTask<Void> futureTask = new FutureTask<>(() -> {
            // Check if a ThumbCache already exists, else creates the folder
            File thumbCacheDir = new File(String.format(Locale.US, "%s/thumbCache/", documentRootDir));
            if (!thumbCacheDir.exists()) {
                thumbCacheDir.mkdirs();
            }

            // For each page, test if a thumbnail exists for it, and creates it else.
            for (
                    int index = 0;
                    index < core.getPageCount();
                    index++
                    ) {
                // File.getPath drops the trailing slash of the folder, so index 3 gives
                // "<root>/thumbCache/3.bin", the same string that getThumbnailPathAtIndex builds.
                String path = String.format(Locale.US, "%s/%d.bin", thumbCacheDir.getPath(), index);
                File thumbnailFile = new File(path);
                if (!thumbnailFile.exists()) {
                    Bitmap bitmap = core.thumbOfPageAtPosition(index, bitmapWidth);
                    if (bitmap != null) {
                        //Send a thumbnail extracted only when a thumbnail has been really extracted
                        EventBus.getDefault().post(new ThumbnailExtractedEvent(bitmap, index));
                    }
                }

                // Checked after each page, so cancellation takes effect at the next page boundary
                // rather than in the middle of a render.
                if (isThumbTaskCancelled) {
                    break;
                }
            }
            return null;
        });
        // After destroyData has shut the executor down, this call queues nothing and returns
        // quietly.
        if (!executorService.isShutdown() && !executorService.isTerminated()) {
            executorService.execute(futureTask);
        }
    }

    public PDFCore getMuPDFCore() {
        return core;
    }

    public int getDisplayedPagesCount() {
        return core.getDisplayedPagesCount();
    }

    public int getDocumentPagesCount() {
        return documentPagesCount;
    }

    public DocumentPage getDocumentPageAtIndex(int pageNumber) {
        return documentPages.get(pageNumber);
    }

    public void addDocumentPageAtIndex(DocumentPage documentPage, int pageIndex) {
        documentPages.put(pageIndex, documentPage);
    }

    public String getDocumentPath() {
        return documentRootDir + File.separator + documentName;
    }

    public String getEnrichmentPath() {
        return documentRootDir + File.separator + "enrichment" + File.separator;
    }

    public String getIssueRootPath() {
        return documentRootDir + File.separator;
    }

    public String getThumbnailPathAtIndex(int pageIndex) {
        return documentRootDir + "/thumbCache" +
                "/" + pageIndex + ".bin";
    }

    public String getDocumentName() {
        return documentName;
    }

    public ReadingDirection getReadingDirection() {
        return readingDirection;
    }

    public void setReadingDirection(String readingDirection) {
        // Only the exact string "RL" selects right-to-left; null or any other value means
        // left-to-right. The core is told about the inversion only if it exists.
        this.readingDirection =
                TextUtils.equals(readingDirection, "RL") ? ReadingDirection.RIGHT_TO_LEFT : ReadingDirection.LEFT_TO_RIGHT;
        if (core != null) {
            core.setReadingInverted(this.readingDirection == ReadingDirection.RIGHT_TO_LEFT);
        }
    }

    /**
     * In double-page mode -1 marks a slot with no page index. Left-to-right with 4 pages: view 0
     * gives [-1, 0], view 1 gives [1, 2] and view 2 gives [3, -1]. Right-to-left lists the same
     * pairs in reverse order, for example view 1 gives [2, 1]. In single-page mode the view index
     * is returned as it is.
     */
    public List<Integer> convertViewIndexToPageIndex(int viewIndex) {
        List<Integer> pageIndexList = new ArrayList<>();
        if (core == null) {
            return pageIndexList;
        }
        if (core.getDisplayedPagesCount() == 2) {
            if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
                if (viewIndex == 0) {
                    pageIndexList.add(0);
                    pageIndexList.add(-1);
                } else {
                    int doubleIndex = viewIndex * 2;
                    if (doubleIndex == documentPagesCount) {
                        pageIndexList.add(-1);
                    } else {
                        pageIndexList.add(doubleIndex);
                    }
                    pageIndexList.add(doubleIndex - 1);
                }
            } else {
                if (viewIndex == 0) {
                    pageIndexList.add(-1);
                    pageIndexList.add(0);
                } else {
                    int doubleIndex = viewIndex * 2;
                    pageIndexList.add(doubleIndex - 1);
                    if (doubleIndex == documentPagesCount) {
                        pageIndexList.add(-1);
                    } else {
                        pageIndexList.add(doubleIndex);
                    }
                }
            }
        } else {
            pageIndexList.add(viewIndex);
        }
        return pageIndexList;
    }

    /**
     * Mirrors the indices for right-to-left reading. With double pages and an odd count of 5, each
     * index i becomes 5 - i - 2 and -1 becomes 4, so view 0 [0, -1] turns into [3, 4] and view 1
     * [2, 1] into [1, 2]. Otherwise each index becomes count - i - 1 and -1 stays, so with 4 pages
     * view 2 [-1, 3] turns into [-1, 0].
     */
    public List<Integer> getPageIndexForViewIndex(int viewIndex) {
        List<Integer> convertedIndexList = convertViewIndexToPageIndex(viewIndex);
        if (core == null) {
            return convertedIndexList;
        }

        if (!convertedIndexList.isEmpty() &&
                readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
            for (int i = 0; i < convertedIndexList.size(); i++) {
                if (core.getDisplayedPagesCount() == 2 &&
                        readerDataHolder.getDocumentPagesCount() % 2 == 1) {
                    if (convertedIndexList.get(i) != -1) {
                        convertedIndexList.set(i, readerDataHolder.getDocumentPagesCount() - convertedIndexList.get(i) - 2);
                    } else {
                        convertedIndexList.set(i, readerDataHolder.getDocumentPagesCount() - 1);
                    }
                } else if (convertedIndexList.get(i) != -1) {
                    convertedIndexList.set(i, readerDataHolder.getDocumentPagesCount() - convertedIndexList.get(i) - 1);
                }
            }
        }
        return convertedIndexList;
    }

    public void setLinkColor(int linksColor) {
        this.linksColor = linksColor;
    }

    public int getLinksColor() {
        return linksColor;
    }

    /**
     * Reads published_v1.json from the enrichment folder and hands the root object to
     * EnrichmentJSONParser. Nothing is returned, and a JSONException is printed and swallowed.
     */
    public void fillEnrichmentDataFromLocalJson() {
        try {
            String enrichmentJsonString =
                    ReaderUtils.readClearDataFromLocalFile(getEnrichmentPath(), "published_v1.json");

            JSONObject rootObject = new JSONObject(enrichmentJsonString);
            EnrichmentJSONParser.parseJson(rootObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public LandscapeMode getLandscapeMode() {
        return landscapeMode;
    }

    public void setLandscapeMode(String stringLandscapeMode) {
        // "S" selects single-page only and "D" double-page only; null or any other string allows
        // both.
        if (TextUtils.equals(stringLandscapeMode, "S")) {
            landscapeMode = LandscapeMode.SINGLE_PAGE_ONLY;
        } else if (TextUtils.equals(stringLandscapeMode, "D")) {
            landscapeMode = LandscapeMode.DOUBLE_PAGE_ONLY;
        } else {
            landscapeMode = LandscapeMode.ALL_AVAILABLE;
        }
    }

    public PageScaleMode getPageScaleMode() {
        return pageScaleMode;
    }

    public void setPageScaleMode(String stringPageScaleMode) {
        // Only the exact string "Fit" selects aspect fit; anything else, including null, selects
        // aspect fill.
        if (TextUtils.equals(stringPageScaleMode, "Fit")) {
            pageScaleMode = PageScaleMode.ASPECT_FIT;
        } else {
            pageScaleMode = PageScaleMode.ASPECT_FILL;
        }
    }

    public boolean doPreviousPageButtonShouldBeDisplayed() {
        return !previousPageStack.isEmpty();
    }

    public int popLastPageIndexFromStack() {
        // Returns -1 when the stack is empty, otherwise the most recently pushed page index.
        int i = -1;
        if (!previousPageStack.isEmpty()) {
            i = previousPageStack.pop();
        }
        return i;
    }

    public void pushPageIndexToStack(int pageIndexToPush) {
        // A push equal to the current top is ignored, so the same page is never stacked twice in a
        // row. When a push brings the size to 7, the bottom (oldest) entry is dropped, which keeps
        // at most 6 entries.
        if (!previousPageStack.isEmpty() && previousPageStack.peek() == pageIndexToPush) {
            return;
        }
        previousPageStack.push(pageIndexToPush);
        if (previousPageStack.size() >= 7) {
            previousPageStack.remove(0);
        }
    }

    public void clearPreviousPageStack() {
        if (!previousPageStack.isEmpty()) {
            previousPageStack.clear();
        }
    }

    public boolean isZoomingDisabled() {
        return zoomingDisabled;
    }

    public void setZoomingDisabled(boolean zoomingDisabled) {
        this.zoomingDisabled = zoomingDisabled;
    }

    /**
     * The flag is set first so that a running thumbnail loop stops at its next page check.
     * shutdownNow then interrupts the worker and stops later extractThumbnailsFromDocument calls
     * from queueing work.
     */
    public void destroyData() {
        isThumbTaskCancelled = true;
        executorService.shutdownNow();
    }

    public enum LandscapeMode {
        SINGLE_PAGE_ONLY,
        DOUBLE_PAGE_ONLY,
        ALL_AVAILABLE
    }

    public enum PageScaleMode {
        ASPECT_FIT,
        ASPECT_FILL
    }

    public enum ReadingDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

    public enum ReaderOrientation {
        PORTRAIT_ONLY,
        LANDSCAPE_ONLY,
        ALL_AVAILABLE
    }
}
