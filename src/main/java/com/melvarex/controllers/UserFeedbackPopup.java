/*
 * Runs the in-app feedback dialog. It starts on a rating screen and then shows either a prompt to
 * rate the app in the store, for ratings of 3 or more, or a free-text message screen for lower
 * ratings. The parent view switches between these child screens, and the fragment wires one
 * callback into each. After recreation it restores the shown screen and the typed message. Sending
 * records through UserFeedbackManager that feedback was given, and onDismiss resets the manager's
 * read count using the manager created in onViewCreated.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.views.feedback.PositiveFeedbackView;
import com.melvarex.views.feedback.UserFeedbackParentView;
import com.melvarex.views.feedback.UserFeedbackView;
import com.melvarex.views.feedback.UserMessagePopupView;

public class UserFeedbackPopup extends AppCompatDialogFragment {
    /**
     * Bundle keys for the displayed child index and the unsent message text; onSaveInstanceState
     * writes them and onViewCreated reads them.
     */
    private static final String VIEW_INDEX = "viewIndex";
    private static final String MESSAGE_TEXT = "messageText";
    private UserFeedbackManager userFeedbackManager;

    private UserFeedbackParentView userFeedbackParentView;

    private UserMessagePopupView userMessagePopupView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return userFeedbackParentView = (UserFeedbackParentView) inflater.inflate(R.layout.user_feedback_popup_layout, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Index 1 is the child shown when there is no saved state.
        int currentIndexPosition = 1;

        userFeedbackManager = new UserFeedbackManager(requireActivity());

        userFeedbackParentView.getUserFeedbackView().setUserFeedbackViewCallback(userFeedbackViewCallback);

        userMessagePopupView = userFeedbackParentView.getUserMessagePopupView();
        userMessagePopupView.setUserMessagePopupViewCallback(userMessagePopupViewCallback);

        userFeedbackParentView.getPositiveFeedbackView().setPositiveFeedbackViewCallback(positiveFeedbackViewCallback);

        // After recreation, the saved index and message replace the defaults, so the user comes
        // back to the same screen with the typed text intact.
        if (savedInstanceState != null) {
            currentIndexPosition = savedInstanceState.getInt(VIEW_INDEX);
            userFeedbackParentView.setDisplayedChildIndex(currentIndexPosition);

            String messageText = savedInstanceState.getString(MESSAGE_TEXT);
            userMessagePopupView.setMessage(messageText);
        }

        userFeedbackParentView.setDisplayedChildIndex(currentIndexPosition);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Window features must be requested before the dialog's content is set, so this is done
        // while the dialog is being created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        // Changing the window attributes' animation style gives the dialog the slide enter and
        // exit animation.
        windowParams.windowAnimations = R.style.DialogAnimationSlide;

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(VIEW_INDEX, userFeedbackParentView.getDisplayedChildIndex());
        outState.putString(MESSAGE_TEXT, userMessagePopupView.getMessage());
    }

    @Override
    public void onPause() {
        super.onPause();

        // With the animation style set to -1, the window runs no slide while paused; onResume puts
        // the slide back.
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a view there is nothing to post the delayed restore on.
        if (getView() == null) {
            return;
        }

        // Restore the slide window animation after a short delay
        requireView().postDelayed(() -> {
            // The 500 ms callback can run after the dialog is gone, so getDialog() is checked
            // first; requireDialog() would throw on null.
            if (getDialog() != null) {
                requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
            }
        }, 500);
    }

    // Commits allowing state loss so that showing the popup after the state was saved doesn't crash
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);

            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException exception) {
            // If the transaction still throws IllegalStateException, the exception is reported to
            // analytics and the popup is not shown.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
        }
    }

    /**
     * Boundaries: a rating of 0 is rejected with a toast, 1 and 2 lead to the message screen, and
     * 3 and above lead to the store rating screen.
     */
    private final UserFeedbackView.UserFeedbackViewCallback userFeedbackViewCallback = currentRating -> {
        // If "currentRating" is 0 it means user has selected no value
        // He will not be allowed to validate his selection
        if (currentRating == 0) {
            Toast.makeText(requireContext(), getString(R.string.you_need_to_assign_rating),
                           Toast.LENGTH_SHORT).show();
            return;
        }

        // If rating is >= 3, it is seen as a positive feedback
        // In this case, user will proceed to next screen, asking him
        // to give app a positive rating
        if (currentRating >= 3) {
            userFeedbackParentView.showPositiveFeedbackView();
        } else {
            userFeedbackParentView.showUserMessageView();
        }
    };

    private final UserMessagePopupView.UserMessagePopupViewCallback userMessagePopupViewCallback = new UserMessagePopupView.UserMessagePopupViewCallback() {
        @Override
        public void onSendButtonClicked() {
            String message = userMessagePopupView.getMessage();
            // An empty message does nothing: the dialog stays open with no toast, so the user can
            // still type or cancel.
            if (!Utils.isEmptyString(message)) {
                MonitoringManager.sendMonitoringMessage(requireContext().getApplicationContext(),
                                                        MonitoringManager.MonitoringActionType.USER_FEEDBACK, message);
                Toast.makeText(requireContext(), getString(R.string.user_negative_feedback),
                               Toast.LENGTH_LONG).show();

                // Feedback is marked sent only after a non-empty message has been handed to
                // MonitoringManager.
                if (userFeedbackManager != null) {
                    userFeedbackManager.setUserFeedbackSent();
                }

                // Dismissing while allowing state loss avoids an exception if the button is
                // pressed after the state was saved.
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onCancelButtonClicked() {
            dismissAllowingStateLoss();
        }
    };

    private final PositiveFeedbackView.PositiveFeedbackViewCallback positiveFeedbackViewCallback = new PositiveFeedbackView.PositiveFeedbackViewCallback() {

        @Override
        public void onSendButtonClicked() {
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
            // The store page URL goes in the action_url parameter, which the external web page
            // action reads.
            uiAction.addParameter("action_url", AppParameters.APP_STORE_PAGE_URL);

            UIActionManager.performUIAction(requireActivity(), uiAction);

            // Feedback is marked sent as soon as the store page is opened, whether or not the user
            // actually rates the app.
            userFeedbackManager.setUserFeedbackSent();
            dismissAllowingStateLoss();
        }

        @Override
        public void onCancelButtonClicked() {
            dismissAllowingStateLoss();
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // When the popup has been dismissed, we can reset its read count
        userFeedbackManager.resetReadCount();
    }
}
