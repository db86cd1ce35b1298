/*
 * Shows the issues of one rubric in a ContentsGridView and loads them page by page. issueList is
 * rebuilt from the rubric's content ids up to the first issue not yet fetched. One cover adapter
 * is generated per entry in the same order, so grid positions, adapter positions and issueList
 * indexes line up. When fewer than a page is held on resume, or the grid scrolls to the bottom,
 * the next page of ids is requested from WorkerFragment, and the resulting DataLoadedEvent
 * rebuilds the list. Unlock and download events refresh all covers or one cover, and the fragment
 * stays registered on EventBus from onCreate until onDestroy.
 */
package com.melvarex.controllers;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.views.ContentsGridView;
import com.melvarex.views.ContentsGridView.ContentsListViewCallback;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueCoverView.IssueCoverViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
 * ContentsListFragment allows to display all the IssueCover within a given IssueRubric (i.e its related contents)
 */
public class ContentsListFragment extends Fragment {
	private ContentsGridView contentsGridView;
	private IssueRubric issueRubric;
	private GenericMagDataHolder genericMagDataHolder;
	private List<IssueCoverViewAdapter> issueCoverViewAdaptersList;
	private List<Issue> issueList;

	/**
	 * The rubric id travels in the arguments bundle, which onCreate reads with requireArguments,
	 * so instances must be built through this method.
	 */
	public static ContentsListFragment newInstance(String rubricId) {
		ContentsListFragment fragment = new ContentsListFragment();

		Bundle args = new Bundle();
		args.putString("rubricId", rubricId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EventBus.getDefault().register(this);

		String rubricId = requireArguments().getString("rubricId");

		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		// Looked up once; its related content ids drive every list rebuild and fetch below.
		issueRubric = genericMagDataHolder.getRubricById(rubricId);

		issueCoverViewAdaptersList = new ArrayList<>();
		issueList = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentsGridView = new ContentsGridView(requireContext());
		contentsGridView.setContentsListViewCallback(contentsListViewCallback);

		return contentsGridView;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Shows the issues already held before any fetch started from onResume.
		updateIssueList();
		fillAdaptersWithData();
	}

	// The minimum value of datas fetch is getIssueCountPerPage()
	@Override
	public void onResume() {
		super.onResume();

		if(issueList.size() < getIssueCountPerPage())
			loadMoreContentIfAvailable();
	}

	private void loadMoreContentIfAvailable() {
		// Requests only while fewer issues are held than the rubric's count; the progress
		// indicator stays on until onDataLoaded hides it.
		if(issueList.size() < issueRubric.getIssueCount()) {
            List<String> contentIdsForFetchRequest = getContentIdsForFetchRequest();
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(contentIdsForFetchRequest);

            contentsGridView.setProgressShown(true);
        }
	}

	private List<String> getContentIdsForFetchRequest() {
		int firstMissingContentIdIndex = 0;

		// Avoid refetching contents which has already been fetched
		for(int i = 0; i < issueRubric.getRelatedContentIdsList().size(); i++) {
			Issue associatedIssue = genericMagDataHolder.getIssueByContentId(issueRubric.getRelatedContentIdsList().get(i));

			if(associatedIssue.isNil()) {
				firstMissingContentIdIndex = i;
				break;
			}
		}

		int numberOfItemPerPage = getIssueCountPerPage();
		// Rounds the end of the request up to the next page boundary. Example with 12 per page:
		// first missing 15 leaves 3 on its page, so the end is 24 and ids 15 to 23 are requested;
		// first missing 24 gives an end of 36.
		int firstMissingContentIdPageItemCount = firstMissingContentIdIndex % numberOfItemPerPage;

		int supposedIndex;

		if(firstMissingContentIdPageItemCount > 0)
			supposedIndex = firstMissingContentIdIndex + (numberOfItemPerPage - firstMissingContentIdPageItemCount);
		else
			supposedIndex = firstMissingContentIdIndex + numberOfItemPerPage;

		// Capped at the list size; subList returns a view of the rubric's list over that range.
		int lastIndex = Math.min(supposedIndex, issueRubric.getRelatedContentIdsList().size());

		return issueRubric.getRelatedContentIdsList().subList(firstMissingContentIdIndex, lastIndex);
	}

	private int getIssueCountPerPage() {
	    // A page is six rows in portrait and four in landscape, so with 3 columns it holds 18 or
	    // 12 issues.
	    int defaultNumberOfItem = getResources().getInteger(R.integer.number_of_columns_for_issues) * 6;

	    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	        return getResources().getInteger(R.integer.number_of_columns_for_issues) * 4;
	    else
	        return defaultNumberOfItem;
    }

	/**
	 * MAIN_ORDERED queues delivery on the main thread even when the event is posted from it, so
	 * this view work never runs inside the poster's call.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onDataLoaded(DataLoadedEvent dataLoadedEvent) {
		contentsGridView.setProgressShown(false);

		updateIssueList();
		fillAdaptersWithData();
	}

	private void updateIssueList() {
		if(!issueList.isEmpty())
			issueList.clear();

		// The list is a prefix of the rubric's ids in order; stopping at the first nil issue keeps
		// each index equal to the issue's position in the rubric.
		for(String currentContentId : issueRubric.getRelatedContentIdsList()) {
			Issue currentIssue = genericMagDataHolder.getIssueByContentId(currentContentId);

			if(currentIssue.isNil()) // Prevent showing an issue which haven't been fetched properly
				break;

			issueList.add(currentIssue);
		}
	}

	private void fillAdaptersWithData() {
		generateAdapters();
        // The whole adapter list is passed each time, not only the newly fetched entries.
        contentsGridView.appendAdaptersWithData(issueCoverViewAdaptersList);
    }

	private void generateAdapters() {
		// Adapters are rebuilt from scratch, one per issue in issueList order, so adapter i
		// belongs to issueList entry i.
		if(!issueCoverViewAdaptersList.isEmpty()) issueCoverViewAdaptersList.clear();

		for(Issue issue : issueList) {
			IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issue);
			IssueCoverViewAdapter issueCoverViewAdapter = issueBinderVisitor.getFullAdapterForCoverThumb();

			issueCoverViewAdaptersList.add(issueCoverViewAdapter);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
		// Unlike onDataLoaded, this regenerates every adapter and refreshes all existing covers
		// instead of appending.
		refreshAdaptersWithData();
	}

	private void refreshAdaptersWithData() {
		generateAdapters();
		contentsGridView.refreshAllAdaptersWithData(issueCoverViewAdaptersList);
	}

	private final ContentsListViewCallback contentsListViewCallback = new ContentsListViewCallback() {
		@Override
		public void onItemClickedAtIndex(int index) {
			// Ignores a grid position past the loaded issues.
			if(index >= issueList.size()) return;

			Issue associatedIssue = issueList.get(index);

			OnIssueAction onIssueAction = new OnIssueAction(requireActivity());
			onIssueAction.actionPerformedOnCover(associatedIssue);
		}

		@Override
		public void onScrollBottomReached() {
			loadMoreContentIfAvailable();
		}
	};

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent) {
		// The lookup and all view work are posted to the grid's UI thread, so the index matches
		// the list it is used on.
		contentsGridView.post(() -> {
			// A negative index means the issue in the event is not among the loaded ones, so
			// nothing is updated.
			int itemIndex = issueRubric.getIssueIndexByContentId(issueList, issueDownloadEvent.getIssueContentId());

			if(itemIndex < 0) return;

			IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issueList.get(itemIndex));

			// The adapter is replaced first, so either branch below works from the new download
			// state.
			contentsGridView.updateViewAdapterAtIndex(issueBinderVisitor.getFullAdapterForCoverThumb(), itemIndex);

			IssueCoverView issueCoverView = contentsGridView.getCoverViewAtIndex(itemIndex);

			// When no cover view is returned for the index, the grid redraws that slot from the
			// stored adapter; otherwise the visitor applies the event directly to the view.
			if(issueCoverView == null) {
				contentsGridView.refreshCoverAtIndex(itemIndex);
			}

			else {
				DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(issueDownloadEvent);
				downloadEventVisitor.visit(issueCoverView);
			}
		});
	}

	@Override
	public void onDestroy() {
		// Pairs with the register call in onCreate; without it the bus would keep delivering
		// events to this destroyed fragment.
		EventBus.getDefault().unregister(this);

		super.onDestroy();
	}
}
