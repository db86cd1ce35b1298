/*
 * Shows the reflowed articles of an issue in a full-screen pager. onCreate reads the launch extras
 * and preferences, then parses reflow/reflow.json on a background task and posts back to the UI
 * thread to build the pager and open the starting article. The view callback handles swipes,
 * arrows, zoom and the list button, and the list fragment reports choices through
 * onArticleSelectedAtIndex. All of these share currentArticleIndex, which follows JSON order and
 * is mirrored when reading right to left. finish turns it into a page number that is returned to
 * the caller and stored for the issue.
 */
package com.melvarex.reader.reflow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.ReflowArticle;
import com.melvarex.reader.ReaderEventsManager;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ObservableHandler;
import com.melvarex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fullscreen activity showing the reflowed articles of an issue.
 */
public class ReflowActivity extends AppCompatActivity implements ReflowArticlesListFragment.ArticleSelectedListener {

    /**
     * Key of the delayed hide task in tutorialVisibilityHandler, so a page change can tell whether
     * a hide is already pending.
     */
    private static final int TASK_ID = 198;
    /**
     * Preference that stays true until the first launch writes false; while it is true, the
     * central tutorial view is shown.
     */
    private static final String FIRST_REFLOW_LAUNCH = "first_reflow_launch";
    /**
     * Saved-state key for currentArticleIndex, so a recreated activity keeps its article instead
     * of resolving it again from the page extra.
     */
    private static final String CURRENT_ARTICLE_INDEX = "CURRENT_ARTICLE_INDEX";

    private String reflowPath;
    private String issueRootPath;
    private String issueContentId;

    /**
     * One editor shared by zoom saving, the first-launch flag and finish; every write ends with
     * apply.
     */
    private SharedPreferences.Editor editor;

    private ReflowView reflowView;

    /**
     * Filled on a background task in onCreate and handed by reference to the pager adapter.
     */
    private List<ReflowArticle> articlesList;

    /**
     * Text zoom kept between 1 and 2 by the zoom callbacks and saved under reflow_zoom_factor.
     */
    private float zoomFactor;

    private boolean firstReflowLaunch;

    /**
     * True when restored from saved state, so fillReflowViewAdaptersFromModel does not show the
     * arrows again.
     */
    private boolean isActivityRecreated;

    /**
     * Article index in JSON order, -1 until resolved; pager positions are this index mirrored when
     * reading right to left.
     */
    private int currentArticleIndex;

    private ReflowArticlesListFragment reflowArticlesListFragment;

    private ReflowArticlePagerAdapter reflowArticlePagerAdapter;

    public enum ReadingDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

    private ReadingDirection readingDirection;

    private ObservableHandler tutorialVisibilityHandler;

