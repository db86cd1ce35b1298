/*
 * Wraps another fragment in a full-screen, titled dialog with its own window animation.
 * newInstance stores the animation style id, setChildFragment stores the child and its title, and
 * onCreateDialog commits the child into the layout's content area. setChildFragment therefore has
 * to run before the dialog is created. The title is carried through saved state, and the window
 * animation is switched off on pause and restored shortly after resume.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.plus.FullscreenFragmentLayout;
import com.melvarex.views.widget.BackPressedCallback;

public class FullscreenFragment extends AppCompatDialogFragment {
	/**
	 * Special style value meaning no window animation; onPause also passes it directly to
	 * setWindowAnimations.
	 */
	public static final int NO_ANIMATION = -1;
	
	private Fragment childFragment;
	private String fragmentTitle;
	private int styleId;
	/**
	 * Back presses reported by the layout dismiss the dialog even if the host has already saved
	 * its state.
	 */
	private final BackPressedCallback backPressedCallback = this::dismissAllowingStateLoss;

	
	public static FullscreenFragment newInstance(int styleId) {
		FullscreenFragment fragment = new FullscreenFragment();
		fragment.styleId = styleId;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On recreation the title comes from saved state, because the field set by
		// setChildFragment starts empty again.
		if (savedInstanceState != null){
			fragmentTitle = savedInstanceState.getString("fragmentTitle");
		}

		FullscreenFragmentLayout fragmentLayout = (FullscreenFragmentLayout) inflater.inflate(R.layout.full_screen_fragment_layout, container, false);
		fragmentLayout.setBackPressedCallback(backPressedCallback);
		fragmentLayout.setTitle(fragmentTitle);

		return fragmentLayout;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fragmentTitle", fragmentTitle);
	}

	@Override
	public void onPause() {
		super.onPause();

		// While paused the window carries no animation; onResume puts styleId back.
		requireDialog().getWindow().setWindowAnimations(NO_ANIMATION);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getView() == null)
			return;
		// restore the window animation after a short delay
		getView().postDelayed(() -> {
			// The dialog may be gone by the time the 500 ms delay ends, so it is checked again
			// before use.
			if (getDialog() != null && styleId != NO_ANIMATION){
				requireDialog().getWindow().setWindowAnimations(styleId);
			}
		}, 500);
	}

	public void setChildFragment(Fragment fragment, String title) {
		this.childFragment = fragment;
		this.fragmentTitle = title;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (childFragment != null){
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.content_layout, childFragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature has to be called before the window's content is set, which is why it
		// happens here while the dialog is being created.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		if (styleId != NO_ANIMATION){
			// The animation is set on the window attributes at creation; onResume applies the same
			// id again after each pause.
			dialog.getWindow().getAttributes().windowAnimations = styleId;
		}
		return dialog;
	}
}
