/*
 * Downloads a remote image through Glide, decoded to fit a square sized from the screen's smallest
 * width, and saves the bitmap as a local PNG or JPEG file. The constructor fixes the local path
 * from the URL and format. isImageDownloaded then compares that file's modification time with the
 * given timestamp to decide whether the saved copy is current. loadImage submits the request: on
 * success the bitmap is written to the file on the application's executor, and on failure the
 * error goes to ImageRequestListener. Glide's memory and disk caches are switched off, so the
 * saved file is the only lasting copy.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.model.AppParameters;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ImageFetcher extends ContextWrapper {

    /**
     * Remote source; it is also the input from which imageFilePath is derived, so the two always
     * describe the same image.
     */
    private final String imageURL;
    private final String imageFilePath;
    /**
     * Last-modified time of the remote image; it decides whether the saved file is stale and also
     * keys the Glide request through TimestampGlideSignature.
     */
    private final long imageTimestamp;
    /**
     * Chooses both the encoding used when writing the file and the file extension, so a PNG and a
     * JPEG fetch of one URL land in different files.
     */
    private final Bitmap.CompressFormat compressFormat;

    public ImageFetcher(@NonNull Context base, String imageURL, long lastModifiedTimestamp,
                        Bitmap.CompressFormat compressFormat) {
        super(base);
        this.imageURL = imageURL;
        imageTimestamp = lastModifiedTimestamp;
        this.compressFormat = compressFormat;
        imageFilePath = getImageFilePathFromURL(imageURL, compressFormat);
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    public static
    @NonNull
    String getImageFilePathFromURL(String imageURL, Bitmap.CompressFormat compressFormat) {
        // An empty, blank or "null" URL yields an empty path, which isImageDownloaded then sees as
        // a file that does not exist.
        if (Utils.isEmptyString(imageURL)) {
            return "";
        }

        // guessFileName takes the last URL segment, and its extension is replaced by the format's
        // one, so ".../cover.png" fetched as JPEG is saved as "cover.jpg" under IMG_FILES_PATH.
        String imageName = URLUtil.guessFileName(imageURL, null, null);
        int i = imageName.lastIndexOf('.');
        String name = imageName.substring(0, i);
        // Any format other than PNG, WEBP included, gets the ".jpg" extension.
        String ext = compressFormat == Bitmap.CompressFormat.PNG ? ".png" : ".jpg";
        return AppParameters.IMG_FILES_PATH + File.separator + name + ext;
    }

    public boolean isImageDownloaded() {
        File imageFile = new File(imageFilePath);

        if (imageFile.exists()) {
            // the image has already been downloaded -> check its modification date
            long fileLastModified = TimeUnit.MICROSECONDS.toMillis(imageFile.lastModified());
            // Only a value strictly later than imageTimestamp counts as current; an equal or older
            // file means the image must be fetched again.
            if (fileLastModified > imageTimestamp) {
                // image loaded from the downloaded file
                return true;
            }
        }

        // A missing file and a stale file both report false, so callers refetch in either case.
        return false;
    }

    /* Start the download to get image in background. the onResourceReady method will be called
       after the download ends
    */
    public void loadImage() {
        // Target edge in pixels, for example 360 dp at density 2 gives 720, so Glide decodes the
        // bitmap to fit 720 by 720.
        int targetSize = Utils.convertDpToPx(this.getBaseContext(), getResources().getConfiguration().smallestScreenWidthDp);

        // submit() has no view target, so the bitmap reaches this code only through the listener
        // below. Because both caches are skipped, every call downloads again.
        Glide.with(this.getApplicationContext())
                .asBitmap()
                .load(imageURL)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // A bare listener is used, with no spare URL, view or actions, so only the
                        // monitoring report for a missing server file can happen. The target is
                        // passed as null because its type is for Drawable, not Bitmap.
                        new ImageRequestListener(getBaseContext()).onLoadFailed(e, model, null, isFirstResource);

                        // return false tells Glide to apply error effect
                        return false;
                    }

                    // Compression and disk writes run on the executor of the application, which
                    // must be a GenericMagDataHolder, so the Glide callback returns at once.
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        ((GenericMagDataHolder)(ImageFetcher.this.getApplicationContext())).getExecutor().execute(() -> {
                            // create the image directory if it does not exist
                            File imageDirectory = new File(AppParameters.IMG_FILES_PATH);
                            // The result of mkdirs is ignored; if the directory still cannot be
                            // made, opening the stream throws and the catch below cleans up.
                            if (!imageDirectory.exists()) imageDirectory.mkdirs();

                            File imageFile = new File(imageFilePath);

                            // write image to file
                            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile))) {
                                // Quality 100 keeps JPEG at full quality, and PNG ignores the
                                // value. A failed compress is turned into an IOException so it
                                // takes the same cleanup path as a write error.
                                if (!resource.compress(compressFormat, 100, bos)) {
                                    throw new IOException("Bitmap compression failed");
                                }
                                bos.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Removes a partly written file so that isImageDownloaded cannot
                                // later treat a truncated image as current.
                                imageFile.delete();
                            }
                        });

                        // return false tells Glide to handle display by itself
                        return false;
                    }
                })
                .apply(new RequestOptions()
                        .signature(new TimestampGlideSignature(this.imageTimestamp))
                        .override(targetSize, targetSize))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .submit();
    }
}
