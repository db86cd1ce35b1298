/*
 * Loads page thumbnails away from the main thread. loadBitmapForPageAtIndex checks that the view
 * index maps to pages and queues a LoadPageThumbTask on the shared executor. The task maps the
 * view index to one or two page indexes and decodes each thumbnail file through Glide at the
 * requested width. Two pages are joined side by side, and the result is posted to the callback on
 * the main thread. A null result is never delivered.
 */
package com.melvarex.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.utils.CachedThumbnailCallback;
import com.melvarex.viewer.utils.CachedThumbnailFetcher;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DocumentThumbnailFetcher implements CachedThumbnailFetcher
{
    /**
     * Shared holder that supplies the executor on which tasks run.
     */
    private final GenericMagDataHolder genericMagDataHolder;

    public DocumentThumbnailFetcher()
    {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    }

    @Override
    public void loadBitmapForPageAtIndex(int pageViewIndex, int thumbWidth, CachedThumbnailCallback cachedThumbnailCallback)
    {
        // Skips queuing work for a view index with no pages. The task repeats the check because
        // the mapping is read again on the worker thread.
        if (ReaderDataHolder.getReaderDataHolder().convertViewIndexToPageIndex(pageViewIndex).isEmpty())
         return;

        LoadPageThumbTask loadPageThumbTask = new LoadPageThumbTask(pageViewIndex, thumbWidth, cachedThumbnailCallback);
        genericMagDataHolder.getExecutor().execute(loadPageThumbTask);
    }

    private static class LoadPageThumbTask implements Runnable
    {
        /**
         * Holds the view index passed in, not a page index; run converts it.
         */
        private final int pageIndex;
        private final int thumbWidth;
        private final CachedThumbnailCallback cachedThumbnailCallback;
        /**
         * Serves as the context for Glide requests.
         */
        private final GenericMagDataHolder genericMagDataHolder;

        private LoadPageThumbTask(int pageIndex, int thumbWidth, CachedThumbnailCallback cachedThumbnailCallback)
        {
            this.pageIndex = pageIndex;
            this.thumbWidth = thumbWidth;
            this.cachedThumbnailCallback = cachedThumbnailCallback;
            this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        }

        @Override
        public void run()
        {
            ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
            List<Integer> pageIndexes = readerDataHolder.convertViewIndexToPageIndex(pageIndex);
            if (pageIndexes.isEmpty())
                return;

            // One page yields its own bitmap, and two yield a combined spread. Any index after the
            // second is ignored.
            Bitmap finalBitmap = pageIndexes.size() == 1 ?
                        getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexes.get(0))) :
                        combineTwoImagesIntoOne(getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexes.get(0))),
                                getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexes.get(1))));

            // Posted to the main looper so the callback runs on the UI thread. A failed decode
            // (null) or a null callback means nothing is delivered.
            HandlerCompat.createAsync(Looper.getMainLooper()).post(() ->
            {
                if (finalBitmap == null || cachedThumbnailCallback == null)
                    return;

                cachedThumbnailCallback.onBitmapLoaded(finalBitmap);
            });
        }

        private Bitmap getBitmapForPath(String thumbFilePath)
        {
            try
            {
                // The height is the width times PAGE_RATIO, truncated; if PAGE_RATIO were 1.4, a
                // width of 200 would give 280.
                int thumbHeight = (int)(thumbWidth*GenericConst.PAGE_RATIO);
                // Both memory and disk caching are turned off for these decoded bytes.
                // submit().get() blocks the calling thread until decoding ends, so this must stay
                // on the executor thread.
                return Glide.with(genericMagDataHolder).asBitmap()
                        .load(GenericFileUtils.readEncryptedBytesFromFile(new File(thumbFilePath)))
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .apply(new RequestOptions().override(thumbWidth, thumbHeight)).submit().get();
            }
            catch (ExecutionException | InterruptedException e)
            {
                // A failure is reported and returns null. combineTwoImagesIntoOne accepts null
                // halves.
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                return null;
            }
        }

        /**
         * Joins two bitmaps left to right. A missing half is replaced by a white copy the size of
         * the other. Both missing gives null.
         */
        private Bitmap combineTwoImagesIntoOne(Bitmap firstImage, Bitmap secondImage)
        {
            if (firstImage == null && secondImage != null)
            {
                firstImage = secondImage.copy(Bitmap.Config.RGB_565, true);
                firstImage.eraseColor(Color.WHITE);
            }
            else if (firstImage != null && secondImage == null)
            {
                secondImage = firstImage.copy(Bitmap.Config.RGB_565, true);
                secondImage.eraseColor(Color.WHITE);
            }
            else if (firstImage == null)
                return null;

            // The result takes the height of the image with the larger height-to-width ratio; on a
            // tie it takes the second's. For example, 200x280 (1.4) and 200x300 (1.5) give a
            // 400x300 result.
            float firstImageRatio = (float) firstImage.getHeight()/firstImage.getWidth();
            float secondImageRatio = (float) secondImage.getHeight()/secondImage.getWidth();
            boolean isFirstImageHeightGreater = firstImageRatio>secondImageRatio;

            Bitmap result = Bitmap.createBitmap(firstImage.getWidth() + secondImage.getWidth(),
                    isFirstImageHeightGreater ? firstImage .getHeight() : secondImage.getHeight(), Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(result);
            // The white fill shows below the shorter image, so the unused strip is not left unset.
            canvas.drawColor(Color.WHITE);
            canvas .drawBitmap(firstImage, 0f, 0f, null);
            canvas.drawBitmap(secondImage, firstImage.getWidth(), 0f, null);

            firstImage.recycle();
            secondImage.recycle();

            return result;
        }
    }
}
