package com.melvarex.fcframework.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Downloads an image with Glide, bounded to the screen size, and saves it once into a folder. A
 * file already present is reused without downloading.
 */
class ImageFetcher extends ContextWrapper {

	private final ExecutorService executorService;
	private static final String JPEG_IMAGE_EXTENSION = ".jpg";
	private static final String PNG_IMAGE_EXTENSION = ".png";

	public ImageFetcher(@NonNull Context base, @NonNull ExecutorService executorService) {
		super(base);

		this.executorService = executorService;
	}

	public interface ImageFetcherCallback {

		/**
		 * Callback indicating image has been downloaded and processed successfully.
		 *
		 * @param filePath path of the image file.
		 */
		void onImageLoadedAtFilePath(String filePath);

		/**
		 * Callback indicating something prevented image from downloading or being processed.
		 */
		void onImageLoadFailed();
	}

	/**
	 * Download, resize and save the image at the specified URL in the passed in {@code rootFilePath}.
	 *
	 * @param imageURL             url of the image.
	 * @param rootFilePath         the folder where the image is stored.
	 * @param overrideImageName    the image file name, without file extension.
	 * @param imageFetcherCallback an instance of ImageFetcherCallback to be called when image is downloaded and saved.
	 */
	public void loadImage(@NonNull String imageURL, @NonNull String rootFilePath, @NonNull String overrideImageName, @NonNull ImageFetcherCallback imageFetcherCallback) {
		final Bitmap.CompressFormat compressFormat;

		// The extension is taken from the last '.' in the URL. Only exactly ".png" saves as PNG;
		// for example "a.png?x=1" yields ".png?x=1" and saves as JPEG.
		final String fileExtension = imageURL.substring(imageURL.lastIndexOf('.'));
		if (TextUtils.equals(fileExtension, PNG_IMAGE_EXTENSION)) {
			compressFormat = Bitmap.CompressFormat.PNG;
		} else {
			compressFormat = Bitmap.CompressFormat.JPEG;
		}

		// For example, root "/d/fcad/42_1234" with a PNG gives
		// "/d/fcad/42_1234/background_portrait_image.png".
		final String imageFilePath = String.format("%s/%s", rootFilePath, String.format("%s%s", overrideImageName, compressFormat == Bitmap.CompressFormat.PNG ? PNG_IMAGE_EXTENSION : JPEG_IMAGE_EXTENSION));

		File imageFile = new File(imageFilePath);

		// A cached file answers at once, on the caller's thread.
		if (imageFile.exists()) {
			imageFetcherCallback.onImageLoadedAtFilePath(imageFilePath);
			return;
		}

		// The smallest screen width, converted to pixels, bounds both sides of the decoded bitmap.
		final int thumbnailSize = Utils.convertDpToPx(getBaseContext(), getResources().getConfiguration().smallestScreenWidthDp);

		Glide.with(getApplicationContext())
				.asBitmap()
				.load(imageURL)
				.listener(new RequestListener<Bitmap>() {
					@Override
					public boolean onLoadFailed(@Nullable GlideException exception, Object model, Target<Bitmap> target, boolean isFirstResource) {
						imageFetcherCallback.onImageLoadFailed();
						// Returning false lets Glide continue its own handling of the result.
						return false;
					}

					@Override
					public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
						// Compression and the file write run on the shared pool, and the callback
						// then fires on that pool thread.
						executorService.execute(() -> {

							final File rootFolder = new File(rootFilePath);
							if (!rootFolder.exists()) {
								// noinspection ResultOfMethodCallIgnored
								rootFolder.mkdirs();
							}

							try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(imageFile))) {
								if (!resource.compress(compressFormat, 100, out)) {
									throw new IOException("Image compression failed");
								}
								out.flush();
							} catch (IOException e) {
								e.printStackTrace();
								// noinspection ResultOfMethodCallIgnored
								imageFile.delete();
								imageFetcherCallback.onImageLoadFailed();
								return;
							}

							imageFetcherCallback.onImageLoadedAtFilePath(imageFilePath);
						});

						return false;
					}
				})
				.apply(new RequestOptions().override(thumbnailSize, thumbnailSize))
				.apply(RequestOptions.skipMemoryCacheOf(true))
				.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
				.submit();
	}
}
