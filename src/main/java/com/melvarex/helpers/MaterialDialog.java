/*
 * Wraps Material Components alert dialogs behind a small builder. MaterialDialogBuilder collects a
 * title, a message, button label resource ids and optional actions, and build copies them into a
 * MaterialDialog whose fields are final. showDialog creates and shows a new themed dialog with the
 * launcher icon each time it is called. Button presses run their action and dismiss, while
 * cancelling is reported to a weakly held MaterialDialogCallback.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.lemondedumulticoque.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;

public class MaterialDialog extends ContextWrapper {

    // notified when the dialog is cancelled
    public interface MaterialDialogCallback {
        /**
         * Called when the dialog is cancelled, such as with the back key; dismissal through a
         * button does not trigger it.
         */
        void onDialogCancelledCallback();
    }

    private final String title;
    private final String message;

    private final int positiveButtonTitleResId;
    private final Runnable positiveAction;

    private final int negativeButtonTitleResId;
    private final Runnable negativeAction;

    /**
     * Weak, so the caller must keep the callback alive; with none set the reference holds null and
     * cancelling reports nothing.
     */
    private WeakReference<MaterialDialogCallback> materialDialogCallbackWeakReference;

    private final DialogInterface.OnCancelListener onCancelListener = dialogInterface -> {
        if (materialDialogCallbackWeakReference.get() != null) {
            materialDialogCallbackWeakReference.get().onDialogCancelledCallback();
        }
    };

    private MaterialDialog(MaterialDialogBuilder materialDialogBuilder) {
        super(materialDialogBuilder.context);

        this.title = materialDialogBuilder.title;
        this.message = materialDialogBuilder.message;

        this.positiveButtonTitleResId = materialDialogBuilder.positiveButtonTitleResId;
        this.positiveAction = materialDialogBuilder.positiveAction;

        this.negativeButtonTitleResId = materialDialogBuilder.negativeButtonTitleResId;
        this.negativeAction = materialDialogBuilder.negativeAction;

        this.materialDialogCallbackWeakReference = new WeakReference<>(null);
    }

    public void setMaterialDialogCallback(MaterialDialogCallback materialDialogCallback) {
        this.materialDialogCallbackWeakReference = new WeakReference<>(materialDialogCallback);
    }

    public void showDialog() {
        // getBaseContext is the context passed to the builder.
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(getBaseContext(), R.style.InfoDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(getString(positiveButtonTitleResId), (dialog, which) -> {
                    // The action is optional; without one the positive button only dismisses.
                    if (positiveAction != null) {
                        positiveAction.run();
                    }
                    dialog.dismiss();
                });

        // A resource id of 0, the default when setNegativeButton was never called, means no
        // negative button is added.
        if (negativeButtonTitleResId != 0) {
            materialAlertDialogBuilder.setNegativeButton(getString(negativeButtonTitleResId), (dialog, which) -> {
                if (negativeAction != null) {
                    negativeAction.run();
                }
                dialog.dismiss();
            });
        }

        AlertDialog alertDialog = materialAlertDialogBuilder.create();

        // Attached to the created dialog so cancels, not button presses, reach the callback.
        alertDialog.setOnCancelListener(onCancelListener);

        alertDialog.show();
    }

    public static class MaterialDialogBuilder {

        private final Context context;

        private String title;
        private String message;

        private int positiveButtonTitleResId;
        private Runnable positiveAction;

        private int negativeButtonTitleResId;
        private Runnable negativeAction;

        public MaterialDialogBuilder(Context context) {
            this.context = context;
        }

        public MaterialDialogBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        public MaterialDialogBuilder withMessage(String message) {
            this.message = message;
            return this;
        }

        public MaterialDialogBuilder setPositiveButton(int titleResId, Runnable positiveAction) {
            this.positiveButtonTitleResId = titleResId;
            this.positiveAction = positiveAction;
            return this;
        }

        /**
         * Sets only the label and leaves any action set earlier in place.
         */
        public MaterialDialogBuilder setPositiveButton(int titleResId) {
            this.positiveButtonTitleResId = titleResId;
            return this;
        }

        public MaterialDialogBuilder setNegativeButton(int titleResId, Runnable negativeAction) {
            this.negativeButtonTitleResId = titleResId;
            this.negativeAction = negativeAction;
            return this;
        }

        /**
         * Same as the positive variant: any earlier negative action stays.
         */
        public MaterialDialogBuilder setNegativeButton(int titleResId) {
            this.negativeButtonTitleResId = titleResId;
            return this;
        }

        /**
         * Each call creates a new dialog object from the builder's current values.
         */
        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
