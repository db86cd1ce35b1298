/*
 * Hosts a vertical RecyclerView of table-of-contents rows together with a progress bar and an
 * offline message, and switches between them by visibility. After inflation it builds an empty
 * list and passes that same list instance to an IssueTableOfContentsAdapter.
 * fillListViewWithAdapters later replaces the list's contents in place and notifies the adapter.
 * Callers toggle setProgressVisible while loading and call showOfflineMessage when no data can be
 * shown.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssueTableOfContentsAdapter;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.widget.OfflineView;

import java.util.ArrayList;
import java.util.List;

public class IssueTableContentsView extends FrameLayout {
    private RecyclerView recyclerView;
    private List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList;

    private ProgressBar progressBar;
    private OfflineView offlineView;

    public IssueTableContentsView(Context context) {
        super(context);
    }

    public IssueTableContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueTableContentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = findViewById(R.id.recycler_view);
        offlineView = findViewById(R.id.offline_view);
        progressBar = findViewById(R.id.progress_bar);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        ArrayList<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> list = new ArrayList<>();
        // The field and the adapter's constructor receive this one list object, which is why
        // refills edit it rather than assign a new list.
        issueTableContentsItemViewAdapterList = list;
        RecyclerView.Adapter adapter = new IssueTableOfContentsAdapter(list);
        recyclerView.setAdapter(adapter);
    }

    public void fillListViewWithAdapters(List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList) {
        // Old rows are dropped before the new ones are appended, so refilling with the same rows
        // does not duplicate them; an empty argument leaves the list empty.
        if (!this.issueTableContentsItemViewAdapterList.isEmpty()) {
            this.issueTableContentsItemViewAdapterList.clear();
        }
        this.issueTableContentsItemViewAdapterList.addAll(issueTableContentsItemViewAdapterList);
        // A full refresh is signalled because any part of the list may have changed.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void setProgressVisible(boolean isVisible) {
        // The progress bar and the list are mutually exclusive; the offline view is not touched
        // here, so an offline message already shown stays visible.
        if (isVisible) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show Offline message
     */
    public void showOfflineMessage() {
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        offlineView.setVisibility(View.VISIBLE);
    }
}
