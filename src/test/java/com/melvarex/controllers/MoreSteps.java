package com.melvarex.controllers;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.plus.PlusSectionView;

/**
 * What a user does to reach the account and settings screens: the More tab, then a tap on one of the
 * server's menu entries, which opens a full-screen dialog.
 */
final class MoreSteps {

    private MoreSteps() {
    }

    /** Waits for the home screen to show the server's data. */
    static void waitForHome(MainActivity main) {
        if (!AppHarness.runUntil(() -> text(main.getWindow().getDecorView(), "Voir les offres") != null, 30000)) {
            throw new AssertionError("the home screen did not load");
        }
    }

    /** Taps the More tab and returns its menu list. */
    static RecyclerView openMore(MainActivity main) {
        main.findViewById(R.id.action_more).performClick();
        AppHarness.run(500);
        PlusSectionView more = (PlusSectionView) DownloadSteps.find(main.getWindow().getDecorView(), PlusSectionView.class::isInstance);
        return more.findViewById(R.id.recycler_view);
    }

    /** Taps the menu entry with this title, scrolling to it first. */
    static void tapEntry(RecyclerView menu, String title) {
        for (int position = 0; position < menu.getAdapter().getItemCount(); position++) {
            menu.scrollToPosition(position);
            AppHarness.run(100);
            View row = menu.getLayoutManager().findViewByPosition(position);
            if (row != null && text(row, title) != null) {
                DownloadSteps.tapItem(row);
                AppHarness.run(1000);
                return;
            }
        }
        throw new AssertionError("no entry " + title + " in the More menu");
    }

    /** Taps the home toolbar's action and returns the window of the dialog it shows under this tag. */
    static View dialogFromToolbar(MainActivity main, int action, String tag) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(action, 0);
        AppHarness.run(1000);
        return dialog(main, tag);
    }

    /** Fills a sign-in form's login and password and taps its login button. */
    static void signIn(View form, String login, String password) {
        ((EditText) form.findViewById(R.id.input_login)).setText(login);
        ((EditText) form.findViewById(R.id.input_password)).setText(password);
        form.findViewById(R.id.login_button).performClick();
        AppHarness.run(500);
    }

    /** The window of the dialog fragment the app showed under this tag. */
    static View dialog(MainActivity main, String tag) {
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()) {
            throw new AssertionError("no " + tag + " shown");
        }
        return fragment.getDialog().getWindow().getDecorView();
    }

    static boolean isShown(MainActivity main, String tag) {
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    /** The shown text view whose text starts so, or null. */
    static TextView textStarting(View scope, String start) {
        return (TextView) DownloadSteps.find(scope, view -> view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(start));
    }

    /** The shown text view holding exactly this text, or null. */
    static TextView text(View scope, String text) {
        return (TextView) DownloadSteps.find(scope, view -> view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()));
    }
}
