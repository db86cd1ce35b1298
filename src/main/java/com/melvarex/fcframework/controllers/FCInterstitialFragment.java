/*
 * Shows a full-screen interstitial dialog built from locally cached images. Its parameters and its
 * auto-close countdown live in a retained child fragment (InterstitialDataHolder), so a rotation
 * neither loses them nor restarts the timer. newInstance stores the params, onCreate finds or adds
 * the holder, and onViewCreated hands the params to the holder on first creation. It then fills
 * the view, locks the orientation and starts the countdown once. A background tap opens the
 * redirection URL, notifies the listener and dismisses; the countdown ending dismisses through the
 * same close callback, and onDismiss restores full-sensor orientation.
 */
package com.melvarex.fcframework.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.fcframework.R;
import com.melvarex.fcframework.helpers.Utils;
import com.melvarex.fcframework.model.AdOrientation;
import com.melvarex.fcframework.model.FCInterstitialListener;
import com.melvarex.fcframework.model.FCInterstitialParams;
import com.melvarex.fcframework.views.InterstitialView;

public class FCInterstitialFragment extends AppCompatDialogFragment {

	/**
	 * Set only by newInstance, then moved into the holder and cleared in the first onViewCreated.
	 * A fragment the framework recreates through the empty constructor starts with null here.
	 */
	@Nullable private FCInterstitialParams fcInterstitialParams;
	private InterstitialView interstitialView;
	private InterstitialDataHolder holder;

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment after a
	 * configuration change.
	 */
	public FCInterstitialFragment() {
	}

	/**
	 * The params go into a field, not the arguments bundle, so only the retained holder carries
	 * them across recreation.
	 */
	public static FCInterstitialFragment newInstance(@NonNull FCInterstitialParams fcInterstitialParams) {
		FCInterstitialFragment interstitialFragment = new FCInterstitialFragment();

		interstitialFragment.fcInterstitialParams = fcInterstitialParams;
		return interstitialFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
		startDialogDataHolder();
	}

