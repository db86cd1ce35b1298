/*
 * Walks the More tab of the running app with Robolectric: each test launches the main activity
 * after fixing the device id, opens the More list and taps its entries by their visible text. The
 * About and web page dialogs, the support mail chooser intent and the settings rows are then
 * checked through their views. The settings checks also read the static AppParameters flags.
 * MoreSteps, DownloadSteps and AppHarness locate views by text, tag or type, and give the app a
 * set time, or poll a condition up to a limit, between taps and checks.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The More tab: the server's menu, About, in-app web pages, the support mail and the settings. */
@RunWith(RobolectricTestRunner.class)
public class PlusSectionTest {

    /**
     * The same id is later expected in the support mail's body and on the clipboard, which ties
     * those checks to this setup.
     */
    private static final String DEVICE_ID = "5d1e2c3b4a596877";

    private MainActivity main;

    @Before
    public void launch() throws Exception {
        // A device always has an id; Robolectric's has none unless the host sets one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // Written before the activity starts, so the app finds the id already in place whenever it
        // first reads it.
        main = AppHarness.launch();
        // The More list is only opened once the home screen is ready.
        MoreSteps.waitForHome(main);
    }

    @Test
    public void moreMenuOpensTheServersEntries() {
        RecyclerView menu = MoreSteps.openMore(main);
        // a titled category gets a header row
        assertNotNull(MoreSteps.text(menu, "ABONNEMENTS"));

        MoreSteps.tapEntry(menu, "À propos");
        View about = MoreSteps.dialog(main, "about_fragment");
        assertNotNull(MoreSteps.text(about, "À propos"));
        assertNotNull(MoreSteps.text(about, "Le magazine des multicoques : courses au large, essais, croisières et technique."));
        // The icon's drawable arrives after the dialog is shown, so it is polled for rather than
        // read once.
        assertTrue(AppHarness.runUntil(() -> ((ImageView) about.findViewById(R.id.app_icon_image_view)).getDrawable() != null, 10000));
        Toolbar toolbar = about.findViewById(R.id.toolbar);
        // The toolbar's ImageButton, its navigation icon, closes the dialog; the 500 pause lets
        // the dismissal finish before the fragment is looked up again.
        DownloadSteps.find(toolbar, ImageButton.class::isInstance).performClick();
        AppHarness.run(500);
        assertFalse(MoreSteps.isShown(main, "about_fragment"));

        MoreSteps.tapEntry(menu, "Conditions d'utilisation");
        View web = MoreSteps.dialog(main, "web_fragment");
        assertNotNull(MoreSteps.text(web, "Conditions d'utilisation"));
        // The expected page is built from the kiosk.server system property, so the test depends on
        // that property being set for the run.
        assertEquals(System.getProperty("kiosk.server") + "web/conditions.html", ((WebView) web.findViewById(R.id.web_view)).getUrl());
        DownloadSteps.find(web.findViewById(R.id.toolbar), ImageButton.class::isInstance).performClick();
        AppHarness.run(500);
        assertFalse(MoreSteps.isShown(main, "web_fragment"));

        MoreSteps.tapEntry(menu, "Contacter le support");
        // This entry starts an activity instead of showing a fragment; the mail intent is wrapped
        // inside a chooser intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(DEVICE_ID));
    }

    @Test
    public void settingsSetTheDownloadAndPushRulesAndCopyTheDeviceId() {
        RecyclerView menu = MoreSteps.openMore(main);
        MoreSteps.tapEntry(menu, "Réglages");
        View settings = MoreSteps.dialog(main, "settings_fragment");
        // one storage only: no SD card to move the issues to
        assertFalse(row(settings, "Stockage sur carte SD").isEnabled());
        assertFalse(row(settings, "Transfert du contenu").isEnabled());

        // The row is looked up again after the click, so the check reads the row as shown after
        // the change.
        row(settings, "Wi-Fi uniquement").performClick();
        AppHarness.run(300);
        assertTrue(((Checkable) DownloadSteps.find(row(settings, "Wi-Fi uniquement"), Checkable.class::isInstance)).isChecked());
        // The switch and the static flag must both change: one click updates the view and the
        // app's download rule.
        assertTrue(AppParameters.DOWNLOAD_ON_WIFI_ONLY);

        // Tapping the id row copies the device id and confirms it with a toast.
        row(settings, "Identifiant").performClick();
        AppHarness.run(300);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DEVICE_ID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copié dans le presse-papiers", ShadowToast.getTextOfLatestToast());

        // push off: the home page then ends with the advice to turn it back on
        row(settings, "Activer les notifications").performClick();
        AppHarness.run(300);
        assertTrue(AppParameters.PUSH_DISABLED);
        // The settings dialog is closed and home is reopened; "Voir les offres" appearing marks
        // the home page as loaded before the advice is searched for.
        DownloadSteps.find(settings.findViewById(R.id.toolbar), ImageButton.class::isInstance).performClick();
        main.findViewById(R.id.action_home).performClick();
        assertTrue(AppHarness.runUntil(() -> MoreSteps.text(main.getWindow().getDecorView(), "Voir les offres") != null, 10000));
        // The advice is found by the tag holding its text, not by a text view, so the whole advice
        // view is returned.
        View advice = DownloadSteps.find(main.getWindow().getDecorView(), view -> "Recevez une alerte à la sortie de chaque numéro.".equals(view.getTag()));
        assertNotNull(advice);
        // The advice's button opens the settings again, which the dialog lookup after the pause
        // confirms.
        advice.findViewById(R.id.action_button).performClick();
        AppHarness.run(1000);
        settings = MoreSteps.dialog(main, "settings_fragment");
        // Turning push back on clears the flag and must remove the advice from the whole window.
        row(settings, "Activer les notifications").performClick();
        AppHarness.run(500);
        assertFalse(AppParameters.PUSH_DISABLED);
        assertNull(DownloadSteps.find(main.getWindow().getDecorView(), view -> "Recevez une alerte à la sortie de chaque numéro.".equals(view.getTag())));
    }

    /** The settings row holding this title. */
    private static View row(View settings, String title) {
        // The title must sit inside a RecyclerView. The climb stops at the view whose parent is
        // the list, so clicks and enabled checks act on the whole row and not only on its text.
        View view = MoreSteps.text(settings, title);
        // The title is the failure message, so a missing row is named in the report.
        assertNotNull(title, view);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