    private final ReflowView.ReflowViewCallback reflowViewCallback = new ReflowView.ReflowViewCallback() {

        // When true, the next page change leaves the list highlight alone; each page change clears
        // it.
        private boolean selectionFromList;

        @Override
        public void onListButtonClicked() {
            initArticlesListFragment();
        }

        @Override
        public void onArticlePageChanged(int articleIndex) {

            //for right to left reading direciton, the pages are shown in ... right to left, so the index is reversed
            final int resolvedArticleIndex = readingDirection == ReadingDirection.RIGHT_TO_LEFT ?
                    (articlesList.size() -1 - articleIndex) : articleIndex;

            // Example: with 5 articles read right to left, pager position 0 resolves to article 4
            // and position 4 to article 0; that index drives the highlight, the tag and
            // currentArticleIndex.
            if(reflowArticlesListFragment != null && !selectionFromList) {
                //Do not reset articles list highlight state if changing article page
                //triggered by articlesListFragment
                reflowArticlesListFragment.highlightArticleAtIndex(resolvedArticleIndex, true);
            }
            selectionFromList = false; //reset "choice from list" state.

            //show the tutorial arrows and schedule their hiding,
            //unless a hiding task is already pending
           if(!tutorialVisibilityHandler.hasActiveRunnable(TASK_ID)) {
               reflowView.showTutorialArrows();
               // The hide runs on the main looper after 5000 ms; while it is pending, further
               // swipes neither show the arrows again nor extend the delay.
               tutorialVisibilityHandler.postDelayed(TASK_ID, 5000, hideTutorialViewsRunnable);
           }

            // The tag reports the index 1-based.
            ReaderEventsManager.getReaderEventsManager().tagOpenReflowAtPage(resolvedArticleIndex);
            // Written last, so onSaveInstanceState, the arrow buttons and finish all see the
            // article now shown.
            currentArticleIndex = resolvedArticleIndex;
        }

        @Override
        public void onClose() {
            finish();
        }

        @Override
        public void onZoomInClicked() {
            // Steps of 0.2 with a cap at 2: from 1.8 one click gives 2, and further clicks stay at
            // 2.
            zoomFactor += 0.2f;
            if (zoomFactor > 2f) {
                zoomFactor = 2f;
            }
            updateZoomFactor();
        }

        // Saves the zoom, gives it to the adapter for pages built later, and posts
        // ZoomChangedEvent so pages already built update.
        private void updateZoomFactor() {
            //save state
            editor.putFloat("reflow_zoom_factor", zoomFactor).apply();

            //update views
            reflowArticlePagerAdapter.setZoomFactor(zoomFactor);
            EventBus.getDefault().post(new ZoomChangedEvent(zoomFactor));

        }

        @Override
        public void onZoomOutClicked() {
            // Mirror of zoom in: from 1.2 one click gives 1, and further clicks stay at 1.
            zoomFactor -= 0.2f;
            if (zoomFactor < 1f) {
                zoomFactor = 1f;
            }

            updateZoomFactor();
        }

        @Override
        public void onArrowLeftClicked() {

            // Target is currentArticleIndex minus one, or plus one when reading right to left;
            // currentArticleIndex itself is not changed here.
            final int articlePageIndex = readingDirection == ReadingDirection.RIGHT_TO_LEFT ?
                    (currentArticleIndex + 1) : (currentArticleIndex - 1);
            reflowView.showHtmlPageAtIndex(articlePageIndex);

            // On layouts where the list need not stay visible, moving by arrow closes the list
            // panel.
            if (!reflowView.articlesListMustStayVisible()) {
                reflowView.hideArticlesListContainerView();
            }
        }

        @Override
        public void onArrowRightClicked() {

            // Opposite of the left arrow: plus one, or minus one when reading right to left.
            final int articlePageIndex = readingDirection == ReadingDirection.RIGHT_TO_LEFT ?
                    currentArticleIndex - 1 : currentArticleIndex + 1;

            reflowView.showHtmlPageAtIndex(articlePageIndex);

            if (!reflowView.articlesListMustStayVisible()) {
                reflowView.hideArticlesListContainerView();
            }
        }
    };

    /**
     * Shared by the delayed hide and by list selection, which runs it at once and removes the
     * pending copy.
     */
    private final Runnable hideTutorialViewsRunnable = () -> {
        reflowView.hideTutorialArrows();
        reflowView.hideTutorialCentralView();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.reflow_layout);

        reflowView = findViewById(R.id.reflow_layout);

        articlesList = new ArrayList<>();
        Bundle bundle = getIntent().getExtras();

        issueContentId = bundle.getString("contentId");
        issueRootPath = bundle.getString("ISSUE_ROOT_DIR");
        reflowPath = issueRootPath + File.separator + "reflow";
        // valueOf throws if the extra is missing or is not exactly LEFT_TO_RIGHT or RIGHT_TO_LEFT.
        readingDirection = ReadingDirection.valueOf( bundle.getString("READING_DIRECTION"));

