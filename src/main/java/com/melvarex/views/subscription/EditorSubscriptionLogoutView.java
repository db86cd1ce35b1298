/*
 * Lays out an account header and a list of subscription item cards by hand, measuring and placing
 * each child itself. fillViewWithData writes the texts and rebuilds the cards from the adapter's
 * list. The next measure pass sizes the colored band from the header children, and the whole view
 * from the stacked sections. Layout works upward from the logout button, which straddles the
 * band's bottom edge, then downward for the title row, the description and the cards. A weakly
 * held callback receives clicks on the logout button.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends ViewGroup directly, so the onMeasure and onLayout below are the only sizing and
 * placement its children get.
 */
public class EditorSubscriptionLogoutView extends ViewGroup {

    private View coloredBackgroundView;
    private View blackAlphaBackgroundView;

    private ImageView iconImageView;

    private TextView connectedTextView;

    private TextView accountNameTextView;

    private TextView logoutTextView;

    private TextView titleTextView;
    private View separatorView;

    private TextView descriptionTextView;

    private LinearLayoutCompat cardViewsLinearLayout;

    /**
     * Weak like the login view's reference, so the host must keep the callback alive itself.
     */
    private WeakReference<EditorSubscriptionLogoutViewCallback> editorSubscriptionLogoutViewCallbackWeakReference;

    public EditorSubscriptionLogoutView(Context context) {
        super(context);
    }

    public EditorSubscriptionLogoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorSubscriptionLogoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        coloredBackgroundView = findViewById(R.id.colored_view);
        blackAlphaBackgroundView = findViewById(R.id.black_alpha_view);

        iconImageView = findViewById(R.id.icon_image_view);
        connectedTextView = findViewById(R.id.connected_text_view);
        accountNameTextView = findViewById(R.id.account_name_text_view);

        logoutTextView = findViewById(R.id.logout_button);
        logoutTextView.setOnClickListener(onClickListener);

        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        descriptionTextView = findViewById(R.id.description_text_view);

        cardViewsLinearLayout = findViewById(R.id.linear_layout);

