/*
 * Shows a title, a fixed-size text box and send and cancel buttons. It exposes the typed text
 * through getMessage and setMessage and forwards button clicks to a weakly held listener. Children
 * are found by id once inflation finishes, so the view must come from a layout holding those ids.
 * onMeasure fixes the text box at nine tenths of the width and 100dp high and adds the heights to
 * a fixed dp total. onLayout stacks title, text box and button row, with the buttons on either
 * side of the centre line.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class UserMessagePopupView extends ViewGroup {

    //region interface
    public interface UserMessagePopupViewCallback {
        /**
         * Called for a click on the view with id positive_button, only while a callback is set.
         */
        void onSendButtonClicked();
        /**
         * Called for a click on the view with id negative_button, only while a callback is set.
         */
        void onCancelButtonClicked();
    }
    //endregion

    //region attributes
    private WeakReference<UserMessagePopupViewCallback> userMessagePopupViewCallbackWeakReference;

    private TextView titleTextView;
    private EditText messageEditText;
    private TextView positiveButton;
    private TextView negativeButton;
    //endregion

    //region constructors
    public UserMessagePopupView(Context context) {
        super(context);
    }

    public UserMessagePopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserMessagePopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    //endregion

    //region lifecycle methods
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Lookups need the inflated children, so they run here and not in the constructors.
        initView();
    }
    //endregion

    //region init methods
    private void initView() {

        titleTextView = findViewById(R.id.title_text_view);
        messageEditText = findViewById(R.id.message_edit_text);

        positiveButton = findViewById(R.id.positive_button);
        // One shared listener handles both buttons and tells them apart by id.
        positiveButton.setOnClickListener(onClickListener);

        negativeButton = findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(onClickListener);

        // An empty reference keeps get() callable before a callback is set.
        userMessagePopupViewCallbackWeakReference = new WeakReference<>(null);
    }
    //endregion

    //region public methods
    public void setUserMessagePopupViewCallback(UserMessagePopupViewCallback userMessagePopupViewCallback) {
        // Held weakly, so the caller must keep the callback alive itself or clicks are ignored.
        this.userMessagePopupViewCallbackWeakReference = new WeakReference<>(userMessagePopupViewCallback);
    }

    public String getMessage() {
        // Converts the editable content into a String snapshot; later edits do not change the
        // returned value.
        return messageEditText.getText().toString();
    }

    public void setMessage(String message) {
        messageEditText.setText(message);
    }
    //endregion

    //region listeners
    private final View.OnClickListener onClickListener = view -> {

        // Clicks are ignored while no callback is set or after it has been collected.
        if (userMessagePopupViewCallbackWeakReference.get() == null) {
            return; //no callback, nothing to do
        }

        if (view.getId() == R.id.positive_button) {
            userMessagePopupViewCallbackWeakReference.get().onSendButtonClicked();
        }
        else if (view.getId() == R.id.negative_button) {
            userMessagePopupViewCallbackWeakReference.get().onCancelButtonClicked();
        }
    };
    //endregion

    //region onMeasure
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        // top margin, spacing between the views and bottom margin
        int margins = Utils.convertDpToPx(getContext(), 70);

        // The title wraps within nine tenths of the width with free height; multiplying before
        // dividing keeps 9 / 10 from truncating to 0.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(parentWidth * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The text box size is fixed rather than taken from its content: 900px wide for a 1000px
        // parent and 100dp high, whatever text it holds.
        messageEditText.measure(MeasureSpec.makeMeasureSpec(parentWidth * 9 / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 100), MeasureSpec.EXACTLY));

        // Buttons take their natural size and are not made equal, so each keeps its own width next
        // to the centre.
        positiveButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        negativeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Only the positive button's height is added because both buttons share one row. The 70dp
        // covers the 15, 20 and 15dp gaps of onLayout plus 20dp below the buttons.
        int totalHeight = titleTextView.getMeasuredHeight() + messageEditText.getMeasuredHeight() + positiveButton.getMeasuredHeight() + margins;

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
    }
    //endregion

    //region onLayout
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int parentWidth = r - l;

        int left, top, right, bottom;

        int marginTop = Utils.convertDpToPx(getContext(), 15);
        int marginBetweenTitleAndMessage = Utils.convertDpToPx(getContext(), 20);
        int marginBetweenMessageAndButton = Utils.convertDpToPx(getContext(), 15);
        // Keep these gaps in step with the 70dp total in onMeasure.
        int marginBetweenButtons = Utils.convertDpToPx(getContext(), 10);

        // --- Title text view
        left = (parentWidth - titleTextView.getMeasuredWidth()) / 2;
        top = marginTop;
        right = left + titleTextView.getMeasuredWidth();
        bottom = top + titleTextView.getMeasuredHeight();
        titleTextView.layout(left, top, right, bottom);

        // --- Message edit text
        left = (parentWidth - messageEditText.getMeasuredWidth()) / 2;
        top = titleTextView.getBottom() + marginBetweenTitleAndMessage;
        right = left + messageEditText.getMeasuredWidth();
        bottom = top + messageEditText.getMeasuredHeight();
        messageEditText.layout(left, top, right, bottom);

        // --- positive button
        left = (parentWidth / 2) + marginBetweenButtons;
        // The positive button starts one gap right of the centre line; with width 1000 and gap g
        // its left edge is 500+g.
        top = messageEditText.getBottom() + marginBetweenMessageAndButton;
        right = left + positiveButton.getMeasuredWidth();
        bottom = top + positiveButton.getMeasuredHeight();
        positiveButton.layout(left, top, right, bottom);

        // --- negative button
        right = (parentWidth / 2) - marginBetweenButtons;
        // The negative button ends the same gap left of centre and grows leftward by its own
        // width, so unequal buttons are not mirror images.
        left = right - negativeButton.getMeasuredWidth();
        top = messageEditText.getBottom() + marginBetweenMessageAndButton;
        bottom = top + negativeButton.getMeasuredHeight();
        negativeButton.layout(left, top, right, bottom);
    }
    //endregion
}
