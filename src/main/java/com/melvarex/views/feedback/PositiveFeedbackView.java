/*
 * Shows a thumb-up image, a message and two buttons side by side, and turns clicks on those
 * buttons into send or cancel calls on a listener held by a weak reference. The child views are
 * looked up by id once inflation finishes, so the view must come from a layout that holds them
 * before it is measured or clicked. onMeasure sizes each child and adds their heights to a fixed
 * dp total for the gaps. onLayout then stacks image, message and button row from top to bottom,
 * with image and message centred and the buttons placed either side of the centre line.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class PositiveFeedbackView extends ViewGroup {

    //region interface
    public interface PositiveFeedbackViewCallback {
        /**
         * Called for a click on the view with id message_positive_button, only while a callback is
         * set.
         */
        void onSendButtonClicked();
        /**
         * Called for a click on the view with id message_negative_button, only while a callback is
         * set.
         */
        void onCancelButtonClicked();
    }
    //endregion

    //region attributes
    private WeakReference<PositiveFeedbackViewCallback> positiveFeedbackViewCallbackWeakReference;

    private ImageView thumbUpImageView;
    private TextView messageTextView;

    private TextView positiveButton;
    private TextView negativeButton;
    //endregion

    //region constructors
    public PositiveFeedbackView(Context context) {
        super(context);
    }

    public PositiveFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PositiveFeedbackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    //endregion

    //region lifecycle methods
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only once inflation has finished, so lookups and listener wiring happen
        // here rather than in the constructors; a view built only through a constructor leaves
        // these fields unset.
        initView();
    }
    //endregion

    //region init methods
    private void initView() {
        thumbUpImageView = findViewById(R.id.thumb_up_image_view);
        messageTextView = findViewById(R.id.message_text_view);

        positiveButton = findViewById(R.id.message_positive_button);
        // Both buttons share one listener, which tells them apart by view id.
        positiveButton.setOnClickListener(onClickListener);

        negativeButton = findViewById(R.id.message_negative_button);
        negativeButton.setOnClickListener(onClickListener);

        // Starting with an empty reference rather than null lets the click listener call get() and
        // see null before any callback is set.
        positiveFeedbackViewCallbackWeakReference = new WeakReference<>(null);
    }
    //endregion

    //region public methods
    public void setPositiveFeedbackViewCallback(PositiveFeedbackViewCallback positiveFeedbackViewCallback) {
        // Only a weak reference is kept, so the caller must hold the callback strongly elsewhere;
        // once it is collected, clicks are ignored.
        this.positiveFeedbackViewCallbackWeakReference = new WeakReference<>(positiveFeedbackViewCallback);
    }
    //endregion

    //region listeners
    private final View.OnClickListener onClickListener = view -> {

        // Clicks before a callback is set, or after it has been collected, stop here.
        if (positiveFeedbackViewCallbackWeakReference.get() == null) {
            return; //no callback, nothing to do
        }

        if (view.getId() == R.id.message_positive_button) {
            positiveFeedbackViewCallbackWeakReference.get().onSendButtonClicked();
        }
        else if (view.getId() == R.id.message_negative_button) {
            positiveFeedbackViewCallbackWeakReference.get().onCancelButtonClicked();
        }
    };
    //endregion

    //region onMeasure
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Only the size part of the width spec is used and its mode is ignored; the view claims
        // that full width.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        int thumbUpWidth = Utils.convertDpToPx(getContext(), 40);
        int thumbUpHeight = Utils.convertDpToPx(getContext(), 40);

        int totalHeight;

        int buttonWidth;

        // top margin, spacing between the views and bottom margin
        int margins = Utils.convertDpToPx(getContext(), 75);

        // The image is forced to a 40dp square whatever its content's own size.
        thumbUpImageView.measure(MeasureSpec.makeMeasureSpec(thumbUpWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(thumbUpHeight, MeasureSpec.EXACTLY));

        // The message may take at most nine tenths of the width, e.g. 900px of 1000; multiplying
        // first matters because 9 / 10 alone is 0 in integer arithmetic. Its height is left free
        // so it can wrap.
        messageTextView.measure(MeasureSpec.makeMeasureSpec(parentWidth * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The negative button takes its natural size, and that width then becomes the exact width
        // of the positive one, so both buttons match and sit symmetrically about the centre.
        negativeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        buttonWidth = negativeButton.getMeasuredWidth();
        positiveButton.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Only the positive button's height is counted because both buttons share one row. The
        // 75dp covers the 10, 15 and 30dp gaps used in onLayout and leaves 20dp under the buttons.
        totalHeight = thumbUpImageView.getMeasuredHeight() + messageTextView.getMeasuredHeight() + positiveButton.getMeasuredHeight() + margins;

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
    }
    //endregion

    //region onLayout
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int parentWidth = r - l;

        int left, top, right, bottom;

        // These gaps must stay in step with the 75dp total in onMeasure, or the button row no
        // longer fits the measured height as intended.
        int marginTop = Utils.convertDpToPx(getContext(), 10);
        int marginBetweenImageViewAndTextView = Utils.convertDpToPx(getContext(), 15);
        int marginBetweenMessageAndButton = Utils.convertDpToPx(getContext(), 30);
        int marginBetweenButtons = Utils.convertDpToPx(getContext(), 10);

        // --- thumbUp image view
        left = (parentWidth - thumbUpImageView.getMeasuredWidth()) / 2;
        top = marginTop;
        // left was centred horizontally: a width of 1000 with a 120px image gives left 440 and
        // right 560.
        right = left + thumbUpImageView.getMeasuredWidth();
        bottom = top + thumbUpImageView.getMeasuredHeight();
        thumbUpImageView.layout(left, top, right, bottom);

        // --- message text view
        left = (parentWidth - messageTextView.getMeasuredWidth()) / 2;
        // Each row starts from the bottom of the child above it, so children must be laid out in
        // this order.
        top = thumbUpImageView.getBottom() + marginBetweenImageViewAndTextView;
        right = left + messageTextView.getMeasuredWidth();
        bottom = top + messageTextView.getMeasuredHeight();
        messageTextView.layout(left, top, right, bottom);

        // --- positive button
        left = (parentWidth / 2) + marginBetweenButtons;
        // The positive button starts one gap right of the centre line; with width 1000, gap g and
        // button width 120 it spans 500+g to 620+g.
        top = messageTextView.getBottom() + marginBetweenMessageAndButton;
        right = left + positiveButton.getMeasuredWidth();
        bottom = top + positiveButton.getMeasuredHeight();
        positiveButton.layout(left, top, right, bottom);

        // --- negative button
        right = (parentWidth / 2) - marginBetweenButtons;
        // The negative button ends the same gap left of centre and extends leftward by its width,
        // mirroring the positive one: 380-g to 500-g in the same example.
        left = right - negativeButton.getMeasuredWidth();
        top = messageTextView.getBottom() + marginBetweenMessageAndButton;
        bottom = top + negativeButton.getMeasuredHeight();
        negativeButton.layout(left, top, right, bottom);
    }
    //endregion
}
