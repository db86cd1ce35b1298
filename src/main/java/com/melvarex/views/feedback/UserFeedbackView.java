/*
 * Lets the user pick a star rating and shows a matching label under the stars. On a submit click,
 * it reports the rating rounded to a whole number to a weakly held listener. Children are found by
 * id when inflation finishes, and both listeners are attached then. onMeasure adds the heights of
 * description, stars, label and button to a fixed dp total. onLayout places those four centred
 * from top to bottom in that order, each starting from the bottom of the one above.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class UserFeedbackView extends ViewGroup {

    //region interface
    public interface UserFeedbackViewCallback {
        /**
         * Receives the bar's rating passed through Math.round, so 3.5 arrives as 4.
         */
        void onStarsSelected(int selectedStars);
    }
    //endregion

    //region attributes
    private WeakReference<UserFeedbackViewCallback> userFeedbackViewCallbackWeakReference;

    private TextView descriptionTextView;
    private RatingBar ratingBar;
    private TextView ratingTextView;
    private TextView submitButtonTextView;
    //endregion

    //region constructors
    public UserFeedbackView(Context context) {
        super(context);
    }

    public UserFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserFeedbackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    //endregion

    //region lifecycle methods
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        { //initView
            descriptionTextView = findViewById(R.id.description_text_view);
            ratingBar = findViewById(R.id.rating_bar);
            // Listener fields are initialised with the object itself, so they are already set when
            // inflation ends and can be attached here.
            ratingBar.setOnRatingBarChangeListener(onRatingBarChangeListener);
            ratingTextView = findViewById(R.id.rating_text_view);
            submitButtonTextView = findViewById(R.id.validate_button);
            submitButtonTextView.setOnClickListener(onClickListener);

            // An empty reference rather than null lets the click listener call get() before any
            // callback is set.
            userFeedbackViewCallbackWeakReference = new WeakReference<>(null);
        }
    }
    //endregion

    //region public methods
    public void setUserFeedbackViewCallback(UserFeedbackViewCallback userFeedbackViewCallback) {
        // Held weakly: the caller must keep its own strong reference, or submissions are dropped
        // once the callback is collected.
        this.userFeedbackViewCallbackWeakReference = new WeakReference<>(userFeedbackViewCallback);
    }
    //endregion

    //region listeners
    private final RatingBar.OnRatingBarChangeListener onRatingBarChangeListener = (bar, rating, fromUser) -> {

        // A rating below one star is raised to 1; rating in this call still holds the lower value,
        // so none of the label branches below match this time.
        if (rating < 1f) {
            bar.setRating(1f);
        }

        // Labels are chosen by exact float equality, so only whole ratings 1 to 5 change the text;
        // a value such as 2.5 leaves the previous label in place.
        if (rating == 1f) {
            ratingTextView.setText(R.string.one_star_rating);
        }
        else if (rating == 2f) {
            ratingTextView.setText(R.string.two_stars_rating);
        }
        else if (rating == 3f) {
            ratingTextView.setText(R.string.three_stars_rating);
        }
        else if (rating == 4f) {
            ratingTextView.setText(R.string.four_stars_rating);
        }
        else if (rating == 5f) {
            ratingTextView.setText(R.string.five_stars_rating);
        }
    };

    private final View.OnClickListener onClickListener = v -> {
        // Nothing is reported while no callback is set or after it has been collected.
        if (userFeedbackViewCallbackWeakReference.get() != null) {
            // Math.round rounds halves up: 2.5 becomes 3 and 2.4 becomes 2.
            userFeedbackViewCallbackWeakReference.get().onStarsSelected(Math.round(ratingBar.getRating()));
        }
    };
    //endregion

    //region onMeasure
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        // top margin, spacing between the views and bottom margin
        int margins = Utils.convertDpToPx(getContext(), 90);

        // The description wraps within nine tenths of the width, e.g. 900 of 1000px, with free
        // height; the star bar may use up to the full width, and label and button take their
        // natural size.
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(parentWidth * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        ratingBar.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        ratingTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        submitButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The 90dp covers the 20dp top margin, the 20dp gap before the stars, no gap under the
        // stars and the 30dp gap before the button used in onLayout, leaving 20dp below the
        // button.
        int totalHeight = descriptionTextView.getMeasuredHeight() + ratingBar.getMeasuredHeight() + ratingTextView.getMeasuredHeight() + submitButtonTextView.getMeasuredHeight() + margins;

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
    }
    //endregion

    //region onLayout
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int parentWidth = r - l;
        int left, top, right, bottom;
        // Keep these gaps in step with the 90dp total in onMeasure.
        int margin = Utils.convertDpToPx(getContext(), 20);
        int marginBetweenDescriptionAndRating = Utils.convertDpToPx(getContext(), 20);
        int marginBetweenRatingTextAndSubmitButton = Utils.convertDpToPx(getContext(), 30);

        // --- description text view
        left = (parentWidth - descriptionTextView.getMeasuredWidth()) / 2;
        top = margin;
        // Each child is centred the same way: a width of 1000 with a 600px description gives left
        // 200 and right 800.
        right = left + descriptionTextView.getMeasuredWidth();
        bottom = top + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(left, top, right, bottom);

        // --- rating bar
        left = (parentWidth - ratingBar.getMeasuredWidth()) / 2;
        top = descriptionTextView.getBottom() + marginBetweenDescriptionAndRating;
        right = left + ratingBar.getMeasuredWidth();
        bottom = top + ratingBar.getMeasuredHeight();
        ratingBar.layout(left, top, right, bottom);

        // --- rating text view
        left = (parentWidth - ratingTextView.getMeasuredWidth()) / 2;
        // The label sits directly under the star bar with no gap.
        top = ratingBar.getBottom();
        right = left + ratingTextView.getMeasuredWidth();
        bottom = top + ratingTextView.getMeasuredHeight();
        ratingTextView.layout(left, top, right, bottom);

        // --- Button
        left = (parentWidth - submitButtonTextView.getMeasuredWidth()) / 2;
        top = ratingTextView.getBottom() + marginBetweenRatingTextAndSubmitButton;
        right = left + submitButtonTextView.getMeasuredWidth();
        bottom = top + submitButtonTextView.getMeasuredHeight();
        submitButtonTextView.layout(left, top, right, bottom);
    }
    //endregion
}
