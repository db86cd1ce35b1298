/*
 * Shows a full-screen dialog that pages through an article's associated images, one child fragment
 * per image. newInstance stores each image as a JSON string in the arguments, and onViewCreated
 * turns those strings back into objects and builds the pager adapter with the hosting activity's
 * reflow path. The gallery view reports page selections and back clicks through a callback, which
 * rewrites the "n/total" label and dismisses the dialog. The window's slide animation is turned
 * off while paused and put back 500 ms after resume.
 */
package com.melvarex.reader.reflow;

import android.app.Dialog;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.ReflowArticle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReflowGalleryFragment extends AppCompatDialogFragment {

    /**
     * Argument key for the list of image JSON strings written by newInstance and read by
     * parseImagesData.
     */
    private static final String IMAGES_DATA = "imagesData";

    private ReflowGalleryView reflowGalleryView;
    /**
     * Rebuilt in onViewCreated. The adapter is given this same list object, so the label's total
     * and the pager's item count come from one source.
     */
    private List<ReflowArticle.AssociatedImage> associatedImagesList;

    /**
     * Kept in a field because the gallery view holds its callback only through a WeakReference; a
     * callback held nowhere else could be collected and its events lost.
     */
    private final ReflowGalleryView.ReflowGalleryViewCallback reflowGalleryViewCallback = new ReflowGalleryView.ReflowGalleryViewCallback() {
        @Override
        public void onGalleryPageChanged(int position) {
            changePageNumberLabelWithPosition(position);
        }

        @Override
        public void onBackButtonClicked() {
            // Allowing state loss lets a back click dismiss the dialog even after the host's state
            // was saved, where a plain dismiss would throw.
            dismissAllowingStateLoss();
        }
    };

    /**
     * Images go into the arguments as JSON strings in a string list, so they survive fragment
     * recreation. An empty list gives a gallery with no pages.
     */
    public static ReflowGalleryFragment newInstance(List<ReflowArticle.AssociatedImage> associatedImagesList) {
        ReflowGalleryFragment fragment = new ReflowGalleryFragment();
        ArrayList<String> arrayList = new ArrayList<>();
        for (ReflowArticle.AssociatedImage associatedImage : associatedImagesList) {
            arrayList.add(associatedImage.parseToJSON().toString());
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(IMAGES_DATA, arrayList);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style must be in place before the dialog is created;
        // STYLE_NO_FRAME with the full-screen theme removes the dialog frame.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the layout's root element to be a ReflowGalleryView.
        reflowGalleryView = (ReflowGalleryView) inflater.inflate(R.layout.reflow_gallery_layout, container);
        return reflowGalleryView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reflowGalleryView.setReflowGalleryViewCallback(reflowGalleryViewCallback);
        // Requires the host activity to be a ReflowActivity; any other host fails this cast.
        ReflowActivity reflowActivity = (ReflowActivity) requireActivity();
        String reflowPath = reflowActivity.getReflowPath();
        // A fresh list each time the view is created, so a rebuilt view does not append duplicates
        // of the images.
        associatedImagesList = new ArrayList<>();
        parseImagesData();
        ReflowGalleryAdapter reflowGalleryAdapter = new ReflowGalleryAdapter(this);
        reflowGalleryAdapter.setReflowPath(reflowPath);
        reflowGalleryAdapter.setAssociatedImagesList(associatedImagesList);
        reflowGalleryView.getViewPager().setAdapter(reflowGalleryAdapter);
    }

    /**
     * Parses the data of the associatedImage list from the arguments
     */
    private void parseImagesData() {
        // Expects the arguments set by newInstance. A string that fails to parse still adds a
        // default AssociatedImage, so the list keeps exactly one entry per string and pager
        // positions stay aligned.
        final List<String> imageDataList = requireArguments().getStringArrayList(ReflowGalleryFragment.IMAGES_DATA);
        for (String imageData : imageDataList) {
            final ReflowArticle.AssociatedImage associatedImage = new ReflowArticle.AssociatedImage();
            try {
                associatedImage.fillObjectFromJSON(new JSONObject(imageData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            associatedImagesList.add(associatedImage);
        }
    }

    /**
     * Turns the zero-based pager position into a one-based label; position 2 of 5 images gives
     * "3/5".
     */
    private void changePageNumberLabelWithPosition(int position) {
        reflowGalleryView.setPageNumberLabel(String.format(Locale.getDefault(), "%d/%d", position + 1,
                associatedImagesList.size()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the slide animation through the window attributes as the dialog is created, before
        // it is first shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        //disable the window animation
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a view there is nothing to post the delayed restore to, so the animation stays
        // as onPause left it.
        if (getView() == null) {
            return;
        }

        //restore the slide animation after a delay
        getView().postDelayed(() -> {
            //Again checking if the fragment is still there because this operation is delayed
            if (getDialog() != null) {
                requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
            }
        }, 500);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // Commits its own transaction allowing state loss instead of using the default show, and
        // reports an IllegalStateException to analytics rather than letting it crash the caller.
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Supplies one GalleryItemFragment per image. setReflowPath and setAssociatedImagesList must
     * both be called before the adapter is attached, because getItemCount and createFragment read
     * the list and path.
     */
    private static class ReflowGalleryAdapter extends FragmentStateAdapter {

        private List<ReflowArticle.AssociatedImage> associatedImagesList;

        public ReflowGalleryAdapter(Fragment fragment) {
            super(fragment);
        }

        private String reflowPath;

        public void setReflowPath(String reflowPath) {
            this.reflowPath = reflowPath;
        }

        public void setAssociatedImagesList(List<ReflowArticle.AssociatedImage> associatedImagesList) {
            this.associatedImagesList = associatedImagesList;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Fragment fragment = new GalleryItemFragment();
            Bundle bundle = new Bundle();
            // Builds the image file path under the reflow folder; a reflow path "/r" and image
            // name "a.jpg" give "/r/img/a.jpg".
            bundle.putString(GalleryItemFragment.IMG_PATH, String.format("%s/img/%s", reflowPath, associatedImagesList.get(position).imageName));
            bundle.putString(GalleryItemFragment.IMG_CAPTION, associatedImagesList.get(position).imageCaption);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getItemCount() {
            return associatedImagesList.size();
        }
    }

    /**
     * Public and static so the framework can recreate it with its no-argument constructor; all its
     * data comes from the arguments set in createFragment.
     */
    public static class GalleryItemFragment extends Fragment {

        private static final String IMG_PATH = "imgPath";
        private static final String IMG_CAPTION = "imgCaption";

        private ReflowGalleryItemView reflowGalleryItemView;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            reflowGalleryItemView = (ReflowGalleryItemView) inflater.inflate(R.layout.reflow_gallery_item_layout, container, false);
            return reflowGalleryItemView;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            ReflowGalleryItemView.ReflowGalleryItemViewAdapter reflowGalleryItemViewAdapter = new ReflowGalleryItemView.ReflowGalleryItemViewAdapter();
            // Missing arguments fall back to empty strings; an empty caption hides the caption
            // view.
            reflowGalleryItemViewAdapter.imageFilePath = requireArguments().getString(IMG_PATH, "");
            reflowGalleryItemViewAdapter.caption = requireArguments().getString(IMG_CAPTION, "");
            reflowGalleryItemView.fillViewWithData(reflowGalleryItemViewAdapter);
        }
    }
}
