package com.melvarex.viewer.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class ReaderUtils {

	public static final double GOLDEN_RATIO = 1.6180339887;
	
	/**
	 * Read file for getting clear text
	 * @param directoryPath the directory containing the file
	 * @param fileName the name of the file
	 * @return a String
	 */
	public static String readClearDataFromLocalFile(final String directoryPath, final String fileName) {
		return readDataFromLocalFile(directoryPath, fileName);
	}
	
	/**
	 * Open the given page in a browser through an implicit intent.
	 * @param context the context used to start the activity
	 * @param pageToOpen the URL of the page
	 */
	public static void openWebPageInBrowser(final Context context, final String pageToOpen) {
		try {
			final Uri webpage = Uri.parse(pageToOpen);
			final Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
			// Uri.parse does not validate. If no app can handle the URI, the failure is only
			// logged.
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Read file and extract a <code>String</code> representation
	 * @param directoryPath the directory containing the file
	 * @param fileName the name of the file
	 * @return a <code>String</code> representation
	 */
	private static String readDataFromLocalFile(final String directoryPath, final String fileName) {
		String fileData = "";
		final StringBuilder builder = new StringBuilder();
		final BufferedReader reader;
		try {
			// Lines are joined with no separator, so line breaks are lost: "a\nb" reads as "ab".
			// On any I/O error, including a missing file, the result is "".
			reader = new BufferedReader(new FileReader(directoryPath+File.separatorChar+fileName));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				fileData = builder.toString();
			}
			finally {
				reader.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return fileData;
	}
	
	/**
	 * Utility function for converting a dp value into a pixel value
	 * @param context Current context (used for obtaining dimension values)
	 * @param valueToConvert the value in dp to be converted in px related to the context
	 * @return the value converted in pixel
	 */
	public static int convertDpToPx(final Context context, final int valueToConvert) {
		final Resources r = context.getResources();
		// applyDimension returns a float and the cast truncates. 10 dp at density 1.5 gives 15,
		// while 3 dp at 1.33 gives 3.99, truncated to 3.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				valueToConvert, 
				r.getDisplayMetrics());
	}
	
	/**
	 * Verify if the provided string is null or empty or equal to "null"
	 * @param stringToVerify the string to check
	 * @return True if the string is empty or null or equals to "null"
	 */
	public static boolean isEmptyString(String stringToVerify) {
		// Whitespace-only strings count as empty. The "null" test is exact, so "NULL" or " null "
		// return false.
		return TextUtils.isEmpty(stringToVerify) || TextUtils.isEmpty(stringToVerify.trim())
				|| TextUtils.equals(stringToVerify, "null");
	}
	
	/**
	 * Obtenir la taille de la texture maximum supporté par le GPU du device actuel
	 * @return La taille de la texture en pixels
	 */
	public static int getMaxTextureSize() {
		/*
		 * En précalculant la taille de la texture maximale du device, on peut éviter 
		 * d'avoir des crashes dûs à un dépassement de la limite (à cause d'une page
		 * trop grande par exemple)
		 */
		final EGL10 egl = (EGL10) EGLContext.getEGL();
		final EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		
		final int[] version = new int[2];
		egl.eglInitialize(dpy, version);
		
		final int[] attr = new int[1];
		final int[] configsCount = new int[1];
		// The first call, with a null array, only fills the count. The second fetches that many
		// configs.
		egl.eglGetConfigs(dpy, null, 0, configsCount);
		final EGLConfig[] configs = new EGLConfig[configsCount[0]];
		egl.eglGetConfigs(dpy, configs, configsCount[0], configsCount);
		
		int maxTextureSize = 0;
		
		// The largest EGL_MAX_PBUFFER_WIDTH over all configs is taken as the limit.
		for (int j = 0; j < configsCount[0]; j++) {
			egl.eglGetConfigAttrib(dpy,
					configs[j], EGL10.EGL_MAX_PBUFFER_WIDTH, attr);
			if (maxTextureSize < attr[0]) {
				maxTextureSize = attr[0];
			}
		}
		
		egl.eglTerminate(dpy);
		
		/*
		 * On évite des nombres trop petit, car on pourrait avoir 
		 * des chutes de qualité trop importantes
		 */
		return Math.max(maxTextureSize, 4096 / 2);
	}
}
