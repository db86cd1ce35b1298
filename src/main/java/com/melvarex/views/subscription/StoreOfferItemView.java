/*
 * Shows one subscription offer as a Material card, with the title, an optional trial period and
 * the price stacked at the left and an action button vertically centered at the right. Only the
 * one-argument constructor inflates store_offer_item_layout and assigns the text view fields, so
 * the view depends on that constructor. bindAdapterToView fills the texts and sets the trial row's
 * visibility, which onMeasure and onLayout both read to include or skip that row, so binding must
 * come before measuring. The adapter's actionButtonTag is stored on the button for whatever click
 * listener the owner attaches through getActionTextView.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;
import com.google.android.material.card.MaterialCardView;

public class StoreOfferItemView extends MaterialCardView {

    /**
     * Plain data for one card: an empty trialPeriod hides the trial row, and actionButtonTag
     * becomes the button's tag.
     */
    public static class StoreOfferItemViewAdapter {
        public String title;
        public String trialPeriod;
        public String price;

        public String actionButtonTag;
    }

    private TextView titleTextView;
    private TextView trialPeriodTextView;
    private TextView priceTextView;
    private TextView actionTextView;

    public StoreOfferItemView(Context context) {
        super(context);

        // Initialize from xml
        initView();
    }

    public StoreOfferItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreOfferItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Method which handles component initialization.
     */
    private void initView() {
        // Initialize from resource
        LayoutInflater.from(getContext())
                .inflate(R.layout.store_offer_item_layout, this, true);

        // Initialize the card view
        setCardElevation(Utils.convertDpToPx(getContext(), 1));

        // Initialize the text views.
        titleTextView = findViewById(R.id.title_text_view);
        trialPeriodTextView = findViewById(R.id.trial_period_text_view);
        priceTextView = findViewById(R.id.price_text_view);
        actionTextView = findViewById(R.id.action_button);
    }

    /**
     * Binds the given adapter to its respective views.
     */
    public void bindAdapterToView(final StoreOfferItemViewAdapter storeOfferItemViewAdapter) {
        titleTextView.setText(storeOfferItemViewAdapter.title);

        // Visibility is set in both branches so a reused card does not keep the trial row state of
        // its previous binding; in the hidden case the old text stays but is not shown.
        if (Utils.isEmptyString(storeOfferItemViewAdapter.trialPeriod)) {
            trialPeriodTextView.setVisibility(GONE);
        } else {
            trialPeriodTextView.setVisibility(VISIBLE);
            trialPeriodTextView.setText(storeOfferItemViewAdapter.trialPeriod);
        }

        priceTextView.setText(storeOfferItemViewAdapter.price);

        // Keyed by the view_tag_key string id, the same key the subscription item's click listener
        // reads back and passes on to its callback.
        actionTextView.setTag(R.string.view_tag_key, storeOfferItemViewAdapter.actionButtonTag);
    }

    /**
     * No listener is set here; the owner attaches one to this button.
     */
    public TextView getActionTextView() {
        return actionTextView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Measure the title TextView with as much size as possible.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Measure the trial period TextView with as much size as possible.
        if (trialPeriodTextView.getVisibility() == VISIBLE) {
            trialPeriodTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Measure the price TextView with as much size as possible.
        priceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Measure the action for this card.
        actionTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Compute the height which holds the card.
        // 40: title and price margins;
        // 5: trial period and price margin.
        h = titleTextView.getMeasuredHeight() + priceTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 40);
        // Example at 2 px per dp: a 50 px title and a 60 px price give 50 + 60 + 80 = 190, and a
        // visible 40 px trial row adds 40 + 10 for 240. The 40 dp covers onLayout's 15 dp top and
        // 10 dp before the price and leaves 15 dp below it.
        if (trialPeriodTextView.getVisibility() == VISIBLE) {
            h += (trialPeriodTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 5));
        }

        // Set measured dimensions to self.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout title text view
        int titleTextViewTop = Utils.convertDpToPx(getContext(), 15);
        // The left inset is 1/20 of the card width, for example 20 px on a 400 px card; the action
        // button reuses it as its right inset.
        int titleTextViewLeft = (1 * (right - left)) / 20;
        int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
        int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextViewLeft,
                titleTextViewTop,
                titleTextViewRight,
                titleTextViewBottom);

        // Layout trial period text view
        if (trialPeriodTextView.getVisibility() == VISIBLE) {
            // Aligned under the title's left edge, 5 dp below it, matching the 5 dp counted in
            // onMeasure.
            int trialPeriodTextViewLeft = titleTextView.getLeft();
            int trialPeriodTextViewTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
            int trialPeriodTextViewRight = trialPeriodTextViewLeft + trialPeriodTextView.getMeasuredWidth();
            int trialPeriodTextViewBottom = trialPeriodTextViewTop + trialPeriodTextView.getMeasuredHeight();
            trialPeriodTextView.layout(trialPeriodTextViewLeft,
                    trialPeriodTextViewTop,
                    trialPeriodTextViewRight,
                    trialPeriodTextViewBottom);
        }

        // Layout the price text view
        int priceTextViewLeft = titleTextView.getLeft();
        // Takes whichever of the title and the trial row ends lower; a trial row never laid out
        // has a bottom of 0, so the title wins then.
        int priceTextViewTop = Math.max(titleTextView.getBottom(), trialPeriodTextView.getBottom()) + Utils.convertDpToPx(getContext(), 10);
        int priceTextViewRight = priceTextViewLeft + priceTextView.getMeasuredWidth();
        int priceTextViewBottom = priceTextViewTop + priceTextView.getMeasuredHeight();
        priceTextView.layout(priceTextViewLeft,
                priceTextViewTop,
                priceTextViewRight,
                priceTextViewBottom);

        // Layout the action TextView
        int actionTextViewRight = getMeasuredWidth() - titleTextViewLeft;
        int actionTextViewLeft = actionTextViewRight - actionTextView.getMeasuredWidth();
        // Centers the button in the card height; for example, a 48 px button in a 190 px card gets
        // a top of 71.
        int actionTextViewTop = (bottom - top - actionTextView.getMeasuredHeight()) / 2;
        int actionTextViewBottom = actionTextViewTop + actionTextView.getMeasuredHeight();
        actionTextView.layout(actionTextViewLeft,
                actionTextViewTop,
                actionTextViewRight,
                actionTextViewBottom);
    }
}
