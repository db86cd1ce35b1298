package com.melvarex.viewer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.widget.ImageView;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.core.AsyncTask;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.model.PlacementZone;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Une tâche utilisée pour extraire un morceau de la vue en cours à partir d'une <code>PlacementZone</code>.
 * Son fonctionnement est le suivant :
 * <ul>
 * 	<li>Chercher une image pré-calculé de la page, et extraire
 *  	le morceau rapidement.</li>
 *  <li>Extraire la morceau, et remplacer l'image déjà extrait
 *  	par cette dernière.</li>
 * </ul>
 * La tâche s'exécute dans le "AsyncTask#doInBackground" et les résultats
 * sont remis dans le <code>ImageView</code> correspondant lors de l'invocation
 * de "publishProgress", et lors de la fin de tâche.
 */
public class BitmapExtractor extends AsyncTask<Void, Bitmap, Bitmap> {
	private final PlacementZone placementZone;
	/**
	 * A weak reference keeps a pending task from holding the ImageView. If the reference is
	 * cleared, the result is dropped.
	 */
	private final WeakReference<ImageView> imageViewReference;
	private final int pageNumber;
	private final PDFCore core;
	
	/**
	 * Le constructeur de la Tâche
	 * @param imageView La vue dans laquelle la pièce extrait doit 
	 * 			être mise en place. L'UI doit sauvegarder une référence 
	 * 			de la vue correspondant à la <code>PlacementZone</code>, 
	 * 			et l'assigner lors de la création de la Tâche
	 * @param placementZone La zone d'extraction
	 * @param pageNumber La page d'extraction
	 */
	public BitmapExtractor(ImageView imageView, PlacementZone placementZone, int pageNumber) {
		this.placementZone = placementZone;
		this.imageViewReference = new WeakReference<ImageView>(imageView);
		this.pageNumber = pageNumber;
		// The core is read once, at construction.
		this.core = ReaderDataHolder.getReaderDataHolder().getMuPDFCore();
	}
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		// A quick piece cut from the thumbnail is shown first while the full render runs. A null
		// result is ignored on the UI side.
		publishProgress(extractEquivalentZoneFromThumbnail());
		
		PointF singlePageSize = core.getSinglePageSize(pageNumber);
		
		int totalWidth = (int) singlePageSize.x;
		int totalHeight = (int) singlePageSize.y;
		// Factors are fractions of the page size. A page width of 1000 with originXFactor 0.25
		// gives pieceX 250.
		int pieceX = Math.round(totalWidth * placementZone.originXFactor); 
		int pieceY = Math.round(singlePageSize.y * placementZone.originYFactor);
		int pieceWidth = Math.round(totalWidth * placementZone.widthFactor);
		int pieceHeight = Math.round(singlePageSize.y * placementZone.heightFactor);
		
		// A zone that rounds to 0 px would make createBitmap throw, so each side is at least 1 px.
		pieceWidth = pieceWidth == 0 ? 1 : pieceWidth;
		pieceHeight = pieceHeight == 0 ? 1 : pieceHeight;
		
		Bitmap extractedBitmap = Bitmap.createBitmap(pieceWidth, pieceHeight, Bitmap.Config.ARGB_8888);

		PDFCore.Cookie cookie = core.new Cookie();
		try {
			core.drawPage(extractedBitmap, pageNumber, totalWidth, totalHeight, pieceX, pieceY, pieceWidth, pieceHeight, cookie);
		} finally {
			cookie.destroy();
		}
		
		return extractedBitmap;
	}

	/**
	 * Extraire un morceau de la pré-image de la page au lieu de l'extraire à partir
	 * de la page elle-même (nécessite plus de travail).<br/>Fonctionne de la même manière que 
	 * "doInBackground", mais à partir de la pré-image de la page
	 * @return Une image extraite de la page
	 */
	private Bitmap extractEquivalentZoneFromThumbnail() {
		String imagePath = ReaderDataHolder.getReaderDataHolder().getThumbnailPathAtIndex(pageNumber);
		File thumbnailFile = new File(imagePath);
		
		// With no readable thumbnail there is no preview, and only the full render is shown.
		if (!thumbnailFile.exists() || !thumbnailFile.canRead()) {
			return null;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap backgroundImage = BitmapFactory.decodeFile(imagePath, options);
		
		if (backgroundImage == null) {
			return null;
		}
		
		// The same factors are applied to the thumbnail's own dimensions, so the crop matches the
		// zone whatever the thumbnail's scale.
		int thumbWidth = backgroundImage.getWidth();
		int thumbHeight = backgroundImage.getHeight();
		int cropX = Math.min(Math.round(thumbWidth * placementZone.originXFactor), thumbWidth - 1);
		int cropY = Math.min(Math.round(thumbHeight * placementZone.originYFactor), thumbHeight - 1);
		return Bitmap.createBitmap(
				backgroundImage, 
				cropX, 
				cropY, 
				Math.max(1, Math.min(Math.round(thumbWidth * placementZone.widthFactor), thumbWidth - cropX)), 
				Math.max(1, Math.min(Math.round(thumbHeight * placementZone.heightFactor), thumbHeight - cropY)));
	}
	
	@Override
	protected void onProgressUpdate(Bitmap... values) {
		if (values != null) {			
			setImageViewWithResultBitmap(values[0]);
		}
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		setImageViewWithResultBitmap(result);
		
	}
	
	/**
	 * Assigner le résultat à la <code>ImageView</code>
	 * @param resultImage L'image résultante de la tâche.
	 */
	private void setImageViewWithResultBitmap(Bitmap resultImage) {
		// A missing preview or result leaves the current image untouched.
		if (resultImage == null) {
			return;
		}
		
		if (imageViewReference != null) {
			ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				imageView.setImageBitmap(resultImage);
			}
		}
	}
}
