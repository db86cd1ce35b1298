/*
 * Checks the search tab's web view, which opens the subscriber search site with a subscriptionType
 * query parameter: NONE before any sign-in and PREMIUM after signing in to an editor subscription.
 * Because Robolectric's web view loads nothing, page fetches the same address over HTTP to check
 * that the site accepts it and echoes the subscription. The first test also checks that back steps
 * through the page's history instead of leaving the app. logOut runs after each test to clear a
 * sign-in that would otherwise carry over.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.melvarex.AppHarness;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;

import com.melvarex.helpers.SecureDataHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The search tab of the bottom navigation: the subscriber search site, opened with a signed token. */
@RunWith(RobolectricTestRunner.class)
public class MCSearchTest {

    @After
    public void logOut() {
        // the app's data handler outlives this test's application
        if (SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().isConnectedToEditor()) {
            // Clearing the flag and then saving it makes the next test start signed out.
            SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().setConnectedToEditor(false);
            SecureDataHandler.getSecureDataHandler().saveData();
        }
    }

    /** The tab's page carries a token the site accepts; back steps back in the page's history. */
    @Test
    public void searchTab() throws Exception {
        MainActivity main = AppHarness.launch();
        WebView webView = openSearchTab(main);
        String url = shadowOf(webView).getLastLoadedUrl();
        // Without any sign-in, the subscription sent to the site is NONE.
        assertEquals("NONE", Uri.parse(url).getQueryParameter("subscriptionType"));
        assertTrue(page(url).contains("Abonnement : NONE"));

        // the user searches in the page: the web view's history now holds two pages
        shadowOf(webView).pushEntryToHistory(url);
        webView.loadUrl(url + "&q=trimarans");
        shadowOf(webView).pushEntryToHistory(url + "&q=trimarans");
        // With a page behind it, back calls the web view's goBack once and shows no exit toast.
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());
    }

    /** A connected editor subscriber is searched for with the account's profile. */
    @Test
    public void editorSubscriberProfile() throws Exception {
        MainActivity main = AppHarness.launch();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The login action becomes visible only once the home screen has loaded, so it is waited
        // for.
        assertTrue(AppHarness.runUntil(() -> toolbar.getMenu().findItem(R.id.action_login).isVisible(), 30000));
        // performIdentifierAction runs the login action as a tap on it would.
        toolbar.getMenu().performIdentifierAction(R.id.action_login, 0);
        AppHarness.run(500);
        DialogFragment login = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("editor_subscription_fragment");
        View form = login.getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.input_login)).setText("abonne@example.org");
        ((EditText) form.findViewById(R.id.input_password)).setText("bordee2024");
        form.findViewById(R.id.login_button).performClick();
        // The sign-in dialog is removed only after a successful login, which marks the account as
        // connected.
        assertTrue(AppHarness.runUntil(() -> !login.isAdded(), 30000));

        String url = shadowOf(openSearchTab(main)).getLastLoadedUrl();
        // A signed-in editor subscriber is sent as PREMIUM.
        assertEquals("PREMIUM", Uri.parse(url).getQueryParameter("subscriptionType"));
        assertTrue(page(url).contains("Abonnement : PREMIUM"));
    }

    private static WebView openSearchTab(MainActivity main) {
        Toolbar home = main.findViewById(R.id.toolbar);
        // The home toolbar's search action is used only as a sign that the home screen has loaded;
        // the tab is then opened through the bottom navigation's action_mci_search item.
        assertTrue(AppHarness.runUntil(() -> home.getMenu().findItem(R.id.action_search).isVisible(), 30000));
        main.findViewById(R.id.action_mci_search).performClick();
        AppHarness.run(500);
        View tab = main.findViewById(R.id.main_fragment_container);
        // The tab is recognised by its toolbar title.
        assertEquals(main.getString(R.string.mci_search), ((Toolbar) tab.findViewById(R.id.toolbar)).getTitle().toString());
        return tab.findViewById(R.id.web_view);
    }

    /** What the site answers the web view (Robolectric's web view does not load pages itself). */
    private static String page(String url) throws IOException {
        // A plain HTTP GET on the same address, which must answer 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // Reads the whole body as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
