/*
 * Applies one IssueDownloadEvent to cover views. visit(CoverLayerView) maps the download state to
 * the layer's visibility, waiting, paused and progress settings. visit(IssueCoverView) does the
 * same for its layer, then marks the cover readable when the event's Issue is on storage.
 */
package com.melvarex.helpers;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

public class DownloadEventVisitor {
    private final IssueDownloadEvent event;

    public DownloadEventVisitor(IssueDownloadEvent event) {
        this.event = event;
    }

    public void visit(CoverLayerView coverLayerView) {
        // Each state sets only the properties it names; the others keep their last values.
        switch (event.getDownloadState()) {
            case PENDING -> {
                coverLayerView.showLayer();
                coverLayerView.setWaitingForDownload(true);
            }
            case STARTED -> {
                coverLayerView.showLayer();
                coverLayerView.setWaitingForDownload(false);
                coverLayerView.setPaused(false);
                coverLayerView.setProgress(event.getProgress());
            }
            case RUNNING -> {
                coverLayerView.showLayer();
                coverLayerView.setPaused(false);
                coverLayerView.setProgress(event.getProgress());
            }
            // Every final state hides the layer.
            case PENDING_CANCELLED, DOWNLOAD_CANCELLED, SUCCESSFUL, FAILED -> coverLayerView.hideLayer();
            case PAUSED -> coverLayerView.setPaused(true);
        }
    }

    public void visit(IssueCoverView issueCoverView) {
        visit(issueCoverView.getCoverLayerView());
        // The readable icon is only ever turned on here, never off.
        if (LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(
                GenericMagDataHolder.getSharedInstance().getIssueByContentId(event.getIssueContentId()))) {
            issueCoverView.setIssueReadableIcon(true);
        }
    }
}
