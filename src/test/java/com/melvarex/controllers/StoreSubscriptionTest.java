package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.subscription.StoreSubscriptionView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The store subscriptions, with the real billing library and no Play Store on the device: the offers are
 * listed without a price, and neither subscribing nor restoring makes anything owned.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSubscriptionTest {

    private MainActivity main;
    private RecyclerView menu;

    @Before
    public void launch() throws Exception {
        main = AppHarness.launch();
        MoreSteps.waitForHome(main);
        menu = MoreSteps.openMore(main);
    }

    @Test
    public void offersAreListedAndSubscribingStaysUnpaid() {
        int calls = records().size();
        MoreSteps.tapEntry(menu, "Offres d'abonnement");
        View store = MoreSteps.dialog(main, "store_subscription_available_fragment");
        RecyclerView cards = (RecyclerView) DownloadSteps.find(store, StoreSubscriptionView.class::isInstance);
        // the magazine's two offers share a card, the cheaper one first; the full offer has its own card
        View magazine = card(cards, 0);
        assertNotNull(MoreSteps.text(magazine, "Le magazine"));
        assertNotNull(MoreSteps.text(magazine, "Abonnement 1 mois"));
        assertNotNull(MoreSteps.text(magazine, "Abonnement 1 an"));
        assertNotNull(MoreSteps.text(card(cards, 1), "Abonnement 1 an"));
        assertNotNull(MoreSteps.text(card(cards, cards.getAdapter().getItemCount() - 1),
                "Abonnement renouvelé automatiquement, résiliable à tout moment depuis votre compte."));
        // no store answers with a price
        assertEquals("", ((TextView) magazine.findViewById(R.id.price_text_view)).getText().toString());

        magazine.findViewById(R.id.action_button).performClick();
        AppHarness.run(2000);
        assertFalse(records().subList(calls, records().size()).stream().anyMatch(call -> call.startsWith("purchaseGoogleProduct ")));
        assertTrue(SecureDataHandler.getSecureDataHandler().getAllPurchasedSubscriptions().isEmpty());

        // nothing owned: the store opens on the offers again, not on owned subscriptions
        DownloadSteps.find(store.findViewById(R.id.toolbar), android.widget.ImageButton.class::isInstance).performClick();
        AppHarness.run(500);
        MoreSteps.tapEntry(menu, "Offres d'abonnement");
        assertTrue(MoreSteps.isShown(main, "store_subscription_available_fragment"));
        assertFalse(MoreSteps.isShown(main, "store_subscription_owned_fragment"));
    }

    @Test
    public void restoreAsksFirstThenWaitsForTheStore() {
        int calls = records().size();
        MoreSteps.tapEntry(menu, "Restaurer mes achats");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(MoreSteps.text(confirm.getWindow().getDecorView(), "Restaurer les achats faits avec ce compte ?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.run(1000);
        assertNotNull(MoreSteps.text(main.getWindow().getDecorView(), "Restauration en cours…"));
        assertTrue(WorkerFragment.getWorkerFragment().isBillingRestoring());

        // a second tap while the store has not answered asks nothing
        MoreSteps.tapEntry(menu, "Restaurer mes achats");
        Dialog latest = ShadowDialog.getLatestDialog();
        assertSame(confirm, latest);
        // without a Play Store there is no purchase history to send for checking
        assertFalse(records().subList(calls, records().size()).stream().anyMatch(call -> call.startsWith("restorePurchases ")));
        assertTrue(SecureDataHandler.getSecureDataHandler().getAllPurchasedSubscriptions().isEmpty());
    }

    private static View card(RecyclerView cards, int position) {
        cards.scrollToPosition(position);
        AppHarness.run(200);
        View card = cards.getLayoutManager().findViewByPosition(position);
        assertNotNull("no card " + position, card);
        return card;
    }

    private static List<String> records() {
        return kiosk.KioskServer.started().records();
    }
}
