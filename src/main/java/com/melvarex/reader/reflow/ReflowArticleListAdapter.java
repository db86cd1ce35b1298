/*
 * Feeds article row models to a RecyclerView. Each row's layout root is a
 * ReflowArticleListItemView wrapped in a view holder, and binding hands it the model at that
 * position. The list is kept by reference, so the caller's later changes show once the adapter is
 * notified.
 */
package com.melvarex.reader.reflow;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.lemondedumulticoque.R;

import java.util.List;

public class ReflowArticleListAdapter extends RecyclerView.Adapter<ReflowArticleListItemView.ArticleListItemViewHolder>{

    private final List<ReflowArticleListItemView.ArticleListItemViewAdapter> articleListItemViewAdapterList;

    public ReflowArticleListAdapter(final List<ReflowArticleListItemView.ArticleListItemViewAdapter> adapterList) {
        this.articleListItemViewAdapterList = adapterList;
    }

    @NonNull
    @Override
    public ReflowArticleListItemView.ArticleListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row layout root must be a ReflowArticleListItemView, or the cast fails.
        ReflowArticleListItemView reflowArticleListItemView = (ReflowArticleListItemView) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.reflow_articles_list_row_layout, parent, false);

        return new ReflowArticleListItemView.ArticleListItemViewHolder(reflowArticleListItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ReflowArticleListItemView.ArticleListItemViewHolder holder, int position) {
        final ReflowArticleListItemView rowItemView = holder.getReflowArticleListItemView();
        final ReflowArticleListItemView.ArticleListItemViewAdapter articleListItemViewAdapter = articleListItemViewAdapterList.get(position);

        rowItemView.fillViewWithData(articleListItemViewAdapter);
    }

    @Override
    public int getItemCount() {
        // One row per model in the shared list.
        return articleListItemViewAdapterList.size();
    }
}
