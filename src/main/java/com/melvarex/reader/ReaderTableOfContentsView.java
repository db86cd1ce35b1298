/*
 * Shows a table of contents as a vertical RecyclerView of ReaderTableOfContentsItemView rows, with
 * a progress bar that takes the list's place while contents load. Inflation wires up the list, its
 * layout manager, the spacing and a touch listener, and creates the one backing list that later
 * fillViewWithData calls refill in place. Row taps pass through the touch listener to an optional
 * callback held weakly, so the view never keeps the callback's owner alive.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReaderTableOfContentsView extends FrameLayout {

    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    /**
     * Created once in initializeWidgets and handed to the adapter; afterwards it is cleared and
     * refilled, never replaced.
     */
    private List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapterList;
    /**
     * Held weakly, so the host must keep its own strong reference to the callback or taps are
     * silently dropped.
     */
    private WeakReference<ReaderTableOfContentsViewCallback> readerTableOfContentsViewCallbackWeakReference;

    public interface ReaderTableOfContentsViewCallback {

        void onArticleClickedAtIndex(int pageNumber);

    }

    /**
     * Forwards the position that the touch listener reports for a tap, unchanged, as the callback
     * argument; long presses are ignored.
     */
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if(readerTableOfContentsViewCallbackWeakReference.get() != null) {
                readerTableOfContentsViewCallbackWeakReference.get().onArticleClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    public ReaderTableOfContentsView(Context context) {
        super(context);
    }

    public ReaderTableOfContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderTableOfContentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initializeWidgets();
    }

    private void initializeWidgets() {
        recyclerView = findViewById(R.id.recycler_view);
        final RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The 10dp spacing is converted to pixels for the current display before it is passed to
        // the decoration.
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.VERTICAL));
        progressBar = findViewById(R.id.progress_bar);

        ArrayList<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> itemViewAdapters = new ArrayList<>();
        readerTableOfContentsItemViewAdapterList = itemViewAdapters;
        ReaderTableOfContentsAdapter readerTableOfContentsAdapter = new ReaderTableOfContentsAdapter(itemViewAdapters);
        recyclerView.setAdapter(readerTableOfContentsAdapter);
        // Starts as an empty reference, so the click handler finds null and does nothing until a
        // callback is set.
        readerTableOfContentsViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Requires onFinishInflate to have run, since the list and the RecyclerView are only created
     * there. The incoming items are copied into the shared list, so passing an empty list leaves
     * the table empty.
     */
    public void fillViewWithData(List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapterList) {
        if(!this.readerTableOfContentsItemViewAdapterList.isEmpty()) {
            this.readerTableOfContentsItemViewAdapterList.clear();
        }

        this.readerTableOfContentsItemViewAdapterList.addAll(readerTableOfContentsItemViewAdapterList);
        // A full refresh is signalled because the entire content has been replaced.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void setReaderTableOfContentsViewCallback(ReaderTableOfContentsViewCallback readerTableOfContentsViewCallback) {
        this.readerTableOfContentsViewCallbackWeakReference = new WeakReference<>(readerTableOfContentsViewCallback);
    }

    /**
     * After each call exactly one of the progress bar and the list is visible.
     */
    public void setProgressVisible(boolean visible) {
        if(visible) {
            progressBar.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        } else {
            progressBar.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        }
    }

}
