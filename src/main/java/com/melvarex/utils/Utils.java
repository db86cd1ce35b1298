/*
 * Static helpers with no shared state for screen metrics, network and Wi-Fi checks, opening the
 * browser and keyboard, date, duration and size formatting, hex hashes, and building signed
 * thumbnail URLs. For a thumbnail URL, a token is computed by the native getTokenForThumbnail from
 * the URL parts, hashed with sha1, and placed in the path.
 */
package com.melvarex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.text.HtmlCompat;

import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    public static int getActionBarHeight(Context context) {
        final TypedValue tv = new TypedValue();
        // Returns 0 when the current theme defines no action bar size.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        } else {
            return 0;
        }
    }

    public static boolean isNetworkReachable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (capabilities != null) {
                    // Only Wi-Fi or cellular transports count as reachable; an active network over
                    // another transport gives false.
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }
            }
            return false;
        } else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        }
    }

    public static boolean isWifiConnected(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // A network ID of -1 means Wi-Fi is on but not joined to any network.
        return wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getNetworkId() != -1;
    }

    public static void openWebPageInBrowser(Context context, String url) {
        // Empty, blank or "null" URLs are ignored; when no app can open the link, the exception is
        // caught and only printed.
        if (isEmptyString(url)) {
            return;
        }

        try {
            Uri uriUrl = Uri.parse(url);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            context.startActivity(launchBrowser);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Closes the editor subscription fragment if it is shown
    public static void closeEditorSubscriptionScreen(Context context) {
        // The context must be an AppCompatActivity or the cast throws. dismissAllowingStateLoss
        // also works after the activity has saved its state.
        AppCompatDialogFragment subscriptionFragment = (AppCompatDialogFragment)
                ((AppCompatActivity) context).getSupportFragmentManager()
                        .findFragmentByTag("editor_subscription_fragment");

        if (subscriptionFragment != null) {
            subscriptionFragment.dismissAllowingStateLoss();
        }
    }

    public static int convertDpToPx(Context context, int dp) {
        // The result is truncated toward zero, for example 360 dp at density 3 gives 1080 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int darkenColor(int colorInt) {
        float[] hsv = new float[3];

        Color.colorToHSV(colorInt, hsv);
        // Only brightness is scaled, for example a value of 1.0 becomes 0.75, while hue and
        // saturation are kept.
        hsv[2] *= 0.75f; // value component
        return Color.HSVToColor(hsv);
    }

    public static int computeSpacingForIssueGridView(Context context) {
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // System metrics may not match the context's orientation; when they disagree, the
        // context's height is used as the width.
        if ((context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && screenWidth < screenHeight) ||
                (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && screenWidth > screenHeight)) {
            screenWidth = screenHeight;
        }
        // 23.6% of the width is split into one more gap than there are columns, for example 1080
        // px gives 254, and with 3 columns 254 / 4 = 63.
        int spacing = (int) (screenWidth * 23.6 / 100);
        return spacing / (context.getResources().getInteger(R.integer.number_of_columns_for_issues) + 1);
    }

    public static boolean isEmptyString(String string) {
        // Null, empty, whitespace-only and the literal text "null" all count as empty.
        return TextUtils.isEmpty(string) || TextUtils.isEmpty(string.trim()) || TextUtils.equals(string, "null");
    }

    public static String formatStringList(List<String> stringList) {
        if (stringList.isEmpty()) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (String s : stringList) {
            stringBuilder.append(s).append(" + ");
        }
        String itemList = stringBuilder.toString();

        // Drops the trailing " + " (3 characters), so ["A", "B"] gives "A + B".
        return itemList.substring(0, itemList.length() - 3);
    }

    public static long getTimestampFromDateString(String stringDate) {
        if (Utils.isEmptyString(stringDate)) {
            return 0;
        }

        // Parsed as midnight in the default time zone. Empty input or a parse failure gives 0, the
        // same value timestampToDateString maps back to "".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            Date timestamp = sdf.parse(stringDate);

            return timestamp.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String timestampToDateString(long timestamp) {
        if (timestamp == 0) {
            return "";
        }

        Date myDate = new Date(timestamp);

        return DateFormat.getDateInstance(DateFormat.LONG).format(myDate);
    }

    public static String md5(String string) {
        if (Utils.isEmptyString(string)) {
            return "";
        }

        try {
            // Empty input gives "", and a non-empty input gives 32 hex characters.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes(StandardCharsets.UTF_8));

            return convertToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Create a SHA-1 string from a message and return it
     */
    public static String sha1(String message) {
        Random rn = new Random();
        int random = rn.nextInt(1000000000) + 100000;

        String backUp = Integer.toString(random);

        if (Utils.isEmptyString(message)) {
            return backUp;
        }

        try {
            MessageDigest sha1algo = MessageDigest.getInstance("SHA-1");
            sha1algo.update(message.getBytes(StandardCharsets.UTF_8));

            return convertToHex(sha1algo.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return backUp;
    }

    /**
     * Converts raw byte array to its String equivalent
     */
    private static String convertToHex(byte[] raw) {
        Formatter formatter = new Formatter();
        for (byte b : raw) {
            // Two lowercase hex digits per byte, so 16 MD5 bytes give 32 characters and 20 SHA-1
            // bytes give 40.
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    public static void showKeyboard(Context context) {
        if (context == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // This toggles the keyboard, so a call while it is shown hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboardFromView(Context context, View view) {
        if (context == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The view must be attached to a window for its token to identify it.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getHDThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
        // Locale.US keeps ASCII digits, so page 7 gives "thumb007.jpg".
        String thumbnailURLFileName = String.format(Locale.US, "thumb%03d.jpg", pageIndex);
        return getThumbUrlForIssueAtPageIndex(issue, thumbnailURLFileName);
    }

    public static String getSmallThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
        String thumbnailURLFileName = String.format(Locale.US, "mthumb%03d.jpg", pageIndex);
        return getThumbUrlForIssueAtPageIndex(issue, thumbnailURLFileName);
    }

    private static String getThumbUrlForIssueAtPageIndex(Issue issue, String thumbnailURLFileName) {
        String thumbBaseURL = AppParameters.PREVIEW_IMAGES_BASE_URL;

        String mTimestamp = String.valueOf(issue.pdfTimestamp);
        String token = getTokenForThumbnail(thumbBaseURL, mTimestamp, AppParameters.APP_ID, issue.contentId, thumbnailURLFileName);
        String auth = sha1(token);

        // The path is base, app ID, pdfTimestamp, the SHA-1 of the token, contentId and then the
        // file name, joined by slashes.
        String takeApartThumbnailURL = thumbBaseURL + AppParameters.APP_ID + "/" + issue.pdfTimestamp + "/" + auth + "/"
                + issue.contentId + "/" + thumbnailURLFileName;

        return takeApartThumbnailURL;
    }

    public static void executeTask(Runnable r) {
        // Schedule task to run asynchronously
        GenericMagDataHolder.getSharedInstance().getExecutor().execute(r);
    }

    public static boolean compareTwoStringLists(List<String> firstList, List<String> secondList) {
        // Both lists are sorted in place, so the caller's lists are reordered; the result is true
        // when they hold the same elements in any order.
        Collections.sort(firstList);
        Collections.sort(secondList);

        return firstList.equals(secondList);
    }

    @NonNull
    public static String bytesToHuman(long size) {

        long Kb = 1024;
        long Mb = Kb * Kb;
        long Gb = Mb * Kb;
        long Tb = Gb * Kb;
        long Pb = Tb * Kb;
        long Eb = Pb * Kb;

        // Units step by 1024, for example 1536 gives "1.5 Kb" and 1048576 gives "1 Mb".
        if (size < Kb) return floatForm(size) + " byte";
        if (size < Mb) return floatForm((double) size / Kb) + " Kb";
        if (size < Gb) return floatForm((double) size / Mb) + " Mb";
        if (size < Tb) return floatForm((double) size / Gb) + " Gb";
        if (size < Pb) return floatForm((double) size / Tb) + " Tb";
        if (size < Eb) return floatForm((double) size / Pb) + " Pb";

        return floatForm((double) size / Eb) + " Eb";
    }

    @NonNull
    private static String floatForm(double d) {
        // Keeps at most two decimals and drops trailing zeros; the decimal separator follows the
        // default locale.
        return new DecimalFormat("#.##").format(d);
    }

    public static long getAvailableInternalMemorySize() {
        StatFs stat = getRootDirectoryStatFs();
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Free blocks times block size on the file system of the active root directory, for
        // example 1000 blocks of 4096 bytes give 4,096,000.
        return availableBlocks * blockSize;
    }

    public static long getTotalInternalMemorySize() {
        StatFs stat = getRootDirectoryStatFs();
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return totalBlocks * blockSize;
    }

    @NonNull
    private static StatFs getRootDirectoryStatFs() {
        GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
        File activeRootDirectory = dataHolder.getActiveRootDirectory();
        return new StatFs(activeRootDirectory.getPath());
    }

    public static String HMAC(String localString, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA256");
        mac.init(secret);
        // The HMAC-SHA256 result is returned as 64 hex characters; algorithm and key errors are
        // thrown to the caller.
        byte[] digest = mac.doFinal(localString.getBytes());
        return convertToHex(digest);
    }

    public static long hourStringToMilliSeconds(String hours) {
        if (isEmptyString(hours)) return 0;

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // Parsing in UTC makes the result a plain duration, so "01:02:05" gives 3,725,000 ms;
        // empty input or a parse failure gives 0.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date date = dateFormat.parse(hours);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static String milliSecondsToHourString(long milliseconds) {
        SimpleDateFormat dateFormat;
        int hours = (int) (milliseconds / (3600 * 1000));
        // Durations under one hour drop the hour field: 125,000 ms gives "02:05" and 3,725,000 ms
        // gives "01:02:05".
        if (hours == 0) {
            dateFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
        } else {
            dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        }
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(milliseconds));
    }

    public static Spanned textFromHtml(String html) {
        // Legacy mode separates block elements such as paragraphs with blank lines.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Declared native, so the token is computed outside Java from the thumbnail URL parts.
     */
    public static native String getTokenForThumbnail(String thumbBaseURL, String mTimestamp, String appID, String contentID, String thumbnailURLFileName);
}
