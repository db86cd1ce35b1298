/*
 * Shows a list of issue extracts as a full-screen, swipeable dialog. newInstance turns each
 * IssueExtract into a JSON string in the fragment arguments, onCreate rebuilds extractList from
 * those strings, and onViewCreated hands that list to a state pager adapter whose pages are
 * ExtractFragment instances. Each page gets its own extract again as a JSON string and passes its
 * two URLs to ExtractPageView. The pager can only be set up after onCreate has filled extractList,
 * and the fragment lifecycle runs onCreate first.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.JSONParcelable;
import com.melvarex.views.cover.ExtractPageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtractsSlideshowFragment extends AppCompatDialogFragment {

	private List<IssueExtract> extractList;
	private ViewPager viewPager;
	
	private static final String EXTRACTS_LIST = "extracts_list";

	/**
	 * Extracts are stored as JSON strings so the list fits in a Bundle and can be rebuilt from the
	 * arguments if the system recreates the fragment; a null extractList throws here.
	 */
	public static ExtractsSlideshowFragment newInstance(List<IssueExtract> extractList){
		ExtractsSlideshowFragment fragment = new ExtractsSlideshowFragment();
		Bundle args = new Bundle();
        ArrayList<String> jsonObjects = new ArrayList<>();
        for (IssueExtract item : extractList) {
            JSONObject json = item.parseToJSON();
            jsonObjects.add(json.toString());
        }
		args.putStringArrayList(EXTRACTS_LIST, jsonObjects);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);

		parseExtractList();
	}

	private void parseExtractList() {
		extractList = new ArrayList<>();

		 // A missing argument Bundle or a missing key falls back to an empty list, so the pager
		 // then has zero pages.
		 ArrayList<String> jsonObjects = null;
		 if(getArguments() != null)
		 	jsonObjects = requireArguments().getStringArrayList(EXTRACTS_LIST);
		if (jsonObjects == null) {
			jsonObjects = new ArrayList<>();
		}
         	for (String object : jsonObjects) {
			IssueExtract extract = new IssueExtract();
			// A string that is not valid JSON is logged and still added as an extract with both
			// URLs null, so the page count always matches the number of stored strings.
			try {
                JSONObject json = new JSONObject(object);
                extract.fillObjectFromJSON(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
			extractList.add(extract);
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.extracts_layout, container);
        viewPager = root.findViewById(R.id.view_pager);

        return root;
    }

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The child fragment manager owns the page fragments, which ties them to this dialog's
		// lifecycle.
		ExtractsViewPagerAdapter adapter = new ExtractsViewPagerAdapter(getChildFragmentManager());
		// getCount reads this list with no null check, so it has to be set before the pager
		// queries the adapter.
		adapter.setPageExtractList(extractList);
		viewPager.setAdapter(adapter);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Commits with state loss allowed, so showing the dialog after the host has saved its
		// state does not throw; an IllegalStateException from the manager is only logged.
		try {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(this, tag);
			transaction.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	private static class ExtractsViewPagerAdapter extends FragmentStatePagerAdapter {

		private List<IssueExtract> pageExtractList;

		public ExtractsViewPagerAdapter(FragmentManager fm) {
			// Only the page on screen is moved to resumed; neighbouring pages kept by the pager
			// stay at started.
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		/**
		 * Keeps the caller's list reference, so later changes to that list show up in getItem and
		 * getCount.
		 */
		public void setPageExtractList(List<IssueExtract> pageExtractList) {
			this.pageExtractList = pageExtractList;
		}

		@NonNull
		@Override
		public Fragment getItem(int position) {
			// Each call builds a fresh ExtractFragment from the extract at that index; position
			// runs from 0 to getCount() minus one.
			IssueExtract extract = pageExtractList.get(position);
			return ExtractFragment.newInstance(extract);
		}

        @Override
        public int getCount() {
            return pageExtractList.size();
        }
	}
	
	/*****************
	 * IssueExtract  *
	 *****************/
	public static class IssueExtract implements JSONParcelable {
		
		private String extractUrl;
		private String thumbUrl;
		
		public IssueExtract() {
			super();
		}
		
		public IssueExtract(String extractUrl, String thumbUrl) {
			super();
			this.extractUrl = extractUrl;
			this.thumbUrl = thumbUrl;
		}
		
		@Override
		public void fillObjectFromJSON(JSONObject obj){
			// optString gives an empty string for a missing key, so an extract saved with a null
			// URL comes back with an empty one: IssueExtract(null, "t") serialises to
			// {"thumbUrl":"t"} and is read back with extractUrl "" and thumbUrl "t".
			extractUrl = obj.optString("extractUrl");
			thumbUrl = obj.optString("thumbUrl");
		}

		@Override
		public JSONObject parseToJSON() {
			JSONObject json = new JSONObject();
			try {
				// putOpt skips null values, so null fields are left out of the JSON rather than
				// written as JSON null.
				json.putOpt("extractUrl", extractUrl);
				json.putOpt("thumbUrl", thumbUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}
	}

	/*****************
	 * ExtractFragment  *
	 *****************/
	public static class ExtractFragment extends Fragment {

		private ExtractPageView extractPageView;

		private static final String EXTRACT_DATA = "extractData";

		public static ExtractFragment newInstance(IssueExtract pageExtract) {
			ExtractFragment fragment = new ExtractFragment();

			Bundle args = new Bundle();
			// The extract is stored as a JSON string, not a reference, so each page can rebuild it
			// from its arguments alone.
			args.putString(EXTRACT_DATA, pageExtract.parseToJSON().toString());
			fragment.setArguments(args);

			return fragment;
		}

		@Nullable
		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			this.extractPageView = (ExtractPageView) inflater.inflate(R.layout.extract_page_layout, container, false);
			return extractPageView;
		}

		@Override
		public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
			// If the stored string fails to parse, the error is logged and the page loads with
			// both URLs null.
			String jsonExtract = requireArguments().getString(EXTRACT_DATA);
			IssueExtract extract = new IssueExtract();
			try {
                JSONObject json = new JSONObject(jsonExtract);
				extract.fillObjectFromJSON(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
			// The thumbnail URL goes first, the extract URL second.
			extractPageView.loadCover(extract.thumbUrl, extract.extractUrl);
		}
	}

}
