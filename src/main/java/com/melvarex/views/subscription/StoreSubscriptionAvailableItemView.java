package com.melvarex.views.subscription;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StoreSubscriptionAvailableItemView extends ViewGroup {

    public static class StoreSubscriptionItemViewAdapter {
        public String title;
        public String selectedOfferTitle;
        public String price;
        public String trialPeriod;

        public String coverUrl;
        public String coverSpareUrl;
        public long coverTimestamp;

        /**
         * Must not be null while the button can be clicked, because the click listener calls
         * toString() on the stored tag.
         */
        public String actionButtonTag;

        /**
         * The content description of the current store subscription item, used for
         * accessibility.
         */
        public String accessibilityDescription;

        /**
         * Each entry becomes one StoreOfferItemView under the card; an empty list hides the offers
         * block.
         */
        public final List<StoreOfferItemView.StoreOfferItemViewAdapter> storeOfferItemViewAdapters = new ArrayList<>();
    }

    public static class StoreSubscriptionItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Initializes and assigns the given store subscription item view to its view holder.
         *
         * @param storeSubscriptionItemView the {@link View} inflated from the store subscription item
         *                                  resource layout file.
         */
        public StoreSubscriptionItemViewHolder(View storeSubscriptionItemView) {
            super(storeSubscriptionItemView);
        }
    }

    private TextView titleTextView;
    private CardView cardView;
    private ImageView coverImageView;
    private TextView selectedOfferTitleTextView;
    private TextView priceTextView;
    private TextView trialPeriodTextView;
    private TextView lastIssueTextView;
    private TextView actionTextView;
    private LinearLayoutCompat offersView;

    /**
     * Held weakly so this view does not keep the callback's owner alive; clicks are dropped once
     * that owner is gone.
     */
    private WeakReference<ActionButtonCallback> actionButtonCallbackWeakReference;

    /**
     * An {@link View.OnClickListener} will be called on each button click.
     */
    private final View.OnClickListener onClickListener = (v -> {
        // Forward to action button callback.
        if (actionButtonCallbackWeakReference.get() != null) {
            // The main button and every offer button share this listener, and the tag string set
            // at bind time tells them apart.
            actionButtonCallbackWeakReference.get().onActionButtonPressed(
                    v.getTag(R.string.view_tag_key).toString());
        }
    });

    public StoreSubscriptionAvailableItemView(Context context) {
        super(context);
    }

    public StoreSubscriptionAvailableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreSubscriptionAvailableItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Initialize the view elements.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleTextView = findViewById(R.id.title_text_view);
        cardView = findViewById(R.id.card_view);
        coverImageView = findViewById(R.id.cover_image_view);
        selectedOfferTitleTextView = findViewById(R.id.offer_title_text_view);
        trialPeriodTextView = findViewById(R.id.trial_period_text_view);
        priceTextView = findViewById(R.id.price_text_view);
        actionTextView = findViewById(R.id.action_button);
        lastIssueTextView = findViewById(R.id.last_issue_text_view);

        offersView = findViewById(R.id.offers_view);

        // Starts empty so clicks before setActionButtonCallback are ignored. A callback set before
        // inflation finishes is replaced here.
        actionButtonCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Binds the given adapter to its respective views.
     *
     * @param storeSubscriptionItemViewAdapter a {@link StoreSubscriptionItemViewAdapter} which
     *                                         contains the title and cover information.
     */
    public void bindAdapterToView(final StoreSubscriptionItemViewAdapter storeSubscriptionItemViewAdapter) {
        // Set the title.
        titleTextView.setText(storeSubscriptionItemViewAdapter.title);

        // Post cover image view bitmap loading with Glide.
        post(() -> {
            // Posted so the request is built after layout, when the cover has the measured size
            // passed to override(); built inline on a fresh view, that size would still be 0. The
            // application context ties the load to the application's lifecycle, not the screen's.
            // The timestamp signature makes Glide fetch again when coverTimestamp changes, even if
            // the URL does not.
            Glide.with(getContext().getApplicationContext())
                    .load(storeSubscriptionItemViewAdapter.coverUrl)
                    .listener(new ImageRequestListener(getContext())
                            .withImageView(coverImageView)
                            .withImageSpareUrl(storeSubscriptionItemViewAdapter.coverSpareUrl)
                            .withImageTimestamp(storeSubscriptionItemViewAdapter.coverTimestamp))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.cover_placeholder)
                            .override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight())
                            .dontAnimate()
                            .signature(new TimestampGlideSignature(storeSubscriptionItemViewAdapter.coverTimestamp)))
                    .into(coverImageView);
        });

        // Set the selected offer title.
        selectedOfferTitleTextView.setText(storeSubscriptionItemViewAdapter.selectedOfferTitle);
        // Set the visibility and content of trial period TextView.
        if (Utils.isEmptyString(storeSubscriptionItemViewAdapter.trialPeriod)) {
            trialPeriodTextView.setVisibility(GONE);
        } else {
            trialPeriodTextView.setVisibility(VISIBLE);
            trialPeriodTextView.setText(storeSubscriptionItemViewAdapter.trialPeriod);
        }

        // Set the price content.
        priceTextView.setText(storeSubscriptionItemViewAdapter.price);

        // Set the action button with the adapter tag and assign callback.
        actionTextView.setTag(R.string.view_tag_key, storeSubscriptionItemViewAdapter.actionButtonTag);
        actionTextView.setOnClickListener(onClickListener);

        // Display more offers if any proposed.
        offersView.removeAllViewsInLayout();
        // The offers block was just emptied, so offers from an earlier bind of a recycled item
        // never remain.
        if (storeSubscriptionItemViewAdapter.storeOfferItemViewAdapters.isEmpty()) {
            offersView.setVisibility(GONE);
        } else {
            offersView.setVisibility(VISIBLE);

            for (StoreOfferItemView.StoreOfferItemViewAdapter storeOfferItemViewAdapter : storeSubscriptionItemViewAdapter.storeOfferItemViewAdapters) {
                // Built with the one-argument constructor, the only one that inflates the offer
                // layout.
                StoreOfferItemView offerItemView = new StoreOfferItemView(getContext());

                offerItemView.bindAdapterToView(storeOfferItemViewAdapter);
                offerItemView.getActionTextView().setOnClickListener(onClickListener);

                offersView.addView(offerItemView);

                // A 7 dp gap follows each offer. With 3 offers the block is offer, 7, offer, 7,
                // offer, and then the trailing gap is swapped for 2 dp, giving 16 dp of space in
                // all.
                addSpaceWithHeightDp(7);
            }

            // Remove the trailing space after the last offer.
            offersView.removeViewAt(offersView.getChildCount() - 1);

            // Add a small vertical space after the offers block.
            addSpaceWithHeightDp(2);
        }

        // Initialize accessibility content description
        setContentDescription(storeSubscriptionItemViewAdapter.accessibilityDescription);
    }

    private void addSpaceWithHeightDp(int heightDp) {
        Space space = new Space(getContext());
        space.setLayoutParams(new ViewGroup.LayoutParams(Utils.convertDpToPx(getContext(), 100), Utils.convertDpToPx(getContext(), heightDp)));
        offersView.addView(space);
    }

    /**
     * Set the current action button callback.
     */
    public void setActionButtonCallback(ActionButtonCallback actionButtonCallback) {
        actionButtonCallbackWeakReference = new WeakReference<>(actionButtonCallback);
    }

    /**
     * Size the child views to compute the right size holding them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The given height is not used. The item's height is the sum of its parts, and its width
        // is the full given width.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Measure the store item TextView with 9 / 10 of width.
        titleTextView.measure(MeasureSpec.makeMeasureSpec((9 * w) / 10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The card width is the full width minus 20dp.
        int containerWidth = w - Utils.convertDpToPx(getContext(), 20);

        // Cover width: 8/10 of the width times 1 - 1/golden ratio (0.381...).
        int coverImageViewWidth = (int) (w * 8 / 10 * 0.381966011231047);
        // If the orientation is landscape, then let's truncate it even more.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            coverImageViewWidth = (int) (coverImageViewWidth / GenericConst.GOLDEN_RATIO);
        }
        // On a tablet the cover is sized from the grid column width instead, replacing both
        // earlier values. For example, 1200 px with 3 columns gives 400 * 75 / 100 = 300 px.
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            coverImageViewWidth = w / getResources().getInteger(R.integer.number_of_columns_for_issues) * 75 / 100;
        }
        // Use the golden ratio to compute the cover height.
        int coverImageViewHeight = (int) (coverImageViewWidth * GenericConst.GOLDEN_RATIO);
        // For w = 1000 px on a phone the cover is 800 * 0.382 = 305 px wide in portrait, or 188 px
        // in landscape. It is 1.618 times as tall, so 493 px for the portrait cover.
        coverImageView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(coverImageViewHeight, MeasureSpec.EXACTLY));

        // Measure the selected offer title text view.
        int selectedOfferTitleTextViewWidth = containerWidth - coverImageView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 45);
        // The offer title gets what is left of the card beside the cover, minus 45 dp, and may
        // wrap within it.
        selectedOfferTitleTextView.measure(MeasureSpec.makeMeasureSpec(selectedOfferTitleTextViewWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Measure the trial period text view.
        if (trialPeriodTextView.getVisibility() == VISIBLE) {
            trialPeriodTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Measure the price text view.
        priceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Measure text view for subscribe action.
        actionTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Measure the last issue.
        lastIssueTextView.measure(MeasureSpec.makeMeasureSpec(containerWidth * 9 / 10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Compute the height which holds the card.
        int cardViewHeight = selectedOfferTitleTextView.getMeasuredHeight() + priceTextView.getMeasuredHeight() + actionTextView.getMeasuredHeight();
        // 30 dp is the two 15 dp gaps that onLayout puts between the offer title (or trial
        // period), the price and the action button.
        cardViewHeight += Utils.convertDpToPx(getContext(), 30); // Add margins
        if (trialPeriodTextView.getVisibility() == VISIBLE) {
            cardViewHeight += trialPeriodTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 5); // Add margins
        }
        // The card is at least as tall as the cover, so a short text column never clips it. For
        // example, with a 200 px text column and a 493 px cover, 493 becomes 640 after the 13/10
        // scale. Adding a 40 px last issue line and 15 dp = 30 px gives 710 px.
        cardViewHeight = Math.max(coverImageView.getMeasuredHeight(), cardViewHeight);

        // Scale the card height by 13/10.
        cardViewHeight = cardViewHeight * 13 / 10;

        // Add the last issue legend text view height to cardViewHeight.
        cardViewHeight += lastIssueTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15); // Add vertical margins

        // Measure the card view with the computed size.
        cardView.measure(MeasureSpec.makeMeasureSpec(containerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cardViewHeight, MeasureSpec.EXACTLY));

        // Measure the offers view.
        if (offersView.getVisibility() == VISIBLE) {
            // The offers block takes the card's width so both line up when centred.
            offersView.measure(MeasureSpec.makeMeasureSpec(cardView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Compute the height which holds the item view.
        h = titleTextView.getMeasuredHeight() + cardView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 42);
        // The 42 dp is 15 dp above the title, 15 dp between title and card, and 12 dp below.
        // Offers add their own height plus a 7 dp gap after the card.
        if (offersView.getVisibility() == VISIBLE) {
            h += offersView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 7); // Add margins
        }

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

        // Layout title TextView
        int titleTextViewLeft = (w - titleTextView.getMeasuredWidth()) / 2;
        int titleTextViewTop = Utils.convertDpToPx(getContext(),15);
        int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
        int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextViewLeft,
                titleTextViewTop,
                titleTextViewRight,
                titleTextViewBottom);

        // Layout card view
        int cardViewLeft = (w - cardView.getMeasuredWidth()) / 2;
        // Everything after this reads the card's laid-out edges, so the card must be laid out
        // before the views placed over it.
        int cardViewTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        int cardViewRight = cardViewLeft + cardView.getMeasuredWidth();
        int cardViewBottom = cardViewTop + cardView.getMeasuredHeight();
        cardView.layout(cardViewLeft,
                cardViewTop,
                cardViewRight,
                cardViewBottom);

        // Layout last issue TextView inside card view
        int lastIssueTextViewLeft = (w - lastIssueTextView.getMeasuredWidth()) / 2;
        int lastIssueTextViewRight = lastIssueTextViewLeft + lastIssueTextView.getMeasuredWidth();
        // The last issue line sits 15 dp above the card's bottom edge and is centred on the item
        // width.
        int lastIssueTextViewBottom = cardView.getBottom() - Utils.convertDpToPx(getContext(), 15);
        int lastIssueTextViewTop = lastIssueTextViewBottom - lastIssueTextView.getMeasuredHeight();
        lastIssueTextView.layout(lastIssueTextViewLeft,
                lastIssueTextViewTop,
                lastIssueTextViewRight,
                lastIssueTextViewBottom);

        // Layout cover image view inside card view
        int coverImageViewLeft = cardView.getLeft() + (1 * w) / 20;
        // The cover is centred in the card height left above the last issue line. For a 710 px
        // card, a 40 px line and 20 dp = 40 px, it starts (710 - 493 - 40 - 40) / 2 = 68 px below
        // the card top. Its left edge is w / 20 inside the card.
        int coverImageViewTop = cardView.getTop() + (cardView.getMeasuredHeight() - coverImageView.getMeasuredHeight() - lastIssueTextView.getMeasuredHeight() - Utils.convertDpToPx(getContext(), 20)) / 2; // 20: lastIssue vertical margins total
        int coverImageViewRight = coverImageViewLeft + coverImageView.getMeasuredWidth();
        int coverImageViewBottom = coverImageViewTop + coverImageView.getMeasuredHeight();
        coverImageView.layout(coverImageViewLeft,
                coverImageViewTop,
                coverImageViewRight,
                coverImageViewBottom);

        //////////////////////
        // Layout the legend

        // Compute the height which holds the items views.
        int legendHeight = selectedOfferTitleTextView.getMeasuredHeight() + priceTextView.getMeasuredHeight() + actionTextView.getMeasuredHeight();
        // 30: offer title and price margins, and price and action button margins;
        // 5: offer title and trial period margin.
        legendHeight += Utils.convertDpToPx(getContext(), 30); // Add vertical margins
        // This is the same sum as in onMeasure; the two must change together, or the legend is no
        // longer placed where it was measured.
        if (trialPeriodTextView.getVisibility() == VISIBLE) {
            legendHeight += trialPeriodTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 5); // Add margins
        }

        // Layout selected offer title TextView inside card view
        int selectedOfferTitleTextViewLeft = coverImageView.getRight() + (1 * w) / 20;
        int selectedOfferTitleTextViewTop = cardView.getTop() + (int) (cardView.getMeasuredHeight() * 0.381966011231047) - legendHeight / 2;
        int selectedOfferTitleTextViewRight = selectedOfferTitleTextViewLeft + selectedOfferTitleTextView.getMeasuredWidth();
        int selectedOfferTitleTextViewBottom = selectedOfferTitleTextViewTop + selectedOfferTitleTextView.getMeasuredHeight();
        selectedOfferTitleTextView.layout(selectedOfferTitleTextViewLeft,
                selectedOfferTitleTextViewTop,
                selectedOfferTitleTextViewRight,
                selectedOfferTitleTextViewBottom);

        // Layout trial period text view
        if (trialPeriodTextView.getVisibility() == VISIBLE) {
            int trialPeriodTextViewLeft = selectedOfferTitleTextView.getLeft();
            int trialPeriodTextViewTop = selectedOfferTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
            int trialPeriodTextViewRight = trialPeriodTextViewLeft + trialPeriodTextView.getMeasuredWidth();
            int trialPeriodTextViewBottom = trialPeriodTextViewTop + trialPeriodTextView.getMeasuredHeight();
            trialPeriodTextView.layout(trialPeriodTextViewLeft,
                    trialPeriodTextViewTop,
                    trialPeriodTextViewRight,
                    trialPeriodTextViewBottom);
        }

        // Layout price text view
        int priceTextViewLeft = selectedOfferTitleTextView.getLeft();
        // Placed below the trial period when shown (it sits under the title), else below the
        // title; a hidden trial period keeps the bounds of a recycled item's earlier bind.
        int priceTextViewTop = (trialPeriodTextView.getVisibility() == VISIBLE ? trialPeriodTextView.getBottom() : selectedOfferTitleTextView.getBottom()) + Utils.convertDpToPx(getContext(), 15);
        int priceTextViewRight = priceTextViewLeft + priceTextView.getMeasuredWidth();
        int priceTextViewBottom = priceTextViewTop + priceTextView.getMeasuredHeight();
        priceTextView.layout(priceTextViewLeft,
                priceTextViewTop,
                priceTextViewRight,
                priceTextViewBottom);

        // Layout text view for subscribe action
        int actionTextViewLeft = selectedOfferTitleTextView.getLeft();
        int actionTextViewTop = priceTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        int actionTextViewRight = actionTextViewLeft + actionTextView.getMeasuredWidth();
        int actionTextViewBottom = actionTextViewTop + actionTextView.getMeasuredHeight();
        actionTextView.layout(actionTextViewLeft,
                actionTextViewTop,
                actionTextViewRight,
                actionTextViewBottom);

        // Layout offers view
        if (offersView.getVisibility() == VISIBLE) {
            int offersViewLeft = (w - offersView.getMeasuredWidth()) / 2;
            // The offers block is centred under the card, 7 dp below it, matching the 7 dp added
            // to the height in onMeasure.
            int offersViewTop = cardView.getBottom() + Utils.convertDpToPx(getContext(), 7);
            int offersViewRight = offersViewLeft + offersView.getMeasuredWidth();
            int offersViewBottom = offersViewTop + offersView.getMeasuredHeight();
            offersView.layout(offersViewLeft,
                    offersViewTop,
                    offersViewRight,
                    offersViewBottom);
        }
    }
}
