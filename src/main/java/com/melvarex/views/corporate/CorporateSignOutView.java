/*
 * Shows a signed-in corporate account as a colored header and, below it, either a loading spinner
 * or a description with a list of account rows. The header holds an icon, two text lines and a
 * logout button. The children come from the inflated layout in onFinishInflate. fillViewWithData
 * fills the texts and rebuilds the list, and setLoaderVisible switches between the spinner and
 * that content. onMeasure sizes the header from its children, and onLayout stacks the header
 * upward from the logout button, whose center sits on the header's bottom edge. Logout taps reach
 * the owner through a weakly held callback.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A ViewGroup that sizes and places its children by hand, so every position comes only from the
 * arithmetic in onMeasure and onLayout.
 */
public class CorporateSignOutView extends ViewGroup {
    private View coloredBackgroundView;
    private View blackAlphaBackgroundView;
    private ImageView iconImageView;
    private TextView connectedTextView;
    private TextView accountNameTextView;
    private TextView logoutTextView;
    private ProgressBar loadingSpinner;
    private TextView descriptionTextView;
    private LinearLayoutCompat cardViewsLinearLayout;

    /**
     * Held weakly so this view does not keep its owner alive. The owner must keep its own
     * reference to the callback, otherwise get() returns null once the callback is collected and
     * taps are ignored.
     */
    private WeakReference<CorporateSignOutViewCallback> corporateSignOutViewCallbackWeakReference;

    /**
     * Forwards logout taps only while the callback is still reachable. The listener is attached in
     * onFinishInflate just before the reference is created there, so the reference exists whenever
     * a tap can arrive.
     */
    private final OnClickListener onClickListener = view -> {
        if(corporateSignOutViewCallbackWeakReference.get() != null) {
            corporateSignOutViewCallbackWeakReference.get().onLogoutButtonClicked();
        }
    };

    public CorporateSignOutView(Context context) {
        super(context);
    }

