/*
 * Shows a white card with a title, a separator line, an optional "more" button and a horizontally
 * scrolling, start-snapping list of issue covers. The card measures and places these children by
 * hand. fillViewWithData copies the covers of a HorizontalCoverListAdapter into one list that the
 * widget creates once and shares with IssuesHorizontalRecyclerAdapter. That list is then changed
 * in place and the recycler adapter is notified. Taps on the more button and on list items go to a
 * weakly held callback, together with the tag stored under view_tag_key. Spacing between covers
 * comes from an EqualSpacingItemDecoration fixed to HORIZONTAL mode.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesHorizontalRecyclerAdapter;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverSize;
import com.melvarex.views.cover.IssueCoverView;
import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HorizontalCoverListWidget extends MaterialCardView {

    private TextView moreButtonView;
    private TextView titleTextView;
    private View separatorView;
    private RecyclerView recyclerView;
    private CoverSize coverSize;

    private HorizontalCoverListAdapter horizontalCoverListAdapter;
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    private IssuesHorizontalRecyclerAdapter issuesHorizontalRecyclerAdapter;

    /**
     * Held weakly, so the widget does not keep its listener alive. initView sets an empty
     * reference so that get() can be called before any callback is assigned.
     */
    private WeakReference<HorizontalCoverListCallback> horizontalCoverListCallbackWeakReference;

    /**
     * A tag must be set under view_tag_key before a click arrives, because toString is called on
     * it directly.
     */
    private final View.OnClickListener onClickListener = v -> {
        if(horizontalCoverListCallbackWeakReference.get() != null) {
            String tag = getTag(R.string.view_tag_key).toString();
            horizontalCoverListCallbackWeakReference.get().onPlusButtonClicked(tag);
        }
    };
    /**
     * Item taps are found by a touch listener on the RecyclerView rather than by the item views.
     * Long presses are ignored.
     */
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if(horizontalCoverListCallbackWeakReference.get() != null) {
                String tag = getTag(R.string.view_tag_key).toString();
                horizontalCoverListCallbackWeakReference.get().onItemClickedAtIndex(tag, position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {}
    };


    public HorizontalCoverListWidget(Context context) {
        super(context);
        initView();
        addHorizontalSpacingBetweenCovers();
    }

    /**
     * Reads the title, the more-button visibility (visible by default) and a cover size index (1
     * by default). An index outside CoverSize.values() keeps the NORMAL value set in initView.
     */
    public HorizontalCoverListWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalCoverListWidget, 0, 0);
        try {
            titleTextView.setText(a.getString(R.styleable.HorizontalCoverListWidget_widgetTitle));
            boolean moreButtonIsDisplayed = a.getBoolean(R.styleable.HorizontalCoverListWidget_moreButtonVisible, true);
            moreButtonView.setVisibility(moreButtonIsDisplayed ? VISIBLE : GONE);

            int coverSizeValue = a.getInt(R.styleable.HorizontalCoverListWidget_coverSize, 1);
            if(coverSizeValue >= 0 && coverSizeValue < CoverSize.values().length)
                coverSize = CoverSize.values()[coverSizeValue];

        } finally {
            a.recycle();
        }
        addHorizontalSpacingBetweenCovers();
    }

    /**
     * This constructor neither reads attributes nor adds the cover spacing decoration.
     */
    public HorizontalCoverListWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Must run before any other setup, because every other method uses the fields assigned here.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.horizontal_cover_list_layout, this, true);
        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        moreButtonView = findViewById(R.id.more_covers_button);
        moreButtonView.setOnClickListener(onClickListener);
        setCardBackgroundColor(Color.WHITE);
        setCardElevation(Utils.convertDpToPx(getContext(),1));

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The one list instance handed to the recycler adapter. Later updates clear or set its
        // entries and never replace it, or the adapter would stop seeing changes.
        issueCoverViewAdaptersList = new ArrayList<>();

        issuesHorizontalRecyclerAdapter = new IssuesHorizontalRecyclerAdapter(issueCoverViewAdaptersList);
        recyclerView.setAdapter(issuesHorizontalRecyclerAdapter);

        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(),
                onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        StartSnapHelper startSnapHelper = new StartSnapHelper();
        startSnapHelper.attachToRecyclerView(recyclerView);

        coverSize = CoverSize.NORMAL;

        horizontalCoverListCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Uses 20dp between covers on phones and 35dp on tablets. Each call adds another decoration,
     * and offsets from several decorations add up, so it runs once per constructor.
     */
    private void addHorizontalSpacingBetweenCovers() {
        int spacing = Utils.convertDpToPx(getContext(), 20);
        if(getResources().getBoolean(R.bool.deviceIsATablet))
            spacing =  Utils.convertDpToPx(getContext(), 35);
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(spacing, EqualSpacingItemDecoration.HORIZONTAL));
    }

    public void setHorizontalCoverListCallback(HorizontalCoverListCallback horizontalCoverListCallback) {
        this.horizontalCoverListCallbackWeakReference = new WeakReference<>(horizontalCoverListCallback);
    }

    /**
     * Keeps the data object for getHorizontalCoverListAdapter. The title is replaced only when
     * non-empty, while the content description is always overwritten. The covers are copied, so
     * covers added to the data object afterwards appear only after another call.
     */
    public void fillViewWithData(HorizontalCoverListAdapter horizontalCoverListAdapter) {
        this.horizontalCoverListAdapter = horizontalCoverListAdapter;
        if(!Utils.isEmptyString(horizontalCoverListAdapter.title)) {
            titleTextView.setText(horizontalCoverListAdapter.title);
        }

        issuesHorizontalRecyclerAdapter.setShortcutViewShown(horizontalCoverListAdapter.isShortcutViewShown);

        setContentDescription(horizontalCoverListAdapter.accessibilityDescription);

        if(!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }

        issueCoverViewAdaptersList.addAll(horizontalCoverListAdapter.getCoverViewAdaptersList());
        // Rebinds every row, because the whole list may have changed.
        issuesHorizontalRecyclerAdapter.notifyDataSetChanged();
    }

    public HorizontalCoverListAdapter getHorizontalCoverListAdapter() {
        return horizontalCoverListAdapter;
    }

    /**
     * Replaces one entry in the shared list without notifying the recycler adapter. Call
     * refreshCoverAtIndex afterwards to rebind that row. An index outside the list makes
     * ArrayList.set throw.
     */
    public void updateViewAdapterAtIndex(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter, int viewPosition) {
        issueCoverViewAdaptersList.set(viewPosition, issueCoverViewAdapter);
    }

    public void refreshCoverAtIndex(int position) {
        issuesHorizontalRecyclerAdapter.notifyItemChanged(position);
    }

    /**
     * Returns null for a position that has no laid-out view. The cast relies on every row view
     * being an IssueCoverView.
     */
    public IssueCoverView getCoverViewAtIndex(int position) {
        Objects.requireNonNull(recyclerView.getLayoutManager());
        return (IssueCoverView) recyclerView.getLayoutManager().findViewByPosition(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The card is 97% of the available width. For example, 1000 px gives 970.
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = 97 * originalWidth / 100;

        // When the button is gone it is not measured, and its last measured width, 0 if it was
        // never measured, is what gets subtracted at 566.
        if(moreButtonView.getVisibility() == VISIBLE)
            moreButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The title may take at most 70% of the content width.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(7 * maxWidth/10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int marginSeparatorLineSize = Utils.convertDpToPx(getContext(), 35);
        // The separator fills what is left after the title, the button and a 35dp margin. For
        // example, with 970 px, a 300 px title, a 120 px button and a 70 px margin at density 2,
        // it is 480 px wide.
        separatorView.measure(MeasureSpec.makeMeasureSpec(maxWidth
                        - titleTextView.getMeasuredWidth() - moreButtonView.getMeasuredWidth() - marginSeparatorLineSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        // In portrait on a phone, the list height is the width divided by 1.8, so 970 gives 538.
        int recyclerViewHeight = (int) (maxWidth/1.8);

        if(getResources().getBoolean(R.bool.deviceIsATablet)  ||
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int numberOfColumns = getResources().getInteger(R.integer.number_of_columns_for_issues);
            // On tablets or in landscape, the height follows one column's width instead. The
            // integer division happens first: with 970 px and 4 columns, 242 × 1.236 gives 299.
            recyclerViewHeight = (int) ((maxWidth/numberOfColumns) * 1.236067977537906);
        }

        recyclerView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(recyclerViewHeight, MeasureSpec.EXACTLY));

        // The 50dp covers the 10dp title offset and the 25dp gap used in onLayout, plus 15dp below
        // the list.
        int h = titleTextView.getMeasuredHeight() + recyclerViewHeight + Utils.convertDpToPx(getContext(), 50);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    /**
     * Overrides the card's own child placement, so every child position comes from this method.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;

        if(moreButtonView.getVisibility() == VISIBLE) {
            // The button is placed 6dp from the right edge and 10dp from the top.
            int moreButtonViewRight = w - Utils.convertDpToPx(getContext(), 6);
            int moreButtonViewLeft = moreButtonViewRight - moreButtonView.getMeasuredWidth();
            int moreButtonViewTop = Utils.convertDpToPx(getContext(), 10);
            int moreButtonViewBottom = moreButtonViewTop + moreButtonView.getMeasuredHeight();
            moreButtonView.layout(moreButtonViewLeft, moreButtonViewTop, moreButtonViewRight, moreButtonViewBottom);
        }

        int titleTextViewLeft = Utils.convertDpToPx(getContext(), 15);
        int titleTextViewTop = Utils.convertDpToPx(getContext(), 10);
        // When the button is visible, the title is centred vertically on it, which depends on the
        // button having been laid out just above.
        if(moreButtonView.getVisibility() == VISIBLE)
            titleTextViewTop = moreButtonView.getTop() +
                    (moreButtonView.getMeasuredHeight() - titleTextView.getMeasuredHeight())/2;
        int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
        int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

        // Reads the title's laid-out bounds, so this must follow titleTextView.layout. The line
        // starts 10dp right of the title, at its vertical middle.
        int separatorViewLeft = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        int separatorViewTop = titleTextView.getTop() + titleTextView.getMeasuredHeight()/2;

        int separatorViewRight = separatorViewLeft + separatorView.getMeasuredWidth();
        int separatorViewBottom = separatorViewTop + separatorView.getMeasuredHeight();
        separatorView.layout(separatorViewLeft, separatorViewTop, separatorViewRight, separatorViewBottom);

        int recyclerViewLeft = 0;
        // The list starts at the card's left edge, 25dp below the title.
        int recyclerViewTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 25);
        int recyclerViewRight = recyclerViewLeft + recyclerView.getMeasuredWidth();
        int recyclerViewBottom = recyclerViewTop + recyclerView.getMeasuredHeight();
        recyclerView.layout(recyclerViewLeft, recyclerViewTop, recyclerViewRight, recyclerViewBottom);
    }

    /**
     * Collects covers through addCoverViewAdapter. getCoverViewAdaptersList returns the live list,
     * which fillViewWithData copies from.
     */
    public static class HorizontalCoverListAdapter {
        private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

        public String title;
        public boolean isShortcutViewShown;
        public String accessibilityDescription;

        public HorizontalCoverListAdapter() {
            this.issueCoverViewAdaptersList = new ArrayList<>();
        }

        public void addCoverViewAdapter(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter) {
            issueCoverViewAdaptersList.add(issueCoverViewAdapter);
        }


        public List<IssueCoverView.IssueCoverViewAdapter> getCoverViewAdaptersList() {
            return issueCoverViewAdaptersList;
        }
    }

    /**
     * Both methods receive the widget's tag. onItemClickedAtIndex also receives the adapter
     * position of the tapped cover.
     */
    public interface HorizontalCoverListCallback {
        void onPlusButtonClicked(String tag);
        void onItemClickedAtIndex(String tag, int position);
    }

}
