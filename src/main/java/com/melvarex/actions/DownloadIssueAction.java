/*
 * Starts an issue download, unless downloads are limited to Wi-Fi and no Wi-Fi is connected. In
 * that case it shows a dialog whose OK button opens the settings view through UIActionManager.
 */
package com.melvarex.actions;

import android.content.Context;

import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;

public class DownloadIssueAction {

    public static void execute(Context context, Issue issueToDownload) {
        // A nil placeholder issue is ignored without any message.
        if (issueToDownload.isNil()) return;
        // When both conditions hold nothing is queued; the user must start the download again
        // after changing settings or connecting to Wi-Fi.
        if (AppParameters.DOWNLOAD_ON_WIFI_ONLY && !Utils.isWifiConnected(context)) {
            new MaterialDialog.MaterialDialogBuilder(context)
                    .withTitle(context.getString(R.string.wifi_only_popup_title))
                    .withMessage(context.getString(R.string.wifi_only_popup_message))
                    .setPositiveButton(R.string.ok, () -> UIActionManager.performUIAction(context, new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW)))
                    .setNegativeButton(R.string.cancel)
                    .build()
                    .showDialog();

        } else {
            DownloadManager.getDownloadManager().downloadIssue(issueToDownload);
        }
    }
}
