package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.lemondedumulticoque.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import kiosk.KioskServer;

/**
 * The timed preview of issue 1002, paid and not owned. The catalogue previews by page, which
 * gives no timer; here the server answers with the duration mode (previewMode 1) instead.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /**
     * Animations are off, as a device's settings can turn them off: otherwise each frame of the home
     * page's two-minute cover zoom moves the clock forward by itself, and the preview's twenty seconds
     * can go by within the reader's start.
     */
    @Before
    public void animationsOff() {
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
    }

    @After
    public void serveTheCataloguePreviewModeAgain() {
        KioskServer.started().setParameter("previewMode", null);
    }

    @Test
    public void previewRunsItsTimeThenTheBuyPopupLeavesTheIssueUnpaidAndLocked() throws Exception {
        IssueDetailsActivity details = downloadPreview();
        details.findViewById(R.id.cover_image_view).performClick();
        Dialog notice = awaitDialog();
        assertEquals(List.of("Aperçu gratuit", "Vous pouvez lire ce numéro gratuitement pendant 20 secondes.", "Valider"),
                AppHarness.visibleTexts(notice.getWindow().getDecorView()));
        notice.findViewById(android.R.id.button1).performClick();
        ActivityController<ReaderActivity> reader = startPreview(details);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        assertNull(reader.get().getSupportFragmentManager().findFragmentByTag("buy_popup_fragment"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        DialogFragment popup = (DialogFragment) reader.get().getSupportFragmentManager().findFragmentByTag("buy_popup_fragment");
        assertNotNull(popup);
        popup.requireDialog().findViewById(R.id.buy_issue_button).performClick();
        AppHarness.run(1000);
        assertTrue(reader.get().isFinishing());
        reader.pause().stop().destroy();
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(DownloadSteps.issue("1002")));

        // The spent preview is not given again: no notice, and the buy popup at once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        details.findViewById(R.id.cover_image_view).performClick();
        ReaderActivity again = startPreview(details).get();
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
            assertFalse(AppHarness.visibleTexts(dialog.getWindow().getDecorView()).contains("Aperçu gratuit"));
        }
        assertTrue(AppHarness.runUntil(() -> again.getSupportFragmentManager().findFragmentByTag("buy_popup_fragment") != null, 3000));
    }

    /** The details of 1002 reached from the home screen, its preview downloaded by a tap on its cover. */
    private static IssueDetailsActivity downloadPreview() throws Exception {
        AppHarness.startServer();
        KioskServer.started().setParameter("previewMode", 1L);
        IssueDetailsActivity details = DownloadSteps.openDetailsFromHome(AppHarness.launch(), "1002");
        details.findViewById(R.id.cover_image_view).performClick();
        assertTrue(AppHarness.runUntil(() -> DownloadSteps.isInstalled("1002"), 30000));
        return details;
    }

    /** The reader the details screen started, once its preview timer runs (screenshots are then refused). */
    private static ActivityController<ReaderActivity> startPreview(IssueDetailsActivity details) {
        Intent[] next = new Intent[1];
        assertTrue(AppHarness.runUntil(() -> (next[0] = shadowOf(details).getNextStartedActivity()) != null, 10000));
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, next[0]).setup();
        assertTrue(DownloadSteps.stepUntil(() -> (reader.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0, 20000));
        return reader;
    }

    /** The newest dialog on screen with a button: the house ad, which can show over the earlier screens, has none. */
    private static Dialog awaitDialog() {
        Dialog[] dialog = new Dialog[1];
        assertTrue(AppHarness.runUntil(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.isShowing() && shown.findViewById(android.R.id.button1) != null) {
                    dialog[0] = shown;
                }
            }
            return dialog[0] != null;
        }, 5000));
        return dialog[0];
    }
}
