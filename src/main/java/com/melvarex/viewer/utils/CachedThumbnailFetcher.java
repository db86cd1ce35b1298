package com.melvarex.viewer.utils;

/**
 * Implementations deliver the piece through the callback, not as a return value.
 */
public interface CachedThumbnailFetcher {
	/**
	 * Obtenir un morceau de vue à partir d'une pré-image des pages
	 * @param pageToLoad La page à charger
	 * @param thumbWidth La largeur de la miniature à charger
	 * @param callback Le callback à notifier
	 */
	void loadBitmapForPageAtIndex(int pageToLoad, int thumbWidth, final CachedThumbnailCallback callback);
}
