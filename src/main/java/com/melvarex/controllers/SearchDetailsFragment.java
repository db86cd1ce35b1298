package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.adapters.SearchDetailsAdapter;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.TriangleViewBinder;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.search.SearchDetailsHeaderView;
import com.melvarex.views.search.SearchDetailsItemView;
import com.melvarex.views.search.SearchDetailsLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment for showing pages where search terms were found in issue
 */
public class SearchDetailsFragment extends AppCompatDialogFragment {

    /**
     * Selected issue to search for
     */
    private Issue selectedIssue;

    /**
     * Full list of filtered keywords for search
     */
    private ArrayList<String> filteredKeywords;

    /**
     * List of pages from found in lookup search
     */
    private ArrayList<Integer> pagesList;

    /**
     * Main view
     */
    private SearchDetailsLayout searchDetailsLayout;

    /**
     * List of objects being adapted to display within SearchDetailsLayout
     */
    private List<Object> adaptersList;

    /**
     * Factory method for this fragment to maintain consistency of parameters
     *
     * @param contentId Content id of issue selected
     * @param keyword Keyword for search
     * @param filteredKeywordsList List of keyword array list
     * @param pagesList Pages where the keyword has been found
     * @return SearchDetailsFragment with all parameters
     */
    public static SearchDetailsFragment newInstance(String contentId, String keyword, ArrayList<String> filteredKeywordsList, List<Integer> pagesList) {
        SearchDetailsFragment searchDetailsFragment = new SearchDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("contentId", contentId);
        bundle.putString("keywords", keyword);
        bundle.putStringArrayList("filteredKeywords", filteredKeywordsList);
        // The list must be an ArrayList at runtime. Any other List implementation makes this cast
        // throw ClassCastException.
        bundle.putIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES", (ArrayList<Integer>)pagesList);

        searchDetailsFragment.setArguments(bundle);

        return searchDetailsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogTheme);

        // This is paired with unregister in onDestroy, so download events reach this fragment for
        // its whole lifetime, not only while the view exists.
        EventBus.getDefault().register(this);

        // The list is created once per fragment instance. onViewCreated always appends the header
        // first, so index 0 is the header, and both the item click handler and the download
        // handler rely on that.
        adaptersList = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        searchDetailsLayout = (SearchDetailsLayout)inflater.inflate(R.layout.search_details_layout, container, false);

        //Everything to do with this view will be handled at the layout level
        searchDetailsLayout.setSearchDetailsLayoutCallback(searchDetailsLayoutCallback);

        return searchDetailsLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        Bundle bundle = requireArguments();
        // A missing id falls back to an empty string, which is then looked up like any other id.
        String contentId = bundle.getString("contentId", "");
        filteredKeywords = bundle.getStringArrayList("filteredKeywords");
        pagesList = bundle.getIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES");
        // A missing page list is treated as no matches, so the header reports zero pages and no
        // item rows follow.
        if (pagesList == null) {
            pagesList = new ArrayList<>();
        }

        // The lines below dereference the result without a check, so contentId must resolve to an
        // issue known to the data holder.
        selectedIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
        String keywordsString = bundle.getString("keywords");

        SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter searchDetailsHeaderViewAdapter = new SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter();
        searchDetailsHeaderViewAdapter.coverUrl = selectedIssue.coverURL;
        searchDetailsHeaderViewAdapter.coverLayerViewAdapter = new IssueBinderVisitor(selectedIssue).getAdapterForCoverLayerView();
        searchDetailsHeaderViewAdapter.coverSpareUrl = selectedIssue.coverSpareURL;
        searchDetailsHeaderViewAdapter.coverTimestamp = selectedIssue.coverTimestamp;
        searchDetailsHeaderViewAdapter.coverName = selectedIssue.issueName;
        searchDetailsHeaderViewAdapter.triangleViewAdapter = new TriangleViewBinder().getTriangleViewAdapterForIssue(selectedIssue);

        //Header
        searchDetailsHeaderViewAdapter.headerText = getResources().getQuantityString(R.plurals.pages_found_for_keywords, pagesList.size(), pagesList.size(), keywordsString);

        adaptersList.add(searchDetailsHeaderViewAdapter);

        //Items
        for (int pageNumber: pagesList) {
            SearchDetailsItemView.SearchDetailsItemViewAdapter searchDetailsItemViewAdapter = new SearchDetailsItemView.SearchDetailsItemViewAdapter();
            // pageNumber is a zero-based page index. It is used as-is for the thumbnail and
            // shifted by one only for the visible title, so index 0 is shown as page 1.
            searchDetailsItemViewAdapter.coverUrl = Utils.getSmallThumbUrlForIssueAtPageIndex(selectedIssue, pageNumber);

            searchDetailsItemViewAdapter.title = String.format(Locale.getDefault(), getString(R.string.page_number), pageNumber+1);

            adaptersList.add(searchDetailsItemViewAdapter);
        }


