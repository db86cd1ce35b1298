/*
 * Signs a corporate account in through the server's web page and through the in-app form, checks
 * the kiosk server's records, the toasts and the issue path in AppParameters, then signs out
 * through the confirm dialog. Each test launches and waits for the home first; afterwards every
 * corporate account is signed out and the data saved, so the next test starts signed out. Record
 * counts taken before each step let callSince look only at the calls that step caused.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.AppHarness;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The corporate (media library) account: web or form sign-in, by profile, sign-out, the private library. */
@RunWith(RobolectricTestRunner.class)
public class CorporateAccountTest {

    private MainActivity main;

    @Before
    public void launch() throws Exception {
        main = AppHarness.launch();
        MoreSteps.waitForHome(main);
    }

    @After
    public void signOut() {
        // the app's data handler outlives this test's application
        CorporateData corporateData = SecureDataHandler.getSecureDataHandler().getCorporateData();
        // Saving happens only when the sign-out call reports true.
        if (corporateData.signOutAllCorporateAccounts()) {
            SecureDataHandler.getSecureDataHandler().saveData();
        }
    }

    @Test
    public void webSignInByProfileThenSignOut() throws Exception {
        View account = openFromHomeToolbar();
        WebView web = account.findViewById(R.id.web_view);
        // The web sign-in starts on the server's corporate page, joined to the base with no
        // separator.
        assertEquals(System.getProperty("kiosk.server") + "web/connexion-entreprise", web.getUrl());

        // the user signs in on the web page; its answer sends the web view to the page the app watches for
        String next = submitWebLogin(web.getUrl(), "mediatheque@example.org", "lecture-libre");
        // Counted before the redirect reaches the app, so every later check sees only the calls it
        // caused.
        int calls = records().size();
        // The form was posted outside the web view, so the redirect target is handed to its client
        // as a page start, and the app is expected to react to that.
        shadowOf(web).getWebViewClient().onPageStarted(web, next, null);
        assertTrue(AppHarness.runUntil(() -> MoreSteps.textStarting(account, "Vous avez accès à ") != null, 10000));
        // The app signs in by profile, sending the profile's id.
        assertTrue(callSince(calls, "loginToKioskByProfile ", "profile=mediatheque-port"));
        assertEquals("Bienvenue Médiathèque du port !", ShadowToast.getTextOfLatestToast());
        assertNotNull(MoreSteps.text(account, "Le magazine"));
        assertNotNull(MoreSteps.text(account, "Hors-séries"));
        // the catalogue is asked again for this account
        assertTrue(AppHarness.runUntil(() -> callSince(calls, "fetchApplicationData ", "kioskUserToken="), 10000));

        account.findViewById(R.id.logout_button).performClick();
        AppHarness.run(300);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(MoreSteps.text(confirm.getWindow().getDecorView(), "Voulez-vous vous déconnecter ?"));
        // Counted before the confirm, so the checks below see only calls made after the sign-out.
        int afterSignOut = records().size();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.run(500);
        assertFalse(SecureDataHandler.getSecureDataHandler().getCorporateData().getSignedInCorporateAccount().isAccountSignedIn());
        assertTrue(web.isShown());
        assertTrue(AppHarness.runUntil(() -> callSince(afterSignOut, "fetchApplicationData ", ""), 10000));
        // The catalogue is asked again, and no call since the sign-out may carry a kiosk user
        // token.
        assertFalse(callSince(afterSignOut, "fetchApplicationData ", "kioskUserToken="));
    }

    @Test
    public void formSignInOpensTheAccountsPrivateLibrary() {
        // as a server would set them: no web login page, one private library per account
        AppParameters.CORPORATE_WEB_LOGIN_URL = "";
        AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED = true;
        // Kept so the end of the test can check that sign-out brings the issue path back to it.
        String sharedLibrary = AppParameters.ISSUE_FILES_PATH;
        MoreSteps.tapEntry(MoreSteps.openMore(main), "Accès entreprise");
        View account = MoreSteps.dialog(main, "corporate_connection_fragment");
        assertNotNull(MoreSteps.text(account, "Accès entreprise"));

        MoreSteps.signIn(account, "mediatheque@example.org", "lecture-libre2");
        assertTrue(AppHarness.runUntil(() -> "Identifiant ou mot de passe incorrect.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(SecureDataHandler.getSecureDataHandler().getCorporateData().getSignedInCorporateAccount().isAccountSignedIn());

        // The login differs only by a capital first letter; the account shows it as typed, yet the
        // library folder below is named from the lower-case form.
        MoreSteps.signIn(account, "Mediatheque@example.org", "lecture-libre");
        assertTrue(AppHarness.runUntil(() -> MoreSteps.textStarting(account, "Vous avez accès à ") != null, 10000));
        assertNotNull(MoreSteps.text(account, "Mediatheque@example.org"));
        // The private library is the issue file path plus a folder named by Utils.md5 of the
        // lower-case login.
        String privateLibrary = GenericMagDataHolder.getSharedInstance().getIssueFilePath() + File.separator + Utils.md5("mediatheque@example.org");
        assertTrue(AppHarness.runUntil(() -> privateLibrary.equals(AppParameters.ISSUE_FILES_PATH), 10000));

        account.findViewById(R.id.logout_button).performClick();
        AppHarness.run(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Signing out puts the shared issue path back and shows the form's login button again.
        assertTrue(AppHarness.runUntil(() -> sharedLibrary.equals(AppParameters.ISSUE_FILES_PATH), 10000));
        assertTrue(account.findViewById(R.id.login_button).isShown());
    }

    private View openFromHomeToolbar() {
        return MoreSteps.dialogFromToolbar(main, R.id.action_corporate, "corporate_connection_fragment");
    }

    /** Posts the web page's form as its browser would; returns where the answer redirects. */
    private static String submitWebLogin(String page, String login, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read; the body
        // below is written unencoded, so login and password must hold no & or =.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("login=" + login + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static List<String> records() {
        return kiosk.KioskServer.started().records();
    }

    /**
     * Records before from are ignored; an empty part matches any record of that call, as the
     * sign-out check relies on.
     */
    private static boolean callSince(int from, String call, String part) {
        List<String> records = records();
        return records.subList(from, records.size()).stream().anyMatch(record -> record.startsWith(call) && record.contains(part));
    }
}
