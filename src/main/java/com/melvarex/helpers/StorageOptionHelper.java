/*
 * Handles the user interface around moving the app's files. A confirmation dialog's positive
 * button asks WorkerFragment to transfer the files and shows a progress snackbar on the given
 * view. When the caller later reports completion, the progress snackbar is dismissed if it is
 * shown and a long completion snackbar with an OK action takes its place. Nothing here watches the
 * transfer itself, so handleContentTransferCompletion runs only when the caller learns the
 * transfer has ended.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.widget.ProgressSnackBarHelper;
import com.google.android.material.snackbar.Snackbar;

public class StorageOptionHelper extends ContextWrapper {

    private final ProgressSnackBarHelper progressSnackBarHelper;

    public StorageOptionHelper(Context base) {
        super(base);
        progressSnackBarHelper = new ProgressSnackBarHelper(base);
    }

    public void showContentTransferDialog(int dialogMessageResId, View view) {
        MaterialDialog transferDialog = new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.transfer_dialog_title))
                .withMessage(getString(dialogMessageResId))
                .setPositiveButton(R.string.move, () -> {
                    // The transfer is started before the progress message is shown; the negative
                    // button only closes the dialog.
                    WorkerFragment.getWorkerFragment().transferAppFiles();
                    showTransferInProgressMessage(view);
                }).setNegativeButton(R.string.cancel)
                .build();

        transferDialog.showDialog();
    }

    public void showTransferInProgressMessage(View view) {
        progressSnackBarHelper.showProgressSnackOnViewWithMessage(view, getString(R.string.transfer_in_progress));
    }

    public void handleContentTransferCompletion(View view) {
        // The dismiss is guarded, so calling this without a prior progress message still shows the
        // completion snackbar.
        if (progressSnackBarHelper.isSnackBarShown()) {
            progressSnackBarHelper.dismissProgressSnackBar();
        }
        showTransferCompleteMessage(view);
    }

    private void showTransferCompleteMessage(View view) {

        final Snackbar snackbar = Snackbar.make(view, getString(R.string.transer_complete), Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
        // The OK action only dismisses the snackbar.
        snackbar.setAction(R.string.ok, (v) -> snackbar.dismiss());
        snackbar.show();
    }


}
