/*
 * Hosts the three feedback screens in a ViewAnimator that shows one child at a time, and exposes
 * the rating, message and thumb-up views found by id after inflation. Each move sets a matching
 * pair of slide animations just before stepping backward or forward through the children.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.melvarex.lemondedumulticoque.R;

public class UserFeedbackParentView extends ViewAnimator {

    //region attributes
    private UserFeedbackView userFeedbackView;
    private UserMessagePopupView userMessagePopupView;
    private PositiveFeedbackView positiveFeedbackView;

    /**
     * Loaded once in onFinishInflate and reused on every switch.
     */
    private Animation leftViewIn;
    private Animation leftViewOut;
    private Animation rightViewIn;
    private Animation rightViewOut;
    //endregion

    //region constructors
    public UserFeedbackParentView(Context context) {
        super(context);
    }

    public UserFeedbackParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //endregion

    //region lifecycle methods
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        userFeedbackView = findViewById(R.id.user_feedback_view);
        userMessagePopupView = findViewById(R.id.user_message_popup_view);
        positiveFeedbackView = findViewById(R.id.positive_feedback_view);

        // The platform slide_in_left and slide_out_right pair serves backward moves; the app's
        // slide_in_right and slide_out_left pair serves forward moves.
        leftViewIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
        leftViewOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);
        rightViewIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
        rightViewOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);
    }
    //endregion

    //region getter and setters
    public int getDisplayedChildIndex() {
        return this.getDisplayedChild();
    }

    public void setDisplayedChildIndex(int index) {
        // ViewAnimator wraps an index past either end around to the other end rather than failing.
        this.setDisplayedChild(index);
    }

    public UserFeedbackView getUserFeedbackView() {
        return userFeedbackView;
    }

    public UserMessagePopupView getUserMessagePopupView() {
        return userMessagePopupView;
    }

    public PositiveFeedbackView getPositiveFeedbackView() {
        return positiveFeedbackView;
    }
    //endregion

    //region public methods
    public void showUserMessageView() {

        // Animations must be set before showPrevious, because the switch uses whichever pair is
        // current; showPrevious steps back one child, wrapping from the first to the last.
        this.setInAnimation(leftViewIn);
        this.setOutAnimation(leftViewOut);

        this.showPrevious();
    }

    public void showPositiveFeedbackView() {

        // Same order rule as above; showNext steps forward one child, wrapping from the last to
        // the first.
        this.setInAnimation(rightViewIn);
        this.setOutAnimation(rightViewOut);

        this.showNext();
    }
    //endregion
}
