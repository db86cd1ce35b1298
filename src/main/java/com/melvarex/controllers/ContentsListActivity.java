/*
 * Hosts a ContentsListFragment for one rubric id and shows that rubric's name as the toolbar
 * title. The id comes from the launching intent on a first start and from saved state after
 * recreation.
 */
package com.melvarex.controllers;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.lemondedumulticoque.R;

/*
 * Shows the name of the selected rubric as toolbar title.
 * The Activity relies on ContentsListFragment which holds the actual rubric contents.
 */
public class ContentsListActivity extends FragmentActivity {
	private String selectedRubricId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contents_list_activity);

		// savedInstanceState is null only on a first start; afterwards the id written in
		// onSaveInstanceState is read back.
		if(savedInstanceState == null)
			selectedRubricId = getIntent().getStringExtra("rubricId");
		else
			selectedRubricId = savedInstanceState.getString("rubricId");

		Toolbar toolbar = findViewById(R.id.tool_bar);
		toolbar.setTitle(GenericMagDataHolder.getSharedInstance().getRubricById(selectedRubricId).getRubricName());
		// The navigation icon closes the activity.
		toolbar.setNavigationOnClickListener(view -> {
			finish();
		});

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// The fragment is replaced on every onCreate, so a recreated activity gets a new fragment
		// built with the same rubric id.
		fragmentTransaction.replace(R.id.main_fragment_container, ContentsListFragment.newInstance(selectedRubricId));
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stored under the same "rubricId" key the intent uses, which onCreate reads back after
		// recreation.
		savedInstanceState.putString("rubricId", selectedRubricId);

		super.onSaveInstanceState(savedInstanceState);
	}
}
