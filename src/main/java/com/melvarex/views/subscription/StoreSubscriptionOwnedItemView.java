/*
 * Displays one owned subscription as a centred title above a card, which holds the offer title,
 * start date, a separator line, the renewal heading, the renewal date and the price. Below the
 * card it can show a change-offer label and a list of alternative offer rows. onFinishInflate
 * looks up every child from the inflated layout, so fillViewWithData, measuring and layout all
 * rely on inflation having finished. fillViewWithData fills the texts and rebuilds the offer rows.
 * onMeasure sizes the children using fixed dp gaps, and onLayout stacks them with the same gaps,
 * so the dp constants in the two methods must be changed together.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.melvarex.lemondedumulticoque.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static com.melvarex.utils.Utils.convertDpToPx;

public class StoreSubscriptionOwnedItemView extends ViewGroup {
    //region Properties
    //region Views
    private CardView cardView;
    private TextView titleTextView;
    private TextView offerTextView;
    private TextView startDateTextView;
    private View separatorView;
    private TextView nextRenewalTextView;
    private TextView renewalDateTitleTextView;
    private TextView renewalDateTextView;
    private TextView renewalPriceTitleTextView;
    private TextView renewalPriceTextView;
    private TextView changeOfferTextView;
    private LinearLayoutCompat offersView;
    //endregion

    private WeakReference<ActionButtonCallback> actionButtonCallbackWeakReference;
    /**
     * Shared by every offer row's action view. It reads the tag stored under R.string.view_tag_key
     * on the clicked view and forwards its string form, so each action view must carry a tag under
     * that key. The callback is held weakly, so once nothing else references it, clicks are
     * silently dropped.
     */
    private final View.OnClickListener onClickListener = view -> {
        ActionButtonCallback actionButtonCallback = actionButtonCallbackWeakReference.get();

        if (actionButtonCallback != null) {
            actionButtonCallback.onActionButtonPressed(view.getTag(R.string.view_tag_key).toString());
        }
    };
    //endregion

    //region Constructors

    public StoreSubscriptionOwnedItemView(Context context) {
        super(context);
    }

    public StoreSubscriptionOwnedItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreSubscriptionOwnedItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    //endregion

    //region Lifecycle
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        cardView = findViewById(R.id.card_view);
        titleTextView = findViewById(R.id.title_text_view);
        offerTextView = findViewById(R.id.offer_title_text_view);
        startDateTextView = findViewById(R.id.start_date_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        nextRenewalTextView = findViewById(R.id.next_renewal_text_view);
        renewalDateTitleTextView = findViewById(R.id.renewal_date_title_text_view);
        renewalDateTextView = findViewById(R.id.renewal_date_text_view);
        renewalPriceTitleTextView = findViewById(R.id.renewal_price_title_text_view);
        renewalPriceTextView = findViewById(R.id.renewal_price_text_view);
        changeOfferTextView = findViewById(R.id.change_offer_text_view);
        offersView = findViewById(R.id.offers_view);

        // Starts as an empty reference so the click listener's get() returns null instead of
        // failing before any callback is set. This also means a callback set before inflation
        // finishes is discarded here, so setActionButtonCallback must be called afterwards.
        actionButtonCallbackWeakReference = new WeakReference<>(null);
    }
    //endregion

    //region Public methods
    public void fillViewWithData(StoreSubscriptionOwnedItemViewAdapter storeSubscriptionOwnedItemViewAdapter) {
        titleTextView.setText(storeSubscriptionOwnedItemViewAdapter.title);
        offerTextView.setText(storeSubscriptionOwnedItemViewAdapter.offerTitle);
        startDateTextView.setText(storeSubscriptionOwnedItemViewAdapter.startDate);
        nextRenewalTextView.setText(storeSubscriptionOwnedItemViewAdapter.renewalTitle);
        renewalDateTextView.setText(storeSubscriptionOwnedItemViewAdapter.renewalDate);
        renewalPriceTextView.setText(storeSubscriptionOwnedItemViewAdapter.price);

        // Clears the rows and spacers from any previous call, so calling this method again
        // replaces the list instead of appending to it.
        offersView.removeAllViewsInLayout();

        // With no offers, both the label and the list are GONE, and onMeasure and onLayout then
        // skip them entirely.
        if (storeSubscriptionOwnedItemViewAdapter.storeOfferItemViewAdapters.isEmpty()) {
            changeOfferTextView.setVisibility(GONE);
            offersView.setVisibility(GONE);
        } else {
            changeOfferTextView.setVisibility(VISIBLE);
            offersView.setVisibility(VISIBLE);

            for (StoreOfferItemView.StoreOfferItemViewAdapter storeOfferItemViewAdapter : storeSubscriptionOwnedItemViewAdapter.storeOfferItemViewAdapters) {
                StoreOfferItemView storeOfferItemView = new StoreOfferItemView(getContext());
                storeOfferItemView.bindAdapterToView(storeOfferItemViewAdapter);
                storeOfferItemView.getActionTextView().setOnClickListener(onClickListener);
                offersView.addView(storeOfferItemView);
                // Every row is followed by a 7dp spacer, including the last row, whose spacer is
                // swapped out after the loop.
                addSpaceWithHeightDp(7);
            }

            // Removes the trailing 7dp spacer and closes the list with a 2dp one. For two offers
            // the children become row, 7dp, row, 2dp. This relies on the non-empty branch having
            // added at least one row.
            offersView.removeViewAt(offersView.getChildCount() - 1);
            addSpaceWithHeightDp(2);
        }
    }

    /**
     * Spacers have a fixed 100dp width; only the height varies. The values are converted from dp
     * to pixels so the gaps scale with screen density.
     */
    private void addSpaceWithHeightDp(int heightDp) {
        Space space = new Space(getContext());
        space.setLayoutParams(new ViewGroup.LayoutParams(convertDpToPx(getContext(), 100), convertDpToPx(getContext(), heightDp)));
        offersView.addView(space);
    }

    /**
     * Only a weak reference is kept, so the caller must hold the callback itself for clicks to
     * keep being delivered.
     */
    public void setActionButtonCallback(ActionButtonCallback actionButtonCallback) {
        actionButtonCallbackWeakReference = new WeakReference<>(actionButtonCallback);
    }
    //endregion

    //region Overridden methods
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);

        // From here on, width is the card's width, which is 20dp narrower than the space offered.
        // For example, with 360px offered at a density of 1, the card is 340px wide and sits 10dp
        // from each edge once centred in onLayout.
        width -= convertDpToPx(getContext(), 20);

        // The title and the change-offer label may use up to 90% of the full width, not the card
        // width, so they can be wider than the card.
        titleTextView.measure(MeasureSpec.makeMeasureSpec((width + convertDpToPx(getContext(), 20)) * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // These text views are measured with no size limit and take their natural size, so their
        // text is not wrapped to the card width.
        offerTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The start date may use up to 90% of the card width minus 15dp. For a 340px card that is
        // 306 - 15 = 291px. The separator is exactly 80% of the card width (272px) and 1dp tall.
        startDateTextView.measure(MeasureSpec.makeMeasureSpec(width * 9 / 10 - convertDpToPx(getContext(), 15), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        separatorView.measure(MeasureSpec.makeMeasureSpec(width * 8 / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));
        nextRenewalTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        renewalDateTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        renewalDateTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        renewalPriceTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        renewalPriceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The card height is the sum of its text rows and the separator, plus 105dp. The gaps
        // onLayout places inside the card add up to 15+5+15+15+15+5+15+5 = 90dp, which leaves 15dp
        // below the price. The title is not part of this sum because it sits above the card.
        int cardViewHeight = offerTextView.getMeasuredHeight()
                + startDateTextView.getMeasuredHeight()
                + separatorView.getMeasuredHeight()
                + nextRenewalTextView.getMeasuredHeight()
                + renewalDateTitleTextView.getMeasuredHeight()
                + renewalDateTextView.getMeasuredHeight()
                + renewalPriceTitleTextView.getMeasuredHeight()
                + renewalPriceTextView.getMeasuredHeight()
                + convertDpToPx(getContext(), 105);
        cardView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cardViewHeight, MeasureSpec.EXACTLY));

        // The offers section is measured only while it is visible, which keeps its stale sizes
        // from affecting the height.
        if (offersView.getVisibility() == VISIBLE) {
            changeOfferTextView.measure(MeasureSpec.makeMeasureSpec((width + convertDpToPx(getContext(), 20)) * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            offersView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // The 42dp covers the 15dp above the title and the 15dp between the title and the card,
        // with the remainder below the card.
        int height = titleTextView.getMeasuredHeight() + cardView.getMeasuredHeight() + convertDpToPx(getContext(), 42);

        if (offersView.getVisibility() == VISIBLE) {
            // The 30dp matches the two 15dp gaps in onLayout: card to label, and label to list.
            height += changeOfferTextView.getMeasuredHeight() + offersView.getMeasuredHeight() + convertDpToPx(getContext(), 30);
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width + convertDpToPx(getContext(), 20), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left;
        int top;

        int width = r - l;

        // Views laid out with (width - childWidth) / 2 are centred horizontally: the title, the
        // card, the separator, the label and the list.
        left = (width - titleTextView.getMeasuredWidth()) / 2;
        top = convertDpToPx(getContext(), 15);
        titleTextView.layout(left, top, left + titleTextView.getMeasuredWidth(), top + titleTextView.getMeasuredHeight());

        left = (width - cardView.getMeasuredWidth()) / 2;
        top = titleTextView.getBottom() + convertDpToPx(getContext(), 15);
        cardView.layout(left, top, left + cardView.getMeasuredWidth(), top + cardView.getMeasuredHeight());

        // The card's text rows are left-aligned at 15dp inside the card's left edge. Each row's
        // top is derived from the bottom of the row above, so the order of these layout calls
        // matters.
        left = cardView.getLeft() + convertDpToPx(getContext(), 15);
        top = cardView.getTop() + convertDpToPx(getContext(), 15);
        offerTextView.layout(left, top, left + offerTextView.getMeasuredWidth(), top + offerTextView.getMeasuredHeight());

        left = cardView.getLeft() + convertDpToPx(getContext(), 15);
        top = offerTextView.getBottom() + convertDpToPx(getContext(), 5);
        startDateTextView.layout(left, top, left + startDateTextView.getMeasuredWidth(), top + startDateTextView.getMeasuredHeight());

        left = (width - separatorView.getMeasuredWidth()) / 2;
        top = startDateTextView.getBottom() + convertDpToPx(getContext(), 15);
        separatorView.layout(left, top, left + separatorView.getMeasuredWidth(), top + separatorView.getMeasuredHeight());

        left = cardView.getLeft() + convertDpToPx(getContext(), 15);
        top = separatorView.getBottom() + convertDpToPx(getContext(), 15);
        nextRenewalTextView.layout(left, top, left + nextRenewalTextView.getMeasuredWidth(), top + nextRenewalTextView.getMeasuredHeight());

        left = cardView.getLeft() + convertDpToPx(getContext(), 15);
        top = nextRenewalTextView.getBottom() + convertDpToPx(getContext(), 15);
        renewalDateTitleTextView.layout(left, top, left + renewalDateTitleTextView.getMeasuredWidth(), top + renewalDateTitleTextView.getMeasuredHeight());

        left = cardView.getLeft() + convertDpToPx(getContext(), 15);
        top = renewalDateTitleTextView.getBottom() + convertDpToPx(getContext(), 5);
        renewalDateTextView.layout(left, top, left + renewalDateTextView.getMeasuredWidth(), top + renewalDateTextView.getMeasuredHeight());

        left = cardView.getLeft() + convertDpToPx(getContext(), 15);
        top = renewalDateTextView.getBottom() + convertDpToPx(getContext(), 15);
        renewalPriceTitleTextView.layout(left, top, left + renewalPriceTitleTextView.getMeasuredWidth(), top + renewalPriceTitleTextView.getMeasuredHeight());

        left = cardView.getLeft() + convertDpToPx(getContext(), 15);
        top = renewalPriceTitleTextView.getBottom() + convertDpToPx(getContext(), 5);
        renewalPriceTextView.layout(left, top, left + renewalPriceTextView.getMeasuredWidth(), top + renewalPriceTextView.getMeasuredHeight());

        // When there are no offers, the label and the list keep their old bounds and are not
        // positioned.
        if (offersView.getVisibility() != VISIBLE) return;

        left = (width - changeOfferTextView.getMeasuredWidth()) / 2;
        top = cardView.getBottom() + convertDpToPx(getContext(), 15);
        changeOfferTextView.layout(left, top, left + changeOfferTextView.getMeasuredWidth(), top + changeOfferTextView.getMeasuredHeight());

        left = (width - offersView.getMeasuredWidth()) / 2;
        top = changeOfferTextView.getBottom() + convertDpToPx(getContext(), 15);
        offersView.layout(left, top, left + offersView.getMeasuredWidth(), top + offersView.getMeasuredHeight());
    }
    //endregion

    //region Adapter
    public static class StoreSubscriptionOwnedItemViewAdapter {
        /**
         * A plain data holder that a caller fills before passing it to fillViewWithData. startDate
         * is a Spannable so it can carry styled text. The renewal date and price headings are not
         * fields here, so those two views keep the text they were given by the inflated layout.
         */
        public String title;
        public String offerTitle;
        public Spannable startDate;
        public String renewalTitle;
        public String renewalDate;
        public String price;
        /**
         * Final and initially empty, so callers add offers to it rather than replacing it. An
         * empty list hides the whole offers section.
         */
        public final List<StoreOfferItemView.StoreOfferItemViewAdapter> storeOfferItemViewAdapters = new ArrayList<>();
    }
    //endregion
}
