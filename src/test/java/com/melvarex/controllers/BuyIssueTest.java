/*
 * Opens the details of the featured issue, contentId 1002, notes its texts and the server's record
 * count, taps the main action and lets two seconds pass. The issue must then stay unowned and
 * neither queued nor stored, with no screen started, no purchase call on the server and the same
 * texts as before.
 */
package com.melvarex.controllers;

import static com.melvarex.controllers.IssueDetailsTest.openFeaturedIssue;
import static com.melvarex.controllers.IssueDetailsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melvarex.AppHarness;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Buying an issue from its details: the device has no Play Store, so the purchase never completes. */
@RunWith(RobolectricTestRunner.class)
public class BuyIssueTest {

    @Test
    public void buyButtonLeavesTheIssueLocked() throws Exception {
        IssueDetailsActivity details = openFeaturedIssue();
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1002");
        List<String> before = texts(details);
        // Records made before the tap lie below this index and are skipped, so earlier calls
        // cannot count.
        int seen = kiosk.KioskServer.started().records().size();

        details.findViewById(R.id.main_action_button).performClick();
        AppHarness.run(2000);

        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));
        // Either a queued download or a stored file would mean the tap had started fetching the
        // issue.
        assertFalse(DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue)
                || LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
        assertNull(shadowOf(details).getNextStartedActivity());
        List<String> calls = kiosk.KioskServer.started().records();
        assertTrue(calls.subList(seen, calls.size()).stream().noneMatch(call -> call.startsWith("purchaseGoogleProduct")));
        assertEquals(before, texts(details));
        // The buy label is the purchase string formatted with an empty argument; the subscribe and
        // sign-in entries sit beside it.
        assertTrue(before.containsAll(List.of(details.getString(R.string.purchase, ""), "S'abonner", "Se connecter")));
    }
}
