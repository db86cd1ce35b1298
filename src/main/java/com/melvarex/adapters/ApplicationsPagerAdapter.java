/*
 * Pages through a list of associated applications, one card fragment per page. Each list entry
 * goes to AssociatedApplicationFragment.newInstance, which stores it as a JSON string in the
 * fragment's arguments. When the fragment's view is created, it rebuilds the entry from that
 * string, fills the card, and attaches a click listener. The listener runs the entry's UI action
 * and then sends an analytics tag carrying the action's URL. setAssociatedApplicationsList must be
 * called before the pager asks for getCount or getItem.
 */
package com.melvarex.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.views.overview.AssociatedApplicationsItemView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pager adapter for horizontal swipe views that show Associated Applications.
 */
public class ApplicationsPagerAdapter extends FragmentStatePagerAdapter {

    // Variables
    /**
     * The list of {@link AssociatedApplication}s.
     */
    private List<AssociatedApplication> associatedApplicationsList;

    public ApplicationsPagerAdapter(@NonNull FragmentManager fm) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page's fragment reach the
        // resumed state; neighbouring pages kept by the pager stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Sets the value of the list of Associated Applications.
     *
     * @param associatedApplicationsList The list of {@link AssociatedApplication}.
     */
    public void setAssociatedApplicationsList(List<AssociatedApplication> associatedApplicationsList) {
        // The list is kept by reference, so after changing it the caller must call
        // notifyDataSetChanged for the pager to pick up the new pages.
        this.associatedApplicationsList = associatedApplicationsList;
    }

    //region FragmentStatePagerAdapter Methods
    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The position must lie in 0 to getCount() - 1; a fresh fragment is built for every call.
        return AssociatedApplicationFragment.newInstance(associatedApplicationsList.get(position));
    }

    @Override
    public int getCount() {
        return associatedApplicationsList.size();
    }
    //endregion

    /**
     * Fragment to show a card view of a Associated Application defined by a {@link AssociatedApplication}.
     */
    public static class AssociatedApplicationFragment extends Fragment {

        // Constants
        private static final String APPLICATION_DATA = "applicationData";


        // Variables
        private AssociatedApplicationsItemView associatedApplicationsItemView;

        /**
         * Rebuilt from the JSON argument in onViewCreated, and the listener that reads it is
         * attached only after that, so a click never sees it unset.
         */
        private AssociatedApplication associatedApplication;

        //region Listener
        private final View.OnClickListener onClickListener = v -> {
            // The action runs before logging; requireContext throws IllegalStateException if the
            // fragment is detached when the click arrives.
            UIActionManager.performUIAction(requireContext(), associatedApplication.action);
            AnalyticTag tag = AnalyticTag.newInstance("application_associée_ouverte");
            tag.addParameter("url", associatedApplication.action.getParameterValue("action_url"));
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
        };
        //endregion

        /**
         * Creates a new instance of {@link AssociatedApplicationFragment}.
         *
         * @param associatedApplication The {@link AssociatedApplication}.
         * @return The new instance of {@link AssociatedApplicationFragment}.
         */
        public static AssociatedApplicationFragment newInstance(@NonNull AssociatedApplication associatedApplication) {
            AssociatedApplicationFragment associatedApplicationFragment = new AssociatedApplicationFragment();

            Bundle arguments = new Bundle();
            // The entry travels as a string in the arguments bundle because the framework
            // recreates fragments from their arguments through the no-argument constructor, for
            // example when the pager restores a page.
            arguments.putString(APPLICATION_DATA, associatedApplication.parseToJSON().toString());
            associatedApplicationFragment.setArguments(arguments);

            return associatedApplicationFragment;
        }

        //region Lifecycle Methods
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            associatedApplicationsItemView = (AssociatedApplicationsItemView) inflater.inflate(R.layout.overview_associated_applications_item, container, false);
            return associatedApplicationsItemView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // requireArguments throws IllegalStateException for a fragment not built through
            // newInstance.
            String applicationDataJSON = requireArguments().getString(APPLICATION_DATA);
            associatedApplication = new AssociatedApplication();
            try {
                // If parsing fails, the stack trace is printed and the card is still filled from
                // the object as it stands.
                associatedApplication.fillObjectFromJSON(new JSONObject(applicationDataJSON));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Update the data of the view.
            AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter adapter = new AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter();
            adapter.title = associatedApplication.label;
            adapter.description = associatedApplication.description;
            adapter.iconURL = associatedApplication.iconURL;
            // The resource is formatted with the label first and the description second.
            adapter.accessibilityDescription = getString(R.string.access_application_description, associatedApplication.label, associatedApplication.description);

            associatedApplicationsItemView.fillViewWithData(adapter);

            // Set the click listener.
            associatedApplicationsItemView.setOnClickListener(onClickListener);
        }
        //endregion
    }
}