        // The caller's page is used only when no saved article index exists.
        final int currentPage = bundle.getInt("CURRENT_PAGE");
        if (savedInstanceState == null) {
            currentArticleIndex = -1; //set default value for currentIndex, to be resolved down the line
        } else {
            currentArticleIndex = savedInstanceState.getInt(CURRENT_ARTICLE_INDEX, -1);
            isActivityRecreated = true;
        }

        reflowView.setReflowViewCallback(reflowViewCallback);
        reflowView.resolveArticleListVisibilityForOrientation();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        // Defaults to 1 when no zoom was saved.
        zoomFactor = prefs.getFloat("reflow_zoom_factor", 1);

        firstReflowLaunch = prefs.getBoolean(FIRST_REFLOW_LAUNCH, true);
        if (firstReflowLaunch) {
            // The stored flag is cleared now, but the field stays true for this session, so the
            // tutorial view still shows.
            editor.putBoolean(FIRST_REFLOW_LAUNCH, false).apply();
        }

        // File reading and parsing run off the UI thread; the view work is posted back once the
        // model is built.
        Utils.executeTask(() -> {
            //get reflow model
            try {
                final String reflowStringContent = GenericFileUtils.readFileFromExternalStorage(reflowPath, "reflow.json");
                JSONArray jsonArray = new JSONArray(reflowStringContent);

                //collect articles based on JSON content
                for (int i = 0; i < jsonArray.length(); i++) {
                    ReflowArticle reflowArticle = new ReflowArticle();
                    reflowArticle.fillObjectFromJSON(jsonArray.getJSONObject(i));
                    articlesList.add(reflowArticle);
                }


                if(currentArticleIndex == -1) {
                    //first launch, or activity killed and recreated when not in foreground
                   //resolve the article for the page currently displayed
                    currentArticleIndex = getArticleIndexForPageNumber(currentPage);
                }

            } catch (JSONException e) {
                // After a parse error, the articles parsed so far are still passed to the pager
                // below.
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }

            // Adapter and fragment work must run on the UI thread, so it is posted to the view
            // after articlesList and currentArticleIndex are set.
            reflowView.post(() -> {
                fillReflowViewAdaptersFromModel();

                if(reflowView.articlesListMustStayVisible()) {
                    initArticlesListFragment();
                }
            });
        });

