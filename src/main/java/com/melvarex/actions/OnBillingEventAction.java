/*
 * Turns billing events into UI feedback on a given parent view: a progress snackbar while work
 * runs, message snackbars for outcomes, and a dialog offering to restore purchases. One
 * ProgressSnackBarHelper is kept per instance, so each outcome path dismisses the same progress
 * snackbar that an earlier event showed. The parent view passed to each public call is stored in a
 * field, and later messages are posted to it.
 */
package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melvarex.events.BillingEvent;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.widget.ProgressSnackBarHelper;
import com.google.android.material.snackbar.Snackbar;

public class OnBillingEventAction extends ContextWrapper {

    private final ProgressSnackBarHelper progressSnackBarHelper;
    /**
     * Read by showMessageWithText; it must have been set by handleBillingEvent or
     * showRestoreDialog before any message is shown.
     */
    private View parentView;

    public OnBillingEventAction(Context newBase) {
        super(newBase);
        progressSnackBarHelper = new ProgressSnackBarHelper(newBase);
    }

    public void showRestoreDialog(int dialogMessageResId, View parentView) {
        this.parentView = parentView;
        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.restore_dialog_title))
                .withMessage(getString(dialogMessageResId))
                .setPositiveButton(R.string.restore, () -> {
                    // Restoration is started first, then the progress snackbar is shown; a later
                    // restore event dismisses it in handleBillingRestoreEvent.
                    WorkerFragment.getWorkerFragment().restorePurchasesHistory();
                    showRestorationInProgressMessage(parentView);
                })
                .setNegativeButton(R.string.cancel)
                .build()
                .showDialog();
    }

    public void showRestorationInProgressMessage(View parentView) {
        progressSnackBarHelper.showProgressSnackOnViewWithMessage(parentView, getString(R.string.restore_in_progress));
    }

    public void handleBillingEvent(BillingEvent billingEvent, View parentView) {

        this.parentView = parentView;

        // Purchase failure
        if (billingEvent.getEventType() == BillingEvent.Type.PURCHASE_FAILED) {
            // Only error codes 7, 11 and 1 get a response; any other failure code shows nothing
            // and leaves an existing progress snackbar visible. The code-7 path also leaves that
            // snackbar in place and opens the restore dialog instead.
            if (billingEvent.getErrorCode() == 7) {
                showRestoreDialog(R.string.already_owned_message, parentView);
            } else if (billingEvent.getErrorCode() == 11) {
                dismissProgressMessageIfAny();
                showMessageWithText(R.string.error_no_network);
            } else if (billingEvent.getErrorCode() == 1) {
                dismissProgressMessageIfAny();
                showMessageWithText(R.string.error_contact_support);

            }
        } else if (billingEvent.getEventType() == BillingEvent.Type.VERIFICATION_STARTED) {
            progressSnackBarHelper.showProgressSnackOnViewWithMessage(parentView, getString(R.string.terminating_transaction));
        } else {
            // Every event type other than the two above ends here, but only RESTORE_SUCCESS and
            // RESTORE_FAILED produce a message.
            handleBillingRestoreEvent(billingEvent);
        }

    }

    private void handleBillingRestoreEvent(BillingEvent billingEvent) {
        if (getBaseContext() == null) return;

        // The progress snackbar is dismissed for any event that reaches this point, including
        // types that then show nothing.
        if (progressSnackBarHelper.isSnackBarShown()) progressSnackBarHelper.dismissProgressSnackBar();
        if (billingEvent.getEventType() == BillingEvent.Type.RESTORE_SUCCESS) {
            // A successful restore that found zero in-app and zero subscription purchases gets its
            // own message instead of the plain success text.
            if (billingEvent.getRestoredInAppCount() == 0 && billingEvent.getRestoredSubsCount() == 0) {
                showMessageWithText(R.string.restore_success_no_purchase);
            } else {
                showMessageWithText(R.string.restore_success);
            }
        } else if (billingEvent.getEventType() == BillingEvent.Type.RESTORE_FAILED) {
            if (billingEvent.getErrorCode() == 11)
                showMessageWithText(R.string.error_no_network);
            else showMessageWithText(R.string.error_contact_support);

        }
    }

    private void showMessageWithText(int messageStringId) {
        // View.post runs the snackbar code on the view's UI thread, so events delivered from
        // another thread can still show messages.
        parentView.post(() -> {
            Snackbar messageSnack = Snackbar.make(parentView, getString(messageStringId), Snackbar.LENGTH_LONG);
            messageSnack.setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
            // The OK action only dismisses the snackbar; otherwise it disappears after
            // LENGTH_LONG.
            messageSnack.setAction(R.string.ok, view -> messageSnack.dismiss());
            messageSnack.show();
        });
    }

    public void dismissProgressMessageIfAny() {
        if (progressSnackBarHelper.isSnackBarShown()) progressSnackBarHelper.dismissProgressSnackBar();
    }
}