    public CorporateSignOutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CorporateSignOutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coloredBackgroundView = this.findViewById(R.id.colored_view);
        blackAlphaBackgroundView = this.findViewById(R.id.black_alpha_view);
        iconImageView = this.findViewById(R.id.icon_image_view);
        connectedTextView = this.findViewById(R.id.connected_text_view);
        accountNameTextView = this.findViewById(R.id.account_name_text_view);
        logoutTextView = this.findViewById(R.id.logout_button);
        logoutTextView.setOnClickListener(onClickListener);
        loadingSpinner = this.findViewById(R.id.content_loading_spinner);
        descriptionTextView = this.findViewById(R.id.description_text_view);
        cardViewsLinearLayout = this.findViewById(R.id.linear_layout);
        corporateSignOutViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Copies the account name and description, then discards all previous rows and builds new
     * ones, so calling it again replaces the rows rather than appending. Each adapter entry adds
     * two children: an item view at least 55dp tall and a 10dp Space. Three entries therefore give
     * six children, with a gap after the last row too, and an empty list leaves the container
     * empty.
     */
    public void fillViewWithData(CorporateSignOutViewAdapter corporateSignOutViewAdapter) {
        accountNameTextView.setText(corporateSignOutViewAdapter.accountName);
        descriptionTextView.setText(corporateSignOutViewAdapter.description);
        // Must run before the loop, otherwise rows from an earlier call would stay in the
        // container.
        cardViewsLinearLayout.removeAllViews();

        for(CorporateAccountItemView.CorporateAccountItemViewAdapter corporateAccountItemViewAdapter
                : corporateSignOutViewAdapter.corporateAccountItemViewAdapterList) {
            CorporateAccountItemView corporateAccountItemView = new CorporateAccountItemView(getContext());
            corporateAccountItemView.fillViewWithData(corporateAccountItemViewAdapter);
            corporateAccountItemView.setMinimumHeight(Utils.convertDpToPx(getContext(), 55));
            cardViewsLinearLayout.addView(corporateAccountItemView);

            Space space = new Space(getContext());
            space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDpToPx(getContext(), 10)));
            cardViewsLinearLayout.addView(space);
        }
    }

    /**
     * Replaces any earlier callback, and passing null makes the logout button do nothing.
     */
    public void setCorporateSignOutViewCallback(CorporateSignOutViewCallback corporateSignOutViewCallback) {
        corporateSignOutViewCallbackWeakReference = new WeakReference<>(corporateSignOutViewCallback);
    }

    /**
     * The visibility chosen here also decides which branch onLayout takes, because onLayout checks
     * the spinner. A visible spinner means only the spinner is placed below the header; a hidden
     * spinner means the description and cards are placed instead.
     */
    public void setLoaderVisible(boolean visible) {
        if (visible) {
            loadingSpinner.setVisibility(VISIBLE);
            descriptionTextView.setVisibility(GONE);
            cardViewsLinearLayout.setVisibility(GONE);
        } else {
            loadingSpinner.setVisibility(GONE);
            descriptionTextView.setVisibility(VISIBLE);
            cardViewsLinearLayout.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size of the width spec is read and its mode is ignored, so the view always
        // takes the full offered width.
        int usableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int minimumHeight = getMinimumHeight();

        // The header children are measured unconstrained at their natural size, because their
        // heights feed the header height and onLayout centers them horizontally.
        iconImageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        connectedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        accountNameTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        logoutTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The header height covers the icon, the connected text, the account name, half the logout
        // button and 40dp of padding, which leaves 10dp above the icon after onLayout's three 10dp
        // gaps. Example with an icon of 48, texts of 20 and 30, a logout button of 40 and 1px per
        // dp: 48 + 20 + 30 + 20 + 40 = 158.
        int coloredViewHeight = iconImageView.getMeasuredHeight() + connectedTextView.getMeasuredHeight() +
                accountNameTextView.getMeasuredHeight() + logoutTextView.getMeasuredHeight()/2 + Utils.convertDpToPx(getContext(), 40);
        coloredBackgroundView.measure(MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(coloredViewHeight, MeasureSpec.EXACTLY));

        // The overlay takes the full width and the height it already had; onLayout then places it
        // in the colored header's rectangle anyway.
        blackAlphaBackgroundView.measure(MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(blackAlphaBackgroundView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        loadingSpinner.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The description is limited to the width minus 20dp, which matches the 10dp left offset
        // onLayout gives it and leaves 10dp on the right.
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(usableWidth - Utils.convertDpToPx(getContext(), 20), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        cardViewsLinearLayout.measure(MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The total adds the header, the description, the card list, a second connected-text
        // height and 50dp of margin, then is raised to the minimum height if smaller. The
        // description and cards are counted even while the spinner replaces them.
        int height = coloredBackgroundView.getMeasuredHeight() + connectedTextView.getMeasuredHeight() +
                descriptionTextView.getMeasuredHeight() + cardViewsLinearLayout.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 50);
        if(height < minimumHeight) {
            height = minimumHeight;
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int headerLeft;
        int headerTop;
        int headerBottom;

        int cardsLeft;
        int logoutTextViewWidth;
        int logoutTextViewHeight;

        int width = r - l;

        // Both backgrounds fill the header rectangle at the top left; the overlay uses the colored
        // view's measured size, not its own.
        coloredBackgroundView.layout(0, 0,
                coloredBackgroundView.getMeasuredWidth(), coloredBackgroundView.getMeasuredHeight());
        blackAlphaBackgroundView.layout(0, 0,
                coloredBackgroundView.getMeasuredWidth(), coloredBackgroundView.getMeasuredHeight());

        // Despite their names, these variables hold the left and top of the logout button. The
        // button is centered horizontally, and its top sits half its height above the header
        // bottom, so it straddles the edge. With a header bottom of 158 and a button height of 40,
        // the top is 138 and the bottom is 178.
        logoutTextViewWidth = (width - logoutTextView.getMeasuredWidth()) / 2;
        logoutTextViewHeight = (coloredBackgroundView.getBottom() - logoutTextView.getMeasuredHeight()/2);
        logoutTextView.layout(logoutTextViewWidth, logoutTextViewHeight,
                logoutTextViewWidth + logoutTextView.getMeasuredWidth(), logoutTextViewHeight + logoutTextView.getMeasuredHeight());

        // The header texts and the icon are stacked upward from the logout button, each centered
        // horizontally and placed 10dp above the top of the one before. Continuing the example:
        // the account name spans 98 to 128, the connected text 68 to 88 and the icon 10 to 58.
        headerLeft = (width - accountNameTextView.getMeasuredWidth()) / 2;
        headerBottom = logoutTextView.getTop() - Utils.convertDpToPx(getContext(), 10);
        headerTop = headerBottom - accountNameTextView.getMeasuredHeight();
        accountNameTextView.layout(headerLeft, headerTop,
                headerLeft + accountNameTextView.getMeasuredWidth(), headerBottom);

        headerLeft = (width - connectedTextView.getMeasuredWidth()) / 2;
        headerBottom = accountNameTextView.getTop() - Utils.convertDpToPx(getContext(), 10);
        headerTop = headerBottom - connectedTextView.getMeasuredHeight();
        connectedTextView.layout(headerLeft, headerTop,
                headerLeft + connectedTextView.getMeasuredWidth(), headerBottom);

        headerLeft = (width - iconImageView.getMeasuredWidth()) / 2;
        headerBottom = connectedTextView.getTop() - Utils.convertDpToPx(getContext(), 10);
        headerTop = headerBottom - iconImageView.getMeasuredHeight();
        iconImageView.layout(headerLeft, headerTop,
                headerLeft + iconImageView.getMeasuredWidth(), headerBottom);

        // The content starts one button height below the logout button's bottom, which is 218 in
        // the example, and the spinner's visibility chooses what is placed there.
        if(loadingSpinner.getVisibility() == VISIBLE) {
            int loaderLeft = (width - loadingSpinner.getMeasuredWidth())/2;
            logoutTextViewHeight = (logoutTextView.getBottom() + logoutTextView.getMeasuredHeight());
            loadingSpinner.layout(loaderLeft, logoutTextViewHeight,
                    loaderLeft + loadingSpinner.getMeasuredWidth(), logoutTextViewHeight + loadingSpinner.getMeasuredHeight());
        } else {
            // The description goes 10dp from the left at that top; the variables are reused here
            // as coordinates, not sizes.
            logoutTextViewWidth = Utils.convertDpToPx(getContext(), 10);
            logoutTextViewHeight = (logoutTextView.getBottom() + logoutTextView.getMeasuredHeight());
            descriptionTextView.layout(logoutTextViewWidth, logoutTextViewHeight,
                    logoutTextViewWidth + descriptionTextView.getMeasuredWidth(), logoutTextViewHeight + descriptionTextView.getMeasuredHeight());

            cardsLeft = (width - cardViewsLinearLayout.getMeasuredWidth()) / 2;
            // The card list starts 10dp below the description and spans its measured height. It is
            // centered horizontally, which gives a left of 0 when it was measured at the view's
            // full width.
            logoutTextViewWidth = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
            logoutTextViewHeight = logoutTextViewWidth + cardViewsLinearLayout.getMeasuredHeight();
            cardViewsLinearLayout.layout(cardsLeft, logoutTextViewWidth,
                    cardsLeft + cardViewsLinearLayout.getMeasuredWidth(), logoutTextViewHeight);
        }
    }

    /**
     * A data holder read by fillViewWithData. The list is final and starts empty, so callers add
     * entries to it rather than replace it.
     */
    public static class CorporateSignOutViewAdapter {
        public String accountName;
        public Spannable description;
        public final List<CorporateAccountItemView.CorporateAccountItemViewAdapter> corporateAccountItemViewAdapterList = new ArrayList<>();
    }

    /**
     * Interface to inform if the button has been clicked
     */
    public interface CorporateSignOutViewCallback {
        /**
         * Called on each logout tap while the callback is still reachable.
         */
        void onLogoutButtonClicked();
    }
}
