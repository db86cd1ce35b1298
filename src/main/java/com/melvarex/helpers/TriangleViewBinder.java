/*
 * Builds the adapter for a rotated text band drawn over an issue cover. The band shows a
 * supplements count, a "free" label or an "offered" label, and is enabled only when the placement
 * strategy is not NONE and the chosen text is not empty. Supplements take priority when they are
 * considered and present; in a free application the free and offered labels never appear.
 */
package com.melvarex.helpers;

import android.content.ContextWrapper;

import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CoverBandPlacement;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.TriangleView;

public class TriangleViewBinder extends ContextWrapper {

    private final GenericMagDataHolder genericMagDataHolder;

    public TriangleViewBinder() {
        super(GenericMagDataHolder.getSharedInstance());

        // The cast holds because the constructor passes the shared GenericMagDataHolder as the
        // base context.
        genericMagDataHolder = (GenericMagDataHolder) getBaseContext();
    }

    public TriangleView.TriangleViewAdapter getTriangleViewAdapterForIssue(Issue issue) {
        final TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
        final boolean coverBandAvailable = AppParameters.COVER_BAND_PLACEMENT_STRATEGY != CoverBandPlacement.NONE;
        final boolean hasText = !Utils.isEmptyString(getRotatedText(issue));
        triangleViewAdapter.triangleViewEnabled = coverBandAvailable && hasText;

        if (triangleViewAdapter.triangleViewEnabled) {
            triangleViewAdapter.rotatedToLeft = AppParameters.COVER_BAND_PLACEMENT_STRATEGY == CoverBandPlacement.LEFT;
            triangleViewAdapter.rotatedText = getRotatedText(issue);
            // For example, a paid issue that is not offered and has 2 supplements gets
            // supplementCount 2; a free issue in a paid app gets 0.
            triangleViewAdapter.supplementCount = areSupplementsConsidered(issue) ? issue.getSupplementsList().size() : 0;
        }

        return triangleViewAdapter;
    }

    /**
     * Labels are tried in priority order: supplements, then the free-application blank, then free,
     * then offered. An empty string disables the band.
     */
    private String getRotatedText(Issue issue) {
        if (areSupplementsConsidered(issue) && issue.getSupplementsList().size() > 0) {
            return getResources().getQuantityString(R.plurals.supplements_cap, issue.getSupplementsList().size());
        } else if (AppParameters.IS_APPLICATION_FREE) {
            return "";
        } else if (issue.isFree) {
            return getString(R.string.free);
        } else if (genericMagDataHolder.isContentIdOffered(issue.contentId)) {
            return getString(R.string.offered);
        } else {
            return "";
        }
    }

    /**
     * Supplements are always considered in a free application; otherwise they are considered only
     * for paid issues that are not offered, so free or offered issues show their own label
     * instead.
     */
    private boolean areSupplementsConsidered(Issue issue) {
        return AppParameters.IS_APPLICATION_FREE
                || (!issue.isFree && !genericMagDataHolder.isContentIdOffered(issue.contentId));
    }

}
