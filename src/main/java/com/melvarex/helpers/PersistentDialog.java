package com.melvarex.helpers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.lemondedumulticoque.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * This class encapsulates the concept of a dialog that cannot be dismissed
 * by the user
 * */
public class PersistentDialog extends AppCompatDialogFragment
{
	/**
	 * Argument keys for the values that can live in the Bundle; the Runnable cannot, so it is held
	 * apart.
	 */
	private static final String ARG_TITLE = "ARG_TITLE";
	private static final String ARG_MESSAGE = "ARG_MESSAGE";
	private static final String ARG_POSITIVE_BUTTON_RES_ID = "ARG_POSITIVE_BUTTON_RES_ID";

	/**
	 * Set only by newInstance and cleared in onCreateDialog once handed to the holder; a recreated
	 * instance always has null here.
	 */
	private Runnable positiveAction;

	private DialogDataHolder dialogDataHolder;

	/**
	 * Creates a Persistent dialog instance
	 * @param title title to be displayed on the dialog
	 * @param message message to be displayed on the dialog
	 * @param positiveButtonTitleResId string resource id for the title of the unique button
	 *                                 available in the dialog
	 * @param positiveAction action to be executed when user clicks on the unique button available
	 * @return a PersistentDialog ready to be displayed
	 * */
	public static PersistentDialog newInstance(String title, String message, int positiveButtonTitleResId, Runnable positiveAction)
	{
		Bundle args = new Bundle();

		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putInt(ARG_POSITIVE_BUTTON_RES_ID, positiveButtonTitleResId);

		PersistentDialog persistentDialog = new PersistentDialog();

		persistentDialog.setArguments(args);
		persistentDialog.positiveAction = positiveAction;

		return persistentDialog;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		startDialogDataHolder();
	}


	/**
	 * Tries to find a stored instance for the <code>PersistentDialog.DialogDataHolder</code>
	 * If none is found, creates one to attach the dialog data to
	 * */
	private void startDialogDataHolder()
	{
		// The holder is a retained child fragment, so after a configuration change the same holder
		// and its Runnable are found again by tag.
		dialogDataHolder = (DialogDataHolder) getChildFragmentManager().findFragmentByTag(DialogDataHolder.DIALOG_DATA_HOLDER_TAG);

		if (dialogDataHolder == null)
		{
			dialogDataHolder = new DialogDataHolder();

			getChildFragmentManager().beginTransaction()
					.add(dialogDataHolder, DialogDataHolder.DIALOG_DATA_HOLDER_TAG)
					.commitAllowingStateLoss();
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Null means first creation. On recreation this instance's positiveAction is null, so
		// copying it would wipe the action kept by the holder.
		if (savedInstanceState == null)
		{
			// Original action is stored now that the dialog is first shown
			dialogDataHolder.positiveAction = positiveAction;
			// Reset as soon as we store the dialog action data, no longer needed here
			positiveAction = null;
		}

		Bundle args = requireArguments();

		AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext(), R.style.InfoDialogTheme)
				.setTitle(args.getString(ARG_TITLE))
				.setMessage(args.getString(ARG_MESSAGE))
				.setIcon(R.mipmap.ic_launcher)
				.setCancelable(false)
				.setPositiveButton(getString(args.getInt(ARG_POSITIVE_BUTTON_RES_ID)), (dialogInterface, which) ->
				{
					// Execute the stored action after the stored instance is retrieved
					if(dialogDataHolder.positiveAction != null)
						dialogDataHolder.positiveAction.run();

					dialogInterface.dismiss();
				})
				.create();

		// Lock dialog modifications
		dialog.setCanceledOnTouchOutside(false);
		// Returning true consumes only the back key; with setCancelable(false) the button is the
		// only way to close the dialog.
		dialog.setOnKeyListener((dialogInterface, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

		return dialog;
	}

	@Override
	public void show(@NonNull FragmentManager manager, String tag)
	{
		// commitAllowingStateLoss lets the dialog be added after the host saved its state, at the
		// risk of not being restored; any IllegalStateException is reported instead of thrown.
		try
		{
			FragmentTransaction ft = manager.beginTransaction();

			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		}
		catch (IllegalStateException e)
		{
			AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
		}
	}

	public static class DialogDataHolder extends Fragment
	{
		public static final String DIALOG_DATA_HOLDER_TAG = "dialog_data_holder_fragment";

		private Runnable positiveAction;

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Retained across configuration changes, so the Runnable survives while the dialog
			// itself is recreated.
			setRetainInstance(true);
		}
	}
}
