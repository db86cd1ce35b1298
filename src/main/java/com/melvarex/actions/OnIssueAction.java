package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.Issue;

/**
 * What a tap on an issue cover in the rubric lists does: an owned issue that is on storage and not
 * downloading is read; any other issue opens its details screen, which offers downloading, buying,
 * previewing and signing in. Opening the details only starts an activity, so this works from any
 * activity context.
 */
public class OnIssueAction extends ContextWrapper {

    private final LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
    private final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

    public OnIssueAction(Context baseContext) {
        super(baseContext);
    }

    public void actionPerformedOnCover(Issue issue) {
        if (secureDataHandler.isIssueOwned(issue)
                && localStorageManager.isIssueOnStorage(issue)
                && !DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue)) {
            new ReadIssueAction(getBaseContext()).execute(issue);
        } else {
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
            uiAction.addParameter("contentId", issue.contentId);
            UIActionManager.performUIAction(getBaseContext(), uiAction);
        }
    }
}
