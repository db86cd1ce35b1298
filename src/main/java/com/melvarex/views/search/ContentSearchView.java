/*
 * Shows search results as a grid of issue covers in a RecyclerView under a header row, with a
 * progress bar and a message text centred over it. onFinishInflate finds the three children,
 * builds the result list and its adapter, and attaches the click and scroll listeners. Callers
 * then fill the list through refreshAllAdaptersWithData and toggle the loaders and messages.
 * Result indexes are shifted by one against adapter positions because position 0 is the header.
 * Clicks and bottom-reached scrolls go to a callback that the view holds only through a weak
 * reference.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueCoverView.IssueCoverViewAdapter;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ContentSearchView extends ViewGroup
{

    /* Views */
    private TextView messageTextView;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    /* Array */
    private List<IssueCoverViewAdapter> issueCoverViewAdaptersList;

    /* Adapter */
    private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;

    /* Grid */
    private GridLayoutManager gridLayoutManager;

    /* Reference */
    private WeakReference<ContentSearchViewCallback> contentSearchViewCallbackWeakReference;

    /* Listeners */
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener()
	    {
		@Override
		public void onItemClick(final View view, final int position)
		{
		    /* clic sur le header donc on sort */
		    if (position == 0)
		    {
			return;
		    }

		    // get() returns null before a callback is set or once it has been collected, so the
		    // result is checked before use.
		    if(contentSearchViewCallbackWeakReference.get() != null)
		    {
			// Header is position 0, so a tap on adapter row 3 reports result index 2.
			contentSearchViewCallbackWeakReference.get().onSearchResultClickedAtIndex(position - 1);
		    }
		}

		// Long presses are ignored.
		@Override
		public void onItemLongClick(final View view, final int position)
		{

		}
	    };

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener()
    {
	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy)
	{
	    // While the more-results row is shown, no further bottom events are sent, so one pending
	    // load is not requested again on every scroll tick.
	    if(!issuesVerticalRecyclerAdapter.isProgressViewShown() && contentSearchViewCallbackWeakReference.get() != null)
	    {
		final int visibleItemCount = gridLayoutManager.getChildCount();
		final int itemCount = gridLayoutManager.getItemCount();
		final int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

		/* bottom reached */
		if (visibleItemCount + firstVisibleItem >= itemCount)
		{
		    // Example: 20 items, first visible 14, 6 children gives 14 + 6 >= 20, so it fires, and
		    // keeps firing on each onScrolled call until the loader flag is set.
		    contentSearchViewCallbackWeakReference.get().onScrollBottomReached();
		}
	    }
	}
    };


    public ContentSearchView(final Context context)
    {
	super(context);
    }

    public ContentSearchView(final Context context, final AttributeSet attrs)
    {
	super(context, attrs);
    }

    public ContentSearchView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
	super(context, attrs, defStyleAttr);
    }

    /**
     * The layout must contain children with these three ids; every other method assumes this has
     * run and the fields are set.
     */
    @Override
    protected void onFinishInflate()
    {
	super.onFinishInflate();

	messageTextView = findViewById(R.id.message_text_view);
	progressBar = findViewById(R.id.progress_bar);
	recyclerView = findViewById(R.id.recycler_view);

	/* Tableau + Adapter de la list */
	issueCoverViewAdaptersList = new ArrayList<>();
	issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);
	issuesVerticalRecyclerAdapter.setHeaderTextVisible(true);

	recyclerView.setAdapter(issuesVerticalRecyclerAdapter);
	setupRecyclerView();

	final RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
	recyclerView.addOnItemTouchListener(recyclerItemClickListener);
	recyclerView.addOnScrollListener(onScrollListener);

	// Starts with an empty reference so the listeners can call get() before any callback is
	// registered.
	contentSearchViewCallbackWeakReference = new WeakReference<>(null);
    }

    private void setupRecyclerView()
    {
	// Column count comes from resources, so it can differ per screen configuration.
	final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);
	gridLayoutManager = new GridLayoutManager(getContext(), columnsCount);
	gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
	{
	    @Override
	    public int getSpanSize(int position)
	    {
		// With 3 columns, a cover takes 1 span while the header and progress rows take all 3,
		// filling the row alone.
		final int gridItemType = issuesVerticalRecyclerAdapter.getItemViewType(position);

		/* cover items take a single column, every other item spans the whole row */
		if (gridItemType == IssuesVerticalRecyclerAdapter.VIEW_TYPE_COVER)
		{
		    return 1;
		}
		else
		{
		    return columnsCount;
		}
	    }
	});
	recyclerView.setLayoutManager(gridLayoutManager);

	final int spacing = Utils.computeSpacingForIssueGridView(getContext());
	final EqualSpacingItemDecoration itemDecoration = new EqualSpacingItemDecoration(spacing, EqualSpacingItemDecoration.GRID);
	itemDecoration.setVerticalSpaceShrunk(true);
	recyclerView.addItemDecoration(itemDecoration);
    }

    public void setContentSearchViewCallback(final ContentSearchViewCallback contentSearchViewCallback)
    {
	// Only a weak reference is kept, so the caller must hold its own strong reference or callbacks
	// stop once it is collected.
	contentSearchViewCallbackWeakReference = new WeakReference<>(contentSearchViewCallback);
    }

    public void updateViewAdapterAtIndex(final IssueCoverViewAdapter issueCoverViewAdapter, final int index)
    {
	// Replaces an existing entry only: the index must be below the current size or set throws, and
	// no notification is sent, so refreshCoverAtIndex is needed to redraw.
	issueCoverViewAdaptersList.set(index, issueCoverViewAdapter);
    }

    public void refreshCoverAtIndex(int index)
    {
        // Adapter position 0 is the header, so result index n is row n + 1.
        issuesVerticalRecyclerAdapter.notifyItemChanged(index + 1);
    }

    public IssueCoverView getItemViewAtIndex(final int index)
    {
	// Returns null when that row is not currently laid out, for example when scrolled off screen;
	// the cast assumes the row holds a cover view.
	return ((IssueCoverView)Objects.requireNonNull(recyclerView.getLayoutManager()).findViewByPosition(index + 1));
    }

    public void setRecyclerViewVisible(final boolean isVisible)
    {
	recyclerView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setHeaderText(final String headerText)
    {
	issuesVerticalRecyclerAdapter.setHeaderText(headerText);
    }

    public void setSearchMessage(final String searchMessage)
    {
	messageTextView.setText(searchMessage);
    }

    public void setSearchMessageVisibility(final boolean isVisible)
    {
	messageTextView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public boolean isProgressBarVisible()
    {
	return progressBar.getVisibility() == VISIBLE;
    }

    public void setProgressBarVisibility(final boolean visible)
    {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
        // The message is shown exactly when the progress bar is hidden, so both never appear
        // together.
        messageTextView.setVisibility(progressBar.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    public void setMoreResultsLoaderShown(final boolean isShown)
    {
	// The flag is set before notifying so the adapter already reports the extra row when asked.
	issuesVerticalRecyclerAdapter.setProgressViewShown(isShown);
	if(isShown)
	{
	    // The loader row follows the header and every result, so with 10 results it sits at
	    // position 11; the insert notice is skipped while RecyclerView is computing a layout.
	    if(!recyclerView.isComputingLayout())
		issuesVerticalRecyclerAdapter.notifyItemInserted(issueCoverViewAdaptersList.size() + 1);
	}
	else
	{
	    issuesVerticalRecyclerAdapter.notifyItemRemoved(issueCoverViewAdaptersList.size() + 1);
	}
    }

    public void refreshAllAdaptersWithData(final List<IssueCoverViewAdapter> issueCoverViewAdapters)
    {
        // Entries are copied into the existing list rather than keeping the caller's list, which
        // stays separate from the adapter.
        if (!this.issueCoverViewAdaptersList.isEmpty())
        {
            this.issueCoverViewAdaptersList.clear();
        }
	this.issueCoverViewAdaptersList.addAll(issueCoverViewAdapters);
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
	final int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
	final int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

	// The message may use at most 90% of the width, e.g. 972 of 1080 px, and its height is
	// unconstrained.
	messageTextView.measure(MeasureSpec.makeMeasureSpec(viewWidth * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	progressBar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	// The recycler always fills the whole view exactly.
	recyclerView.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));

	setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, final int l, final int t, final int r, final int b)
    {
	final int totalWidth = r - l;
	final int totalHeight = b - t;

	// Centred: for a width of 1080 and a bar 96 wide, left is (1080 - 96) / 2 = 492.
	final int progressBarLeft = (totalWidth - progressBar.getMeasuredWidth()) / 2;
	final int progressBarTop = (totalHeight - progressBar.getMeasuredHeight()) / 2;
	final int progressBarRight = progressBarLeft + progressBar.getMeasuredWidth();
	final int progressBarBottom = progressBarTop + progressBar.getMeasuredHeight();
	progressBar.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);

	final int messageTextLeft = (totalWidth - messageTextView.getMeasuredWidth()) / 2;
	final int messageTextTop = (totalHeight - messageTextView.getMeasuredHeight()) / 2;
	final int messageTextRight = messageTextLeft + messageTextView.getMeasuredWidth();
	final int messageTextBottom = messageTextTop + messageTextView.getMeasuredHeight();
	messageTextView.layout(messageTextLeft, messageTextTop, messageTextRight, messageTextBottom);

	final int recyclerViewRight = 0 + recyclerView.getMeasuredWidth();
	final int recyclerViewBottom = 0 + recyclerView.getMeasuredHeight();
	// The recycler is placed at the view's own origin and covers it completely.
	recyclerView.layout(0, 0, recyclerViewRight, recyclerViewBottom);
    }

    /**
     * Indexes passed here are zero-based result indexes with the header already excluded.
     */
    public interface ContentSearchViewCallback
    {
	void onSearchResultClickedAtIndex(final int index);

	void onScrollBottomReached();
    }

}
