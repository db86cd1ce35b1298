/*
 * Chooses whether the list cell at a given position uses the big or the small layout. Tablets
 * always get big cells and landscape phones always get small ones. Portrait phones follow the
 * pattern given to the constructor: "b" for all big, "s" for all small, or a repeating count
 * pattern.
 */
package com.melvarex.helpers;

import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.lemondedumulticoque.R;

/**
 * Helps to define cell style for rss usage.
 */
public class RssCellStyleHelper extends ContextWrapper {
    public final static int TYPE_BIG = 1;
    public final static int TYPE_SMALL = 2;
    private final String cellAspectForPhone;

    public RssCellStyleHelper(final Context base, final String cellAspectForPhone) {
        super(base);
        this.cellAspectForPhone = cellAspectForPhone;
    }

    public int resolveCellTypeForPosition(final int position) {
        final boolean isTablet = getResources().getBoolean(R.bool.deviceIsATablet);
        final boolean isPortrait = getResources().getConfiguration().orientation == ORIENTATION_PORTRAIT;
        if (isTablet) {
            return TYPE_BIG;
        } else if (!isPortrait) {
            return TYPE_SMALL;
        } else {
            if (TextUtils.equals(cellAspectForPhone, "b")) {
                return TYPE_BIG;
            } else if (TextUtils.equals(cellAspectForPhone, "s")) {
                return TYPE_SMALL;
            } else {
                // pattern such as "<big count>b<small count>s"
                final int countBigArticle = Integer.parseInt(cellAspectForPhone.substring(0, cellAspectForPhone.indexOf("b")));
                // With "2b3s", indexOf("b") is 1, so the big count is read from "2". The small
                // count is read between index 2 and the "s" at index 3, giving 3.
                final int countSmallArticle = Integer.parseInt(cellAspectForPhone.substring((cellAspectForPhone.indexOf("b") + 1), cellAspectForPhone.indexOf("s")));
                final int positionIncludingSeparator = countBigArticle + countSmallArticle;
                // The pattern repeats every big plus small count. With "2b3s" the cycle is 5, so
                // positions 0, 1, 5 and 6 are big, and positions 2 to 4 and 7 to 9 are small.
                if (position % positionIncludingSeparator < countBigArticle) {
                    return TYPE_BIG;
                } else {
                    return TYPE_SMALL;
                }
            }
        }
    }
}
