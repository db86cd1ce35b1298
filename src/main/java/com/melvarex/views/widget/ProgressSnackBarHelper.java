package com.melvarex.views.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.R;
import com.google.android.material.snackbar.Snackbar;

/**
 * Helper to show progress bar inside snackbar
 */
public class ProgressSnackBarHelper
        extends ContextWrapper {

    private Snackbar snackbar;

    /**
     * constructor
     *
     * @param base context
     */
    public ProgressSnackBarHelper(Context base) {
        super(base);
    }

    /**
     * method to show snackbar with progress bar inside
     *
     * @param message message to be shown beside progress bar
     */
    public void showProgressSnackWithMessage(String message) {

        // Only an Activity supplies a content view to attach to. For any other base context
        // nothing is shown, and the previous snackbar reference is kept.
        if (!(getBaseContext() instanceof Activity)) {
            return;
        }

        showProgressSnackOnViewWithMessage(((Activity) getBaseContext()).findViewById(android.R.id.content), message);
    }

    /**
     * method to show snackbar on View with progress bar inside
     *
     * @param view    view on which to show the snackBar
     * @param message message to be shown beside progress bar
     */
    public void showProgressSnackOnViewWithMessage(View view, String message) {

        // Each call replaces the stored snackbar without dismissing an earlier one, so later
        // dismiss and isShown calls reach only the newest.
        snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE);
        Snackbar.SnackbarLayout snackBarLayout = ((Snackbar.SnackbarLayout) snackbar.getView());
        // Removes the default message and action views so the inflated progress layout is the only
        // content.
        snackBarLayout.removeAllViews();
        // With a non-null root, inflate returns that root, so the lookup below searches the whole
        // snackbar layout.
        View progressSnackView = LayoutInflater.from(getBaseContext()).inflate(R.layout.progress_snack_bar_layout, snackBarLayout);

        TextView textView = progressSnackView.findViewById(R.id.snackBar_text_view);
        textView.setText(message);

        snackbar.show();
    }

    /**
     * method to know if the snackBar is being shown
     *
     * @return true or false
     */
    public boolean isSnackBarShown() {
        // Stays null until a snackbar is first made, so this reports false before any show call.
        if (snackbar == null) {
            return false;
        } else {
            return snackbar.isShown();
        }
    }

    /**
     * method to dismiss an active snackBar
     */
    public void dismissProgressSnackBar() {

        if (snackbar == null) return;
        snackbar.dismiss();
    }
}