        // Main-looper handler whose hasActiveRunnable lets the page callback check for a pending
        // hide.
        tutorialVisibilityHandler = new ObservableHandler(Looper.getMainLooper());
    }

    /**
     * Returns the article whose associated page is nearest to pageNumber + 1. Example: page 4
     * becomes 5, and articles with pages [2,3] and [6] are 2 and 1 away, so index 1 wins. Only a
     * strictly smaller distance replaces the best, so ties keep the earlier article; an empty list
     * returns 0.
     */
    private int getArticleIndexForPageNumber(int pageNumber) {

        int index = 0;
        int currentDistance = Integer.MAX_VALUE;

        for (int i = 0; i < articlesList.size(); i++) {
            List<Integer> associatedPageNumber = articlesList.get(i).getAssociatedPagesNumbers();
            for (Integer associatedPageNb : associatedPageNumber) {
                //This is a ugly patch this should not be necessary
                final int resolvedPageNumber = pageNumber + 1;
                final int tmpDistance = Math.abs(resolvedPageNumber - associatedPageNb);
                if (tmpDistance < currentDistance) {
                    currentDistance = tmpDistance;
                    index = i;
                }
            }
        }
        return index;
    }

    /**
     * Each call builds a new fragment seeded with currentArticleIndex and replaces the one in
     * list_container, so the field points to the latest.
     */
    private void initArticlesListFragment() {
        reflowArticlesListFragment = new ReflowArticlesListFragment();
        reflowArticlesListFragment.setCurrentArticleIndex(currentArticleIndex);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.list_container, reflowArticlesListFragment);
        transaction.commit();
    }

    @Override
    public void onArticleSelectedAtIndex(int articleIndex) {

        reflowView.post(hideTutorialViewsRunnable);
        tutorialVisibilityHandler.removeCallbacks(hideTutorialViewsRunnable);

        //for right to left reading direciton, the pages are shown in ... right to left, so the index is reversed
        final int resolvedArticleIndex = readingDirection == ReadingDirection.RIGHT_TO_LEFT ?
                (articlesList.size() -1 - articleIndex) : articleIndex;

        reflowArticlesListFragment.highlightArticleAtIndex(resolvedArticleIndex, true);
        reflowView.showHtmlPageAtIndex(resolvedArticleIndex);

        if (!reflowView.articlesListMustStayVisible()) {
            reflowView.hideArticlesListContainerView();
        }
    }

    /**
     * Runs on the UI thread after parsing; the adapter reads articlesList itself, not a copy.
     */
    private void fillReflowViewAdaptersFromModel() {

        reflowArticlePagerAdapter = new ReflowArticlePagerAdapter(getSupportFragmentManager());
        reflowArticlePagerAdapter.setArticlesList(articlesList);
        reflowArticlePagerAdapter.setZoomFactor(zoomFactor);
        reflowView.getViewPager().setAdapter(reflowArticlePagerAdapter);

        //show the initial article
        if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
            // Example: with 5 articles read right to left, article 0 sits at pager position 4.
            reflowView.showHtmlPageAtIndex(articlesList.size() -1 -currentArticleIndex);
        } else {
            reflowView.showHtmlPageAtIndex(currentArticleIndex);
        }

        if (firstReflowLaunch) {
            reflowView.showTutorialCentralView();
        }

        if(!isActivityRecreated) {
            //Always show arrows Unless activity recreation caused by background processing
            // (it makes arrows to appear whereas they should be hidden because of the 5 sec. runnable
            reflowView.showTutorialArrows();
        }
    }

    /**
     * Returns the lowest associated page minus one, or 0 for an out-of-range index such as -1.
     * Example: pages [7,5,9] give 4.
     */
    private int getFirstPageIndexForArticle(int articleIndex) {
        if (articleIndex < 0 || articleIndex >= articlesList.size()) {
            return 0;
        }
        return Collections.min(articlesList.get(articleIndex).getAssociatedPagesNumbers()) - 1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the pager reopens on the same article.
        outState.putInt(CURRENT_ARTICLE_INDEX, currentArticleIndex);
    }

    public String getReflowPath() {
        return reflowPath;
    }

    public String getIssueRootPath() {
        return issueRootPath;
    }

    public List<ReflowArticle> getArticlesList() {
        return articlesList;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Back press and close both end here, so the result page and the reader's last page of the issue
     * (page_number_preference_name with the content id) are always written.
     */
    @Override
    public void finish() {
        //return the page for the article we are showing
        Intent intent = new Intent();
        // An unresolved index of -1 gives page 0.
        int firstPageIndex = getFirstPageIndexForArticle(currentArticleIndex);
        intent.putExtra("LAST_SELECTED_PAGE", firstPageIndex);
        setResult(Activity.RESULT_OK, intent);
        editor.putInt(getString(R.string.page_number_preference_name, issueContentId), firstPageIndex).apply();

        super.finish();
    }

    /**
     * Builds one ReflowArticleFragment per article, with the zoom that is current when the page is
     * built; later changes reach built pages through the event bus. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
     */
    private static class ReflowArticlePagerAdapter extends FragmentStatePagerAdapter {

        private float zoomFactor;
        private List<ReflowArticle> articlesList;

        public ReflowArticlePagerAdapter(@NonNull FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void setZoomFactor(float zoomFactor) {
            this.zoomFactor = zoomFactor;
        }

        public void setArticlesList(List<ReflowArticle> articlesList) {
            this.articlesList = articlesList;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Indexes articlesList by position as is; the activity applies right-to-left mirroring
            // before it picks a position.
            return ReflowArticleFragment.newInstance(zoomFactor, articlesList.get(position));
        }

        @Override
        public int getCount() {
            return articlesList.size();
        }
    }
}
