/*
 * Shows the bookmarks as a RecyclerView grid, or as an empty-state card with a title and
 * description when there are none. onFinishInflate wires up the grid, adapter and touch listeners.
 * fillContentsGridViewWithData switches between grid and card and refills the list the adapter was
 * built with. onMeasure and onLayout place the card and texts by hand while the grid fills the
 * whole view. Row taps and delete-button clicks are forwarded by position to a
 * BookmarksViewCallback held through a weak reference.
 */
package com.melvarex.views.bookmarks;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.BookmarksAdapter;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BookmarksView extends ViewGroup {

    private TextView emptyViewTitleTextView;
    private TextView emptyViewDescriptionTextView;
    private RecyclerView recyclerView;
    private View cardView;

    private List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList;
    private BookmarksAdapter bookmarksAdapter;
    /**
     * Weak, so this view does not keep the callback alive. onFinishInflate seeds it with an empty
     * reference, so before setBookmarksViewCallback the click handlers see a null result rather
     * than a null field.
     */
    private WeakReference<BookmarksViewCallback> bookmarksViewCallbackWeakReference;

    public interface BookmarksViewCallback {
        void onBookmarkClickedAtIndex(int index);

        void onDeleteButtonClickedAtIndex(int index);
    }

    public BookmarksView(Context context) {
        super(context);
    }

    public BookmarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.cardView = findViewById(R.id.card_view);
        this.emptyViewTitleTextView = findViewById(R.id.empty_view_title_text_view);
        this.emptyViewDescriptionTextView = findViewById(R.id.empty_view_description_text_view);
        this.recyclerView = findViewById(R.id.recycler_view);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.standard_number_of_columns));
        // Header entries span every column only on tablets or in landscape. On phones in portrait
        // the default lookup gives every entry, headers included, one cell.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Reads the field at layout time, so it sees whatever
                    // fillContentsGridViewWithData last copied in. position must be within that
                    // list.
                    if (bookmarkItemViewAdapterList.get(position).isHeader) {
                        return getResources().getInteger(R.integer.standard_number_of_columns);
                    } else {
                        return 1;
                    }
                }
            });
        }
        this.recyclerView.setLayoutManager(gridLayoutManager);
        // Row taps arrive here by adapter position. Delete-button taps go through onClickListener,
        // which is handed to the adapter below.
        this.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), this.onRecycledItemClickListener));

        this.bookmarkItemViewAdapterList = new ArrayList<>();
        // This list object is kept for the view's lifetime. fillContentsGridViewWithData clears
        // and refills it instead of replacing it, then notifies the adapter.
        this.bookmarksAdapter = new BookmarksAdapter(bookmarkItemViewAdapterList, onClickListener);
        this.recyclerView.setAdapter(this.bookmarksAdapter);

        this.bookmarksViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void fillContentsGridViewWithData(List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList) {
        // An empty input hides the grid and shows the card with both texts, and any other input
        // does the reverse. A null list throws here.
        if (bookmarkItemViewAdapterList.isEmpty()) {
            this.recyclerView.setVisibility(View.GONE);
            this.cardView.setVisibility(View.VISIBLE);
            this.emptyViewTitleTextView.setVisibility(View.VISIBLE);
            this.emptyViewDescriptionTextView.setVisibility(View.VISIBLE);
        } else {
            this.recyclerView.setVisibility(View.VISIBLE);
            this.cardView.setVisibility(View.GONE);
            this.emptyViewTitleTextView.setVisibility(View.GONE);
            this.emptyViewDescriptionTextView.setVisibility(View.GONE);
        }

        // Callers must not pass the list returned by getBookmarkItemViewAdapterList. Being the
        // same object, it would be cleared before addAll copies it.
        if (!this.bookmarkItemViewAdapterList.isEmpty()) {
            this.bookmarkItemViewAdapterList.clear();
        }

        this.bookmarkItemViewAdapterList.addAll(bookmarkItemViewAdapterList);

        this.bookmarksAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy. Changes made through it skip the adapter notification
     * done in fillContentsGridViewWithData.
     */
    public List<BookmarkItemView.BookmarkItemViewAdapter> getBookmarkItemViewAdapterList() {
        return this.bookmarkItemViewAdapterList;
    }

    public void setBookmarksViewCallback(BookmarksViewCallback bookmarksViewCallback) {
        this.bookmarksViewCallbackWeakReference = new WeakReference<>(bookmarksViewCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Card width starts at 90% of the view and is divided by GenericConst.GOLDEN_RATIO once
        // for a tablet and once more for landscape. Each compound /= casts the result back to int,
        // dropping the fraction.
        int cardViewMaxWidth = maxWidth * 9 / 10;
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            cardViewMaxWidth /= GenericConst.GOLDEN_RATIO;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            cardViewMaxWidth /= GenericConst.GOLDEN_RATIO;
        }
        // Texts may use 90% of the card width, or 85% on a tablet. E.g. a 900px card allows 810px,
        // or 765px on a tablet.
        int emptyViewTextMaxWidth = cardViewMaxWidth * 9 / 10;
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            emptyViewTextMaxWidth = cardViewMaxWidth * 85 / 100;
        }

        this.emptyViewTitleTextView.measure(
                MeasureSpec.makeMeasureSpec(emptyViewTextMaxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        this.emptyViewDescriptionTextView.measure(
                MeasureSpec.makeMeasureSpec(emptyViewTextMaxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Card height is both text heights plus 100dp, so it grows when the text wraps. This is
        // why the texts are measured first.
        int cardViewHeight = this.emptyViewTitleTextView.getMeasuredHeight() + this.emptyViewDescriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 100);
        this.cardView.measure(
                MeasureSpec.makeMeasureSpec(cardViewMaxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cardViewHeight, MeasureSpec.EXACTLY));

        // Measure main view
        this.recyclerView.measure(
                MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
        this.setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        int width = r - l;

        if (this.cardView.getVisibility() == View.VISIBLE) {
            int spaceLeft = (width - this.cardView.getMeasuredWidth()) / 2;
            // Puts 0.381966011231047 of the free height above the card and the rest below. E.g.
            // height 1000, card 400: top = (int)(600 * 0.381966...) = 229, leaving 371 below.
            int spaceTop = (int) ((height - this.cardView.getMeasuredHeight()) * 0.381966011231047);
            int spaceRight = spaceLeft + this.cardView.getMeasuredWidth();
            int spaceBottom = spaceTop + this.cardView.getMeasuredHeight();

            this.cardView.layout(spaceLeft, spaceTop, spaceRight, spaceBottom);

            int totalTextHeight = this.emptyViewTitleTextView.getMeasuredHeight() + this.emptyViewDescriptionTextView.getMeasuredHeight();
            // Both texts are centred against the full width. The card is centred the same way, so
            // the texts are also centred inside it.
            spaceLeft = (width - this.emptyViewTitleTextView.getMeasuredWidth()) / 2;
            // The point 0.381966011231047 of the card's height down from its top gets half the
            // combined text height above it. E.g. card top 229, card height 400, texts 60 and 80:
            // title top = 229 + 152 - 70 = 311.
            spaceTop = this.cardView.getTop() + (int) (this.cardView.getMeasuredHeight() * 0.381966011231047) - (totalTextHeight / 2);
            spaceRight = spaceLeft + this.emptyViewTitleTextView.getMeasuredWidth();
            spaceBottom = spaceTop + this.emptyViewTitleTextView.getMeasuredHeight();

            this.emptyViewTitleTextView.layout(spaceLeft, spaceTop, spaceRight, spaceBottom);

            spaceLeft = (width - this.emptyViewDescriptionTextView.getMeasuredWidth()) / 2;
            spaceTop = this.emptyViewTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
            spaceRight = spaceLeft + this.emptyViewDescriptionTextView.getMeasuredWidth();
            spaceBottom = spaceTop + this.emptyViewDescriptionTextView.getMeasuredHeight();

            this.emptyViewDescriptionTextView.layout(spaceLeft, spaceTop, spaceRight, spaceBottom);
        }

        // The grid is laid out at full size on every pass, whatever its visibility.
        this.recyclerView.layout(0, 0, this.recyclerView.getMeasuredWidth(), this.recyclerView.getMeasuredHeight());
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Does nothing when no callback is set or the callback has been garbage-collected.
            if (bookmarksViewCallbackWeakReference.get() != null) {
                bookmarksViewCallbackWeakReference.get().onBookmarkClickedAtIndex(position);
            }
        }

        // Long presses are ignored.
        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    private final OnClickListener onClickListener = view -> {
        if (bookmarksViewCallbackWeakReference.get() != null) {
            // Reads the position that BookmarkItemView.setUpDeleteBookmarkButton stored under
            // R.string.view_tag_key. A clicked view without that tag would make toString throw.
            bookmarksViewCallbackWeakReference.get().onDeleteButtonClickedAtIndex(Integer.parseInt(view.getTag(R.string.view_tag_key).toString()));
        }
    };
}
