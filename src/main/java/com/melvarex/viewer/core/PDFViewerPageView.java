/*
 * Connects a PageView to a PDFCore: the drawing, link and text hooks forward the view's pageNumber
 * to the core, which reads it as a view index and handles spreads. When no core is set, each hook
 * falls back to a 1 by 1 bitmap or an empty result.
 */
package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PDFViewerPageView extends PageView {

	private final PDFCore mCore;
	
	public PDFViewerPageView(Context c, PDFCore core, Point parentSize, Bitmap sharedHqBm) {
		super(c, parentSize,sharedHqBm);
		mCore = core;
	}


	@Override
	protected Bitmap drawPage(int sizeX, int sizeY, int patchX, int patchY, int patchWidth,
			int patchHeight) {

        if (mCore == null) {
        	return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
        	return mCore.drawPage(pageNumber, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight);
        }
	}

    @Override
    public void setPage(int page, PointF size) {
        super.setPage(page, size);
    }

    @Override
	protected LinkInfo[] getLinkInfo() {
        if (mCore == null) {
        	return new LinkInfo[0];
        } else {
        	return mCore.getPageLinks(pageNumber);
        }
	}


    @Override
	protected List<RectF> getTextBlocks() {
        if (mCore == null) {
        	return new ArrayList<>();
        } else {
        	return mCore.getTextBlocks(pageNumber);
        }
	}

}
