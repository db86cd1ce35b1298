/*
 * Shows the details of one piece of content by placing an IssueDetailsFragment for its id in the
 * main container. The id comes from the launching intent's contentId extra on first start and from
 * saved state after recreation, and is saved again in onSaveInstanceState. The floating button
 * acts as a back press.
 */
package com.melvarex.controllers;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.lemondedumulticoque.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class IssueDetailsActivity extends AppCompatActivity {
	private String selectedContentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.issue_details_activity);

		if (savedInstanceState == null){
			selectedContentId = getIntent().getStringExtra("contentId");
		} else {
			selectedContentId = savedInstanceState.getString("contentId");
		}

		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(v -> onBackPressed());

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// The fragment is replaced on every onCreate, including after recreation, so a new
		// IssueDetailsFragment takes the place of any restored one.
		transaction.replace(R.id.main_fragment_container, IssueDetailsFragment.newInstance(selectedContentId));
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putString("contentId", selectedContentId);
	}
}
