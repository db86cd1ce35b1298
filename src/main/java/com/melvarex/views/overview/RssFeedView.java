/*
 * Shows one feed as a white card holding a title, a separator line, a "more" button and a
 * horizontally scrolling list of item tiles. Each constructor inflates the card's layout into
 * itself and wires up the list, its adapter, the tap listener and the snap helper.
 * setFeedItemViewAdapterList copies new items into the list the adapter reads and refreshes it.
 * Taps on the "more" button report this view's tag, and taps on list items report their position,
 * both through a weakly held callback. onMeasure and onLayout size and place the children by hand
 * from the incoming width.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.RssFeedListHorizontalAdapter;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.melvarex.views.widget.StartSnapHelper;
import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RssFeedView extends MaterialCardView {

    public interface RssFeedViewCallback {
        void onPlusButtonClicked(String rssFeedTag);
        void onItemClickedAtIndex(int index);
    }

    private TextView moreButtonView;
    private TextView titleTextView;
    private View separatorView;
    private RecyclerView recyclerView;
    private RssFeedListHorizontalAdapter rssFeedListHorizontalAdapter;
    /**
     * The same list object the adapter was built with. Its contents are replaced in place and the
     * object itself is never swapped, so the adapter always reads current data.
     */
    private List<RssFeedItemViewAdapter> rssFeedItemViewAdapterList;

    /**
     * Weak, so the card does not keep the callback's owner alive; it starts as an empty reference
     * set in initView.
     */
    private WeakReference<RssFeedViewCallback> rssFeedViewCallbackWeakReference;

    private final View.OnClickListener onClickListener = v -> {
        if (rssFeedViewCallbackWeakReference.get() != null){
            // A tag must be set on this view before the button is tapped, since getTag() is
            // dereferenced; the callback receives its string form.
            String feedTag = getTag().toString();
            rssFeedViewCallbackWeakReference.get().onPlusButtonClicked(feedTag);
        }
    };

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The adapter position is passed through unchanged as the index; long clicks are
            // ignored.
            if (rssFeedViewCallbackWeakReference.get() != null) rssFeedViewCallbackWeakReference.get().onItemClickedAtIndex(position);
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    public RssFeedView(Context context) {
        super(context);
        initView();
    }

    public RssFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RssFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        // attachToRoot is true, so the inflated views become direct children of this card, which
        // the findViewById calls below rely on.
        LayoutInflater.from(getContext()).inflate(R.layout.overview_rss_feed_layout, this, true);

        titleTextView = findViewById(R.id.title_text_view);

        separatorView = findViewById(R.id.separator_line_view);

        moreButtonView = findViewById(R.id.more_rss_button);
        moreButtonView.setOnClickListener(onClickListener);

        setCardBackgroundColor(Color.WHITE);
        setCardElevation(Utils.convertDpToPx(getContext(), 1));

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Puts 15dp of horizontal space between items.
        RecyclerView.ItemDecoration itemDecoration = new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 15), EqualSpacingItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(itemDecoration);
        rssFeedItemViewAdapterList = new ArrayList<>();
        rssFeedListHorizontalAdapter = new RssFeedListHorizontalAdapter(rssFeedItemViewAdapterList);
        recyclerView.setAdapter(rssFeedListHorizontalAdapter);

        RecyclerView.OnItemTouchListener onItemTouchListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(onItemTouchListener);

        // Scrolling settles with an item aligned to the start.
        StartSnapHelper snapHelper = new StartSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        rssFeedViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setRssFeedViewCallback(RssFeedViewCallback rssFeedViewCallback) {
        this.rssFeedViewCallbackWeakReference = new WeakReference<>(rssFeedViewCallback);
    }

    public void setTitle(String feedTitle) {
        // An empty title is ignored and the previous text stays.
        if(!Utils.isEmptyString(feedTitle)) titleTextView.setText(feedTitle);
    }

    public void setAccessibilityDescription(String feedTitle) {
        // An empty value leaves any existing content description unchanged.
        if(Utils.isEmptyString(feedTitle)) return;
        setContentDescription(feedTitle);
    }

    public void setFeedItemViewAdapterList(List<RssFeedItemViewAdapter> rssFeedItemViewAdapterList) {
        // Clear then addAll, followed by a full rebind through notifyDataSetChanged; the caller's
        // list is copied, not kept.
        if (!this.rssFeedItemViewAdapterList.isEmpty()) this.rssFeedItemViewAdapterList.clear();
        this.rssFeedItemViewAdapterList.addAll(rssFeedItemViewAdapterList);
        rssFeedListHorizontalAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses 97% of the width spec's size and ignores its mode; for example, 1000 gives 970,
        // which caps the title at 970 * 7 / 10 = 679.
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec) * 97 / 100;

        if(moreButtonView.getVisibility() == VISIBLE) moreButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        titleTextView.measure(MeasureSpec.makeMeasureSpec(viewWidth * 7 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The separator takes the width left over after the title, the button and 35dp of gaps; a
        // title of 400px and a button of 120px on 970px leave 450px minus 35dp.
        int separatorViewWidth = viewWidth - titleTextView.getMeasuredWidth() - moreButtonView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 35);
        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        // By default the list is width / 1.8 tall, so 970 gives 538. On tablets it is the width
        // divided by the column count times GOLDEN_RATIO. On phones in landscape the default is
        // divided by GOLDEN_RATIO.
        int recyclerViewHeight = (int)(viewWidth / 1.8);

        if (getResources().getBoolean(R.bool.deviceIsATablet)){
            recyclerViewHeight = (int) (viewWidth / (getResources().getInteger(R.integer.standard_number_of_columns) * GenericConst.GOLDEN_RATIO));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerViewHeight = (int) (recyclerViewHeight / GenericConst.GOLDEN_RATIO);
        }

        recyclerView.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(recyclerViewHeight, MeasureSpec.EXACTLY));

        // The 40dp covers the title's 10dp top offset, the 15dp gap above the list and 15dp left
        // below it.
        int viewHeight = titleTextView.getMeasuredHeight() + recyclerViewHeight + Utils.convertDpToPx(getContext(), 40);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int viewWidth = r - l;

        int moreButtonRight, moreButtonLeft, moreButtonBottom, moreButtonTop;
        int titleTextLeft, titleTextTop, titleTextRight, titleTextBottom;
        int separatorLeft, separatorTop, separatorRight, separatorBottom;
        int recyclerViewLeft, recyclerViewTop, recyclerViewRight, recyclerViewBottom;

        if(moreButtonView.getVisibility() == VISIBLE){
            // Pinned 6dp from the right edge and 10dp from the top.
            moreButtonRight = viewWidth - Utils.convertDpToPx(getContext(), 6);
            moreButtonLeft = moreButtonRight - moreButtonView.getMeasuredWidth();
            moreButtonTop = Utils.convertDpToPx(getContext(), 10);
            moreButtonBottom = moreButtonTop + moreButtonView.getMeasuredHeight();
            moreButtonView.layout(moreButtonLeft, moreButtonTop, moreButtonRight, moreButtonBottom);
        }

        titleTextLeft = Utils.convertDpToPx(getContext(), 15);
        titleTextTop = Utils.convertDpToPx(getContext(), 10);
        // With the button visible, the title is centered vertically on the button instead of
        // sitting at 10dp.
        if (moreButtonView.getVisibility() == VISIBLE) titleTextTop = moreButtonView.getTop() + (moreButtonView.getMeasuredHeight() - titleTextView.getMeasuredHeight()) / 2;
        titleTextRight = titleTextLeft + titleTextView.getMeasuredWidth();
        titleTextBottom = titleTextTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextLeft, titleTextTop, titleTextRight, titleTextBottom);

        // Starts 10dp right of the title at its vertical middle, so the 1dp line runs level with
        // the title text.
        separatorLeft =  titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        separatorTop = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
        separatorRight = separatorLeft + separatorView.getMeasuredWidth();
        separatorBottom = separatorTop + separatorView.getMeasuredHeight();
        separatorView.layout(separatorLeft, separatorTop, separatorRight, separatorBottom);

        // Full width from x = 0, starting 15dp below the title.
        recyclerViewLeft = 0;
        recyclerViewTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        recyclerViewRight = recyclerViewLeft + recyclerView.getMeasuredWidth();
        recyclerViewBottom = recyclerViewTop + recyclerView.getMeasuredHeight();
        recyclerView.layout(recyclerViewLeft, recyclerViewTop, recyclerViewRight, recyclerViewBottom);
    }
}
