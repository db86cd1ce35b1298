/*
 * Builds the row data for the reflow article list and forwards row taps to the host. On view
 * creation it copies the article list and issue root path from the hosting ReflowActivity. It
 * turns each article into one ArticleListItemViewAdapter holding the title, subtitle, page label,
 * thumbnail path, selection flag and accessibility text, then hands the list to
 * ReflowArticlesListView. setCurrentArticleIndex affects the first highlight only if called before
 * onViewCreated; later moves go through highlightArticleAtIndex.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.ReflowArticle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ReflowArticlesListFragment extends Fragment {

    private List<ReflowArticle> articlesList;
    private List<ReflowArticleListItemView.ArticleListItemViewAdapter> articleListItemViewAdapterList;
    private int currentArticleIndex;
    private String issueRootPath;
    private ReflowArticlesListView reflowArticlesListView;
    private ArticleSelectedListener articleSelectedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.reflowArticlesListView = (ReflowArticlesListView) inflater
                .inflate(R.layout.reflow_articles_list_layout, container, false);
        return this.reflowArticlesListView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host context implements ArticleSelectedListener.
        articleSelectedListener = (ArticleSelectedListener) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.reflowArticlesListView.setReflowArticlesListViewCallback(reflowArticlesListViewCallback);

        // Throws ClassCastException unless the host activity is a ReflowActivity.
        ReflowActivity reflowActivity = (ReflowActivity) requireActivity();
        // Copied, so later changes to the activity's list do not alter these rows.
        this.articlesList = new ArrayList<>();
        this.articlesList.addAll(reflowActivity.getArticlesList());
        this.issueRootPath = reflowActivity.getIssueRootPath();
        fillReflowViewAdaptersFromModel();
        this.reflowArticlesListView.fillViewWithData(articleListItemViewAdapterList);
    }

    public void setCurrentArticleIndex(int currentArticleIndex) {
        this.currentArticleIndex = currentArticleIndex;
    }

    private void fillReflowViewAdaptersFromModel() {
        this.articleListItemViewAdapterList = new ArrayList<>();
        for (int i = 0; i < articlesList.size(); i++) {
            // Initializing view adapters objects
            ReflowArticleListItemView.ArticleListItemViewAdapter articleListItemViewAdapter
                    = new ReflowArticleListItemView.ArticleListItemViewAdapter();

            // Getting text data from the model (title, subtitle)
            ReflowArticle article = articlesList.get(i);
            articleListItemViewAdapter.title = article.title;
            articleListItemViewAdapter.description = article.subtitle;

            // Collections.min and max throw on an empty list, so each article needs at least one
            // associated page. Pages {3, 4, 5} give the range label with 3 and 5, and pages {7}
            // give the single-page label with 7.
            int minPageNumber = Collections.min(article.getAssociatedPagesNumbers());
            int maxPageNumber = Collections.max(article.getAssociatedPagesNumbers());
            if (maxPageNumber > minPageNumber)
                articleListItemViewAdapter.pages = getString(R.string.article_pages_range, minPageNumber, maxPageNumber);
            else
                articleListItemViewAdapter.pages = getString(R.string.page_number, maxPageNumber);

            // Article displayed thumbnail is the thumbnail of the minimal page number associated
            int minArticleInvolvedPageNumber = Collections.min(article.getAssociatedPagesNumbers());
            // Thumbnail files are numbered from zero while page numbers start at one, so page 3
            // maps to "<root>/thumbCache/2.bin". Locale.US keeps the number in ASCII digits
            // whatever the device locale.
            int thumbnailIndexFromAssociatedPageList = minArticleInvolvedPageNumber - 1;
            articleListItemViewAdapter.thumbFilePath = String.format(Locale.US, "%s/thumbCache/%d.bin"
                    , this.issueRootPath, thumbnailIndexFromAssociatedPageList);

            // Selection info about the articles
            articleListItemViewAdapter.isSelected = (this.currentArticleIndex == i);

            articleListItemViewAdapter.accessibilityDescription
                    = getString(R.string.access_reflow_article_description,
                    articleListItemViewAdapter.title, articleListItemViewAdapter.pages);

            // Adding it to list
            this.articleListItemViewAdapterList.add(articleListItemViewAdapter);
        }
    }

    /**
     * Kept in a field because the list view holds only a weak reference to it; without this field
     * the lambda could be collected and taps would stop arriving.
     */
    private final ReflowArticlesListView.ReflowArticlesListViewCallback reflowArticlesListViewCallback
            = (articleClickedIndex) -> articleSelectedListener.onArticleSelectedAtIndex(articleClickedIndex);

    @Override
    public void onDetach() {
        super.onDetach();
        articleSelectedListener = null;
    }

    public void highlightArticleAtIndex(int index, boolean animated) {
        // Valid only after onCreateView has assigned the list view.
        this.reflowArticlesListView.selectArticleFromListViewAtPosition(index, animated);
    }

    public interface ArticleSelectedListener {
        void onArticleSelectedAtIndex(int index);
    }
}
