/*
 * Logs an editor subscriber in from the home toolbar and reads the result off the home covers,
 * whose content descriptions end in Disponible when the issue can be read. The first test unlocks
 * the hors-série, checks the magazine stays locked, shows the account and logs out through the
 * confirm dialog; the second checks the two refusals. Each test starts from a launched home, and
 * afterwards the connection is cleared and saved.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.cover.IssueCoverView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The editor (paper) subscription: log in from the home toolbar, subscriber issues unlock, log out. */
@RunWith(RobolectricTestRunner.class)
public class EditorSubscriptionTest {

    /**
     * Each title begins a cover's content description, which is how cover finds that cover.
     */
    private static final String GUIDE = "Hors-série n°12 · Guide des catamarans";
    private static final String RHUM = "N°102 · Spécial Route du Rhum";

    private MainActivity main;

    @Before
    public void launch() throws Exception {
        main = AppHarness.launch();
        MoreSteps.waitForHome(main);
    }

    @After
    public void logOut() {
        // the app's data handler outlives this test's application
        if (SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().isConnectedToEditor()) {
            // Both the flag and the saved data are reset; otherwise the handler would keep the
            // connection for the next test.
            SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().setConnectedToEditor(false);
            SecureDataHandler.getSecureDataHandler().saveData();
        }
    }

    @Test
    public void loginUnlocksTheSubscribersIssueAndLogoutLocksItAgain() {
        // The cover may arrive after the home is shown, so it is waited for before its state is
        // read.
        assertTrue(AppHarness.runUntil(() -> cover(GUIDE) != null, 10000));
        assertFalse(isAvailable(GUIDE));
        View login = openLoginFromHomeToolbar();
        assertNotNull(MoreSteps.text(login, "Espace abonné"));
        MoreSteps.signIn(login, "abonne@example.org", "bordee2024");

        // A successful login closes the login dialog.
        assertTrue(AppHarness.runUntil(() -> !MoreSteps.isShown(main, "editor_subscription_fragment"), 10000));
        assertEquals("Bienvenue Marine !", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHarness.runUntil(() -> isAvailable(GUIDE), 10000));
        // the hors-séries period does not cover the magazine
        assertFalse(isAvailable(RHUM));

        MoreSteps.tapEntry(MoreSteps.openMore(main), "Espace abonné");
        View account = MoreSteps.dialog(main, "editor_subscription_fragment");
        assertNotNull(MoreSteps.text(account, "abonne@example.org"));
        // The account shows its login and the subscription's period.
        assertNotNull(MoreSteps.text(account, "Du 2024-01-01 au 2099-12-31"));
        account.findViewById(R.id.logout_button).performClick();
        AppHarness.run(300);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(MoreSteps.text(confirm.getWindow().getDecorView(), "Voulez-vous vous déconnecter ?"));
        // Confirming logs out; the flag is read half a second later.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.run(500);
        assertFalse(SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().isConnectedToEditor());
        // Back on the home, its covers are awaited again and the hors-série must read as locked.
        main.findViewById(R.id.action_home).performClick();
        assertTrue(AppHarness.runUntil(() -> cover(GUIDE) != null, 10000));
        assertFalse(isAvailable(GUIDE));
    }

    @Test
    public void blankFieldsAndAWrongPasswordAreRefused() {
        View login = openLoginFromHomeToolbar();
        int calls = kiosk.KioskServer.started().records().size();
        // A blank password is stopped in the form: the field shows the error and no loginToEditor
        // call reaches the server.
        MoreSteps.signIn(login, "abonne@example.org", "  ");
        assertEquals("Saisissez votre mot de passe", ((TextInputLayout) login.findViewById(R.id.input_layout_password)).getError().toString());
        assertFalse(loginCalledSince(calls));

        // A wrong password reaches the server, which refuses it; the dialog stays open with its
        // login button and nothing unlocks.
        MoreSteps.signIn(login, "abonne@example.org", "bordee2023");
        assertTrue(AppHarness.runUntil(() -> "Identifiant ou mot de passe incorrect.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(loginCalledSince(calls));
        assertTrue(MoreSteps.isShown(main, "editor_subscription_fragment"));
        assertTrue(login.findViewById(R.id.login_button).isShown());
        assertFalse(SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().isConnectedToEditor());
        assertFalse(isAvailable(GUIDE));
    }

    private View openLoginFromHomeToolbar() {
        return MoreSteps.dialogFromToolbar(main, R.id.action_login, "editor_subscription_fragment");
    }

    private static boolean loginCalledSince(int calls) {
        List<String> records = kiosk.KioskServer.started().records();
        // Only records after the given index count, so earlier logins are ignored.
        return records.subList(calls, records.size()).stream().anyMatch(call -> call.startsWith("loginToEditor "));
    }

    /** The home screen's cover of this issue says it is available to read. */
    private boolean isAvailable(String issueName) {
        View cover = cover(issueName);
        // The issue name is the failure message if its cover is missing.
        assertNotNull(issueName, cover);
        return cover.getContentDescription().toString().endsWith("Disponible");
    }

    private View cover(String issueName) {
        // Returns the first IssueCoverView whose description starts with the title, or null while
        // there is none, which lets runUntil keep polling.
        return DownloadSteps.find(main.getWindow().getDecorView(), view -> view instanceof IssueCoverView && view.getContentDescription() != null
                && view.getContentDescription().toString().startsWith(issueName));
    }
}
