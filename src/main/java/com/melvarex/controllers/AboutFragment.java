/*
 * Fills the about screen from fixed AppParameters values. onCreateView inflates about_layout and
 * keeps its AboutView. Once the view exists, onViewCreated sets the logo and, when not empty, the
 * description. It then either sets the signature icon or hides the developed-by label.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.views.plus.AboutView;

public class AboutFragment extends Fragment {
	private AboutView aboutView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.about_layout, container, false);

        // Kept as a field because onViewCreated, which runs after this method returns, is where
        // the view gets its content.
        aboutView = rootView.findViewById(R.id.about_view);

        return rootView;
	}
	
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		aboutView.setLogoUrl(AppParameters.ABOUT_VIEW_LOGO_URL);

		if(!Utils.isEmptyString(AppParameters.ABOUT_VIEW_DESCRIPTION))
			aboutView.setEditorText(AppParameters.ABOUT_VIEW_DESCRIPTION);

		// With IS_SIGNATURE_VISIBLE the signature icon URL is set; without it the developed-by
		// text view is hidden instead.
		if(AppParameters.IS_SIGNATURE_VISIBLE)
			aboutView.setLabelIconUrl(AppParameters.ABOUT_VIEW_SIGNATURE_URL);
		else
			aboutView.hideDevelopedByTextView();
	}
}