        //The recycler view adapter
        SearchDetailsAdapter searchDetailsAdapter = new SearchDetailsAdapter(adaptersList, searchDetailHeaderViewCallback);
        searchDetailsLayout.getRecyclerView().setAdapter(searchDetailsAdapter);
    }

    /**
     * commitAllowingStateLoss lets the dialog be shown even after the host has saved its state,
     * instead of throwing. The dialog may then be missing after the host is restored. Any
     * remaining IllegalStateException is reported rather than crashing.
     */
    @Override
    public void show(@NonNull FragmentManager fragmentManager, @Nullable String tag) {
        //Performing a mechanism whereby exception is caught and reported.
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
        catch (IllegalStateException ise){
            //Reporting exception caught
            AnalyticsManager.getAnalyticsManagerInstance().reportException(ise);
        }
    }

    /**
     * Callback for layout interactivity
     */
    private final SearchDetailsLayout.SearchDetailsLayoutCallback searchDetailsLayoutCallback = new SearchDetailsLayout.SearchDetailsLayoutCallback() {
        @Override
        public void onBackButtonPressed() {
            //Closing the dialog once back button is pressed
            dismiss();
        }

        @Override
        public void onItemClickedAtIndex(int index) {
            // Pages can only be opened from a downloaded copy. Otherwise the user is asked to
            // download first.
            if (LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(selectedIssue)) {
                //Go to issue page found
                Bundle bundle = generateReaderParamsBundle();
                //-1 because the header view occupying index 0
                bundle.putInt("START_PAGE", pagesList.get(index - 1));

                //Starting the read action
                ReadIssueAction readIssueAction = new ReadIssueAction(requireContext());
                // START_PAGE is a zero-based page index taken directly from pagesList.
                readIssueAction.execute(selectedIssue, bundle);

            } else {
                //Showing message to download issue
                Snackbar snackbar = Snackbar.make(requireView(), getString(R.string.download_issue_to_read_it), Snackbar.LENGTH_LONG);
                snackbar.setActionTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
                snackbar.setAction(R.string.ok, v -> snackbar.dismiss());
                snackbar.show();
            }

        }
    };

    /**
     * Callback for header view actions
     */
    private final SearchDetailsHeaderView.SearchDetailHeaderViewCallback searchDetailHeaderViewCallback = () -> {
        // A header tap opens the issue screen for this issue, identified by its content id.
        UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        uiAction.addParameter("contentId", selectedIssue.contentId);

        UIActionManager.performUIAction(requireContext(), uiAction);
    };

    /**
     * Helper method to send intent extras to reader activity
     * @return Bundle with parameters to launch reader activity
     */
    private Bundle generateReaderParamsBundle() {
        // The reader receives the keywords and the full list of matching pages together with the
        // start page added by the caller.
        Bundle bundle = new Bundle();

        bundle.putStringArrayList("PAGED_SEARCH_KEYWORDS", filteredKeywords);
        bundle.putIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES", pagesList);

        return bundle;
    }

    /**
     * In BACKGROUND mode this runs off the main thread, so all view and adapter work below is
     * posted to the layout's UI thread. Events for other issues are ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onIssueDownloadEventReceived(IssueDownloadEvent event) {
        if (selectedIssue == null || searchDetailsLayout == null || !TextUtils.equals(event.getIssueContentId(), selectedIssue.contentId))
            return;

        searchDetailsLayout.post(() -> {

            //Get adapter from visitor to refresh issue cover
            IssueCoverView.IssueCoverViewAdapter adapter = new IssueBinderVisitor(selectedIssue).getFullAdapterForCoverThumb();

            // The header model is updated before the null check, so a later bind of the header
            // still shows the new cover state even when no header view is available now.
            SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter headerViewAdapter = (SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter) adaptersList.get(0);
            headerViewAdapter.coverLayerViewAdapter = adapter.coverLayerViewAdapter;

            if (searchDetailsLayout.getHeaderView() == null)
                return;

            //The visitor pattern sees the download event and changes state of icon and progress bar accordingly
            new DownloadEventVisitor(event).visit(searchDetailsLayout.getHeaderView().getCoverLayerView());
        });
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops further download events from reaching this fragment once it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
