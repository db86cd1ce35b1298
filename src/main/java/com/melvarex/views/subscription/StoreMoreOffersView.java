/*
 * Lays out a short message above an action button, both centered horizontally, and forwards button
 * taps to a callback held through a weak reference. The children are looked up by id in
 * onFinishInflate, so this view works only when inflated from XML that contains them; measuring,
 * layout and the click listener all use those fields. onMeasure fixes each child's size and the
 * view height, and onLayout then places the children top-down using the measured sizes and the
 * same dp spacing counted in onMeasure.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class StoreMoreOffersView extends ViewGroup {

    public static class StoreMoreOffersViewAdapter {
    }

    public interface StoreMoreOffersViewCallback {
        /**
         * Called when Action button is clicked.
         */
        void onActionButtonClicked();
    }

    private TextView messageTextView;
    private TextView actionTextView;
    /**
     * Never null after inflation: an empty reference means no callback. Because the reference is
     * weak, this view does not keep the callback alive, and once the callback is collected, taps
     * do nothing.
     */
    private WeakReference<StoreMoreOffersViewCallback> storeMoreOffersViewCallbackWeakReference;

    /**
     * An {@link StoreMoreOffersViewCallback} will be called on each button click.
     */
    private final View.OnClickListener onClickListener = (v -> {
        // Skips the call when no callback was set or the callback has been collected.
        if (storeMoreOffersViewCallbackWeakReference.get() != null) {
            storeMoreOffersViewCallbackWeakReference.get().onActionButtonClicked();
        }
    });

    public StoreMoreOffersView(Context context) {
        super(context);
    }

    public StoreMoreOffersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreMoreOffersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Initialize the view elements.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        messageTextView = findViewById(R.id.message_text_view);

        actionTextView = findViewById(R.id.action_button);
        actionTextView.setOnClickListener(onClickListener);

        // Resets to an empty reference, so setStoreMoreOffersViewCallback must be called after
        // inflation finishes or its callback is dropped here.
        storeMoreOffersViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Set the {@link StoreMoreOffersViewCallback}.
     *
     * @param storeMoreOffersViewCallback an {@link StoreMoreOffersViewCallback}.
     */
    public void setStoreMoreOffersViewCallback(StoreMoreOffersViewCallback storeMoreOffersViewCallback) {
        this.storeMoreOffersViewCallbackWeakReference = new WeakReference<>(storeMoreOffersViewCallback);
    }

    /**
     * Size the child views to compute the right size holding them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Measure the message text view with 9/10 of width.
        messageTextView.measure(MeasureSpec.makeMeasureSpec((9 * w) / 10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Truncate width according to the golden ratio.
        int actionTextViewWidth = (int) (w / GenericConst.GOLDEN_RATIO);
        // Each condition that applies divides the width once more. Assuming the constant is about
        // 1.618 and w is 1000 px, a phone in portrait gets 618, a phone in landscape 381, and a
        // tablet in landscape 235.
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            actionTextViewWidth = (int) (actionTextViewWidth / GenericConst.GOLDEN_RATIO);
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            actionTextViewWidth = (int) (actionTextViewWidth / GenericConst.GOLDEN_RATIO);
        }
        actionTextView.measure(MeasureSpec.makeMeasureSpec(actionTextViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The incoming height is ignored: the view is as tall as both children plus 65 dp, which
        // matches the 25 dp top margin and 15 dp gap used in onLayout and leaves 25 dp below the
        // button.
        h = messageTextView.getMeasuredHeight() + actionTextView.getMeasuredHeight();
        h += Utils.convertDpToPx(getContext(), 65);

        // Set measured dimensions to self.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    /**
     * Layout the child views.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;

        // Layout the message text view
        int messageTextViewLeft = (w - messageTextView.getMeasuredWidth()) / 2;
        int messageTextViewTop = Utils.convertDpToPx(getContext(), 25);
        int messageTextViewRight = messageTextViewLeft + messageTextView.getMeasuredWidth();
        int messageTextViewBottom = messageTextViewTop + messageTextView.getMeasuredHeight();
        messageTextView.layout(messageTextViewLeft,
                messageTextViewTop,
                messageTextViewRight,
                messageTextViewBottom);

        // Layout the action text view
        int actionTextViewLeft = (w - actionTextView.getMeasuredWidth()) / 2;
        // Reads the message's final bottom, so the message must be laid out first.
        int actionTextViewTop = messageTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        int actionTextViewRight = actionTextViewLeft + actionTextView.getMeasuredWidth();
        int actionTextViewBottom = actionTextViewTop + actionTextView.getMeasuredHeight();
        actionTextView.layout(actionTextViewLeft,
                actionTextViewTop,
                actionTextViewRight,
                actionTextViewBottom);
    }
}