        // An empty reference lets the click listener call get() before any callback is set.
        editorSubscriptionLogoutViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Removes the old cards first so that refilling does not duplicate them. Each item becomes a
     * card at least 55 dp tall, followed by a 10 dp spacer; an empty list leaves the container
     * empty.
     */
    public void fillViewWithData(EditorSubscriptionLogoutViewAdapter editorSubscriptionLogoutViewAdapter) {
        accountNameTextView.setText(editorSubscriptionLogoutViewAdapter.accountName);
        titleTextView.setText(editorSubscriptionLogoutViewAdapter.title);
        descriptionTextView.setText(editorSubscriptionLogoutViewAdapter.description);

        cardViewsLinearLayout.removeAllViews();
        for (EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter adapter : editorSubscriptionLogoutViewAdapter.editorSubscriptionItemViewAdapterList) {
            EditorSubscriptionItemView view = new EditorSubscriptionItemView(getContext());
            view.fillViewWithData(adapter);
            view.setMinimumHeight(Utils.convertDpToPx(getContext(), 55));
            cardViewsLinearLayout.addView(view);

            Space space = new Space(getContext());
            space.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Utils.convertDpToPx(getContext(), 10)));
            cardViewsLinearLayout.addView(space);
        }
    }

    public void setEditorSubscriptionLogoutViewCallback(EditorSubscriptionLogoutViewCallback editorSubscriptionLogoutViewCallback) {
        this.editorSubscriptionLogoutViewCallbackWeakReference = new WeakReference<>(editorSubscriptionLogoutViewCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size of the width spec is used and its mode is ignored; the height spec is not
        // read at all.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int minimumHeight = getMinimumHeight();

        // Header children are measured unconstrained, so they take their natural size whatever the
        // available width.
        iconImageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        connectedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        accountNameTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        logoutTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The band holds the icon, the connected label and the account name, plus half the logout
        // button and 40 dp for the gaps; onLayout then leaves the button's other half below the
        // band.
        int coloredViewHeight = iconImageView.getMeasuredHeight() + connectedTextView.getMeasuredHeight() + accountNameTextView.getMeasuredHeight() + logoutTextView.getMeasuredHeight() / 2 + Utils.convertDpToPx(getContext(), 40);
        coloredBackgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coloredViewHeight, MeasureSpec.EXACTLY));
        // The overlay is measured at full width, and its height spec reuses its current measured
        // height; onLayout gives it the band's bounds either way.
        blackAlphaBackgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(blackAlphaBackgroundView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Leaves room for the 10 dp left inset, a 10 dp gap after the title and 10 dp at the right
        // edge. Example at 3 px per dp: a 1080 px width and a 300 px title give 1080 − 300 − 90 =
        // 690 px.
        int separatorViewWidth = width - titleTextView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 30);
        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));
        // The description wraps within the width minus 20 dp, which is its 10 dp inset on each
        // side.
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(width - Utils.convertDpToPx(getContext(), 20), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The cards span the full width and grow to their content height.
        cardViewsLinearLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Adds the band, the connected label, the title row, the description and the cards, plus
        // 50 dp of spacing, then raises the result to the minimum height if it is shorter.
        int totalViewHeight = coloredBackgroundView.getMeasuredHeight() + connectedTextView.getMeasuredHeight() + titleTextView.getMeasuredHeight() + descriptionTextView.getMeasuredHeight() + cardViewsLinearLayout.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 50);
        totalViewHeight = totalViewHeight > minimumHeight ? totalViewHeight : minimumHeight;

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(totalViewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;

        int coloredBackgroundViewWidth = coloredBackgroundView.getMeasuredWidth();
        int coloredBackgroundViewHeight = coloredBackgroundView.getMeasuredHeight();
        coloredBackgroundView.layout(0, 0, coloredBackgroundViewWidth, coloredBackgroundViewHeight);
        blackAlphaBackgroundView.layout(0, 0, coloredBackgroundViewWidth, coloredBackgroundViewHeight);

        // Centers the button horizontally and places its top half its height above the band's
        // bottom, so the button's middle lies on the band's edge.
        int logoutTextViewLeft = (width - logoutTextView.getMeasuredWidth()) / 2;
        int logoutTextViewTop = coloredBackgroundView.getBottom() - logoutTextView.getMeasuredHeight() / 2;
        int logoutTextViewRight = logoutTextViewLeft + logoutTextView.getMeasuredWidth();
        int logoutTextViewBottom = logoutTextViewTop + logoutTextView.getMeasuredHeight();
        logoutTextView.layout(logoutTextViewLeft, logoutTextViewTop, logoutTextViewRight, logoutTextViewBottom);

        // The account name, connected label and icon are stacked upward from the button, each
        // centered horizontally with its bottom 10 dp above the top of the child below it, so they
        // must be placed in this order.
        int accountNameTextViewLeft = (width - accountNameTextView.getMeasuredWidth()) / 2;
        int accountNameTextViewRight = accountNameTextViewLeft + accountNameTextView.getMeasuredWidth();
        int accountNameTextViewBottom = logoutTextView.getTop() - Utils.convertDpToPx(getContext(), 10);
        int accountNameTextViewTop = accountNameTextViewBottom - accountNameTextView.getMeasuredHeight();
        accountNameTextView.layout(accountNameTextViewLeft, accountNameTextViewTop, accountNameTextViewRight, accountNameTextViewBottom);

        int connectedTextViewLeft = (width - connectedTextView.getMeasuredWidth()) / 2;
        int connectedTextViewRight = connectedTextViewLeft + connectedTextView.getMeasuredWidth();
        int connectedTextViewBottom = accountNameTextView.getTop() - Utils.convertDpToPx(getContext(), 10);
        int connectedTextViewTop = connectedTextViewBottom - connectedTextView.getMeasuredHeight();
        connectedTextView.layout(connectedTextViewLeft, connectedTextViewTop, connectedTextViewRight, connectedTextViewBottom);

        int iconImageViewLeft = (width - iconImageView.getMeasuredWidth()) / 2;
        int iconImageViewRight = iconImageViewLeft + iconImageView.getMeasuredWidth();
        int iconImageViewBottom = connectedTextView.getTop() - Utils.convertDpToPx(getContext(), 10);
        int iconImageViewTop = iconImageViewBottom - iconImageView.getMeasuredHeight();
        iconImageView.layout(iconImageViewLeft, iconImageViewTop, iconImageViewRight, iconImageViewBottom);

        // The title row starts 10 dp from the left edge, one logout-button height below the
        // button's bottom.
        int titleTextViewLeft = Utils.convertDpToPx(getContext(), 10);
        int titleTextViewTop = logoutTextView.getBottom() + logoutTextView.getMeasuredHeight();
        int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
        int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

        // The 1 dp separator starts 10 dp to the right of the title, with its top at the title's
        // vertical middle.
        int separatorViewLeft = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        int separatorViewTop = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
        int separatorViewRight = separatorViewLeft + separatorView.getMeasuredWidth();
        int separatorViewBottom = separatorViewTop + separatorView.getMeasuredHeight();
        separatorView.layout(separatorViewLeft, separatorViewTop, separatorViewRight, separatorViewBottom);

        // The description shares the title's left edge and sits 10 dp below it.
        int descriptionTextViewLeft = titleTextView.getLeft();
        int descriptionTextViewTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int descriptionTextViewRight = descriptionTextViewLeft + descriptionTextView.getMeasuredWidth();
        int descriptionTextViewBottom = descriptionTextViewTop + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(descriptionTextViewLeft, descriptionTextViewTop, descriptionTextViewRight, descriptionTextViewBottom);

        // The cards are centered horizontally and start 10 dp below the description.
        int linearLayoutLeft = (width - cardViewsLinearLayout.getMeasuredWidth()) / 2;
        int linearLayoutTop = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int linearLayoutRight = linearLayoutLeft + cardViewsLinearLayout.getMeasuredWidth();
        int linearLayoutBottom = linearLayoutTop + cardViewsLinearLayout.getMeasuredHeight();
        cardViewsLinearLayout.layout(linearLayoutLeft, linearLayoutTop, linearLayoutRight, linearLayoutBottom);
    }

    /**
     * Registered only on the logout button, and does nothing while no callback is set.
     */
    private final View.OnClickListener onClickListener = view -> {
        if (editorSubscriptionLogoutViewCallbackWeakReference.get() != null) {
            editorSubscriptionLogoutViewCallbackWeakReference.get().onLogoutButtonClicked();
        }
    };

    public interface EditorSubscriptionLogoutViewCallback {
        void onLogoutButtonClicked();
    }

    /**
     * The card list is final and created empty, so callers add to it rather than replace it;
     * fillViewWithData reads the whole list on each call.
     */
    public static class EditorSubscriptionLogoutViewAdapter {
        public String accountName;
        public String title;
        public Spannable description;
        public final List<EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter> editorSubscriptionItemViewAdapterList = new ArrayList<>();
    }
}