	/**
	 * Looking the holder up by tag first makes a recreated dialog reuse the retained instance,
	 * with its params and running timer, instead of adding a fresh empty one.
	 * commitAllowingStateLoss does not throw if the state was already saved.
	 */
	private void startDialogDataHolder() {
		holder = (InterstitialDataHolder) getChildFragmentManager().findFragmentByTag(InterstitialDataHolder.INTERSTITIAL_DATA_HOLDER_TAG);

		if (holder == null) {
			holder = new InterstitialDataHolder();
			getChildFragmentManager().beginTransaction().add(holder, InterstitialDataHolder.INTERSTITIAL_DATA_HOLDER_TAG).commitAllowingStateLoss();
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The cast requires the inflated view to be an InterstitialView; the view forwards close
		// and background taps to interstitialViewCallback.
		interstitialView = (InterstitialView) inflater.inflate(R.layout.interstitial_layout, container);
		interstitialView.setInterstitialViewCallback(interstitialViewCallback);
		return interstitialView;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only on fresh creation. After recreation savedInstanceState is non-null and the retained
		// holder already has the params, while this instance's field is null.
		if (savedInstanceState == null) {
			holder.fcInterstitialParams = fcInterstitialParams;
			fcInterstitialParams = null;
		}

		// A holder restored after process death has no params, so the ad cannot be shown.
		if (holder.fcInterstitialParams == null) {
			dismissAllowingStateLoss();
			return;
		}

		InterstitialView.InterstitialViewAdapter interstitialViewAdapter = new InterstitialView.InterstitialViewAdapter();
		// Each orientation falls back to the other image when its own path is empty. For example,
		// portrait "" and landscape "/a/l.jpg" make both paths "/a/l.jpg".
		interstitialViewAdapter.portraitFilePath = Utils.isEmptyString(holder.getPortraitImagePath()) ? holder.getLandscapeImagePath() : holder.getPortraitImagePath();
		interstitialViewAdapter.landscapeFilePath = Utils.isEmptyString(holder.getLandscapeImagePath()) ? holder.getPortraitImagePath() : holder.getLandscapeImagePath();

		interstitialView.fillViewWithData(interstitialViewAdapter);
		configureOrientation();

		// The flag stops a recreated view from starting a second timer while the retained one is
		// still running. A duration of 0 or less means there is no auto-close.
		if (holder.getDurationInSeconds() > 0 && !holder.countDownStarted) {
			holder.startCountDown();
		}
	}

	/**
	 * Orientation values other than the two locked cases leave the activity's requested
	 * orientation unchanged.
	 */
	private void configureOrientation() {
		switch (holder.getAdOrientation()) {
			case PORTRAIT_ONLY:
				requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			case LANDSCAPE_ONLY:
				requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
		return dialog;
	}

	/**
	 * Retained across configuration changes by setRetainInstance, so the params, the timer and
	 * countDownStarted outlive the dialog fragment that owns it. Its getters dereference the
	 * params and are reached only after onViewCreated has checked that they are non-null.
	 */
	public static class InterstitialDataHolder extends Fragment {

		private static final String INTERSTITIAL_DATA_HOLDER_TAG = "interstitial_data_holder_fragment";
		@Nullable private FCInterstitialParams fcInterstitialParams;
		private boolean countDownStarted;
		private CountDownTimer countDownTimer;

		public int getDurationInSeconds() {
			return fcInterstitialParams.getDurationInSeconds();
		}

		private String getPortraitImagePath() {
			return fcInterstitialParams.getPortraitImagePath();
		}

		private String getLandscapeImagePath() {
			return fcInterstitialParams.getLandscapeImagePath();
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setRetainInstance(true);
		}

		private String getRedirectionURL() {
			return fcInterstitialParams.getRedirectionURL();
		}

		private AdOrientation getAdOrientation() {
			return fcInterstitialParams.getAdOrientation();
		}

		private FCInterstitialListener getFcInterstitialListener() {
			return fcInterstitialParams.getFcInterstitialListener();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// the timer only exists when the ad has a duration
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
		}

		private void startCountDown() {
			// Seconds times the long literal gives a long product; for example, 5 becomes 5000 ms,
			// ticking every 1000 ms. Nothing is done per tick.
			countDownTimer = new CountDownTimer(fcInterstitialParams.getDurationInSeconds() * 1000L, 1000L) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					// Auto-close takes the same path as the close button, so it dismisses allowing
					// state loss.
					final FCInterstitialFragment parentFragment = ((FCInterstitialFragment) requireParentFragment());
					parentFragment.interstitialViewCallback.onCloseButtonClicked();
					countDownStarted = false;
				}
			};

			countDownTimer.start();
			countDownStarted = true;
		}
	}

	/**
	 * Held in a field so the view and the holder's timer share one instance bound to this
	 * fragment.
	 */
	private final InterstitialView.InterstitialViewCallback interstitialViewCallback = new InterstitialView.InterstitialViewCallback() {
		@Override
		public void onCloseButtonClicked() {
			dismissAllowingStateLoss();
		}

		@Override
		public void onBackgroundClicked() {
			// Opens the stored redirection URL, notifies the optional listener, then dismisses.
			Utils.openWebPageInBrowser(requireContext(), holder.getRedirectionURL());

			if (holder.getFcInterstitialListener() != null) {
				holder.getFcInterstitialListener().onAdClicked();
			}

			dismissAllowingStateLoss();
		}
	};

	@Override
	public void onPause() {
		super.onPause();

		// Clears the window animations while paused; onResume puts the slide style back 500 ms
		// later.
		requireDialog().getWindow().setWindowAnimations(-1);
	}

	@Override
	public void onResume() {
		super.onResume();

		final View view = getView();

		if (view == null) {
			return;
		}

		// The dialog is checked again because it may have been dismissed during the delay.
		requireView().postDelayed(() -> {
			final Dialog dialog = getDialog();
			if (dialog != null) {
				requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
			}
		}, 500L);
	}

	@Override
	public void show(@NonNull FragmentManager manager, @Nullable String tag) {
		try {
			final FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(this, tag);
			transaction.commitAllowingStateLoss();
		} catch (IllegalStateException exception) {
			exception.printStackTrace();
		}
	}

	@Override public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);

		// Undoes configureOrientation by returning the activity to full-sensor rotation.
		dialog.cancel();
		requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}
}
