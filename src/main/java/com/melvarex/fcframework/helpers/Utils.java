package com.melvarex.fcframework.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;

/**
 * Utils class that contains utility methods that are useful for FCFramework classes to work
 */
public class Utils {
	
	/**
	 * Check if a String is empty, is composed of spaces or contains the string "null"
	 * @param stringToTest String to check
	 * @return true if the String is empty, etc.
	 */
	public static boolean isEmptyString(String stringToTest) {
		// TextUtils.isEmpty runs first, so null returns true before trim() is reached. The "null"
		// match is exact on the untrimmed string, so " null" does not count as empty.
		return(TextUtils.isEmpty(stringToTest) ||
				TextUtils.isEmpty(stringToTest.trim()) ||
				TextUtils.equals(stringToTest, "null"));
	}
	
	/**
	 * Opens a web page in external browser
	 * @param context context used to open the web page
	 * @param webPageUrl URL of the web page
	 */
	public static void openWebPageInBrowser(Context context, String webPageUrl) {
		if(isEmptyString(webPageUrl)) {
			return;
		}
		
		try {
			Uri uri = Uri.parse(webPageUrl);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(browserIntent);
		} catch(ActivityNotFoundException anfe) {
			// Thrown when no app handles ACTION_VIEW for the URI; the error is only logged.
			anfe.printStackTrace();
		}
	}
	
	/**
	 * Converts a dp value to pixel
	 * @param context Application context
	 * @param valueInDp value to convert, expressed in dp
	 * @return converted value, expressed in pixels
	 */
	public static int convertDpToPx(Context context, int valueInDp) {
		// The result is truncated, e.g. 10dp at density 1.5 gives 15px, and 1dp gives 1px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, context.getResources().getDisplayMetrics());
	}
}
