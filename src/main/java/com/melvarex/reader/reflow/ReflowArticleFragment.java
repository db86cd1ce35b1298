/*
 * Renders one reflowed article in a web view. newInstance packs the article as JSON, plus the
 * zoom, into the arguments, and onViewCreated rebuilds the article from them. A background task
 * then reads the article's HTML from the reflow directory, rewrites relative media paths and posts
 * the result to the view. The fragment stays registered on the event bus from onCreate to
 * onDestroy so zoom changes reach it, and taps on links either open the image gallery or the
 * browser.
 */
package com.melvarex.reader.reflow;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.ReflowArticle;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowArticleFragment extends Fragment {

    private static final String ARTICLE_DATA = "articleData";
    private static final String ZOOM_FACTOR = "zoomFactor";
    private ReflowArticle reflowArticle;
    private float zoomFactor;

    private ReflowArticleView reflowArticleView;

    public static ReflowArticleFragment newInstance(float zoomFactor, final ReflowArticle reflowArticle) {
        final ReflowArticleFragment fragment = new ReflowArticleFragment();
        final Bundle args = new Bundle();

        // The article travels as a JSON string in the arguments; onViewCreated parses it back with
        // fillObjectFromJSON.
        final String articleJson = reflowArticle.parseToJSON().toString();
        args.putString(ARTICLE_DATA, articleJson);
        args.putFloat(ZOOM_FACTOR, zoomFactor);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, so zoom events arrive while the page is off
        // screen; unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a ReflowArticleView, or the cast fails.
        reflowArticleView = (ReflowArticleView) inflater.inflate(R.layout.reflow_article_layout, container, false);
        reflowArticleView.setReflowArticleViewCallback(reflowArticleViewCallback);
        return reflowArticleView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //resolve article data
        final String strData = requireArguments().getString(ARTICLE_DATA, "");

        // The arguments hold the current zoom: zoom events write it back there, and the pager
        // gives a page it makes again the zoom of that moment, which a state saved before the
        // change would undo.
        zoomFactor = requireArguments().getFloat(ZOOM_FACTOR, 1f);

        reflowArticle = new ReflowArticle();
        try {
            // On a JSON error, the empty article remains and its id is still used in the paths
            // below.
            reflowArticle.fillObjectFromJSON(new JSONObject(strData));
        } catch (JSONException e) {
            //No error reporting here, data source is internal
            e.printStackTrace();
        }

        final String articleId = reflowArticle.id;
        final String reflowPath = ((ReflowActivity)requireActivity()).getReflowPath();
        // Two candidate files per article under reflow/html: <id>_encrypt.html and <id>.html.
        final String strPathEncrypt = String.format("%s/html/%s_encrypt.html", reflowPath, articleId);
        final String strPathOriginal = String.format("%s/html/%s.html", reflowPath, articleId);

        // Base URL that replaces each "../", so media load from the reflow directory.
        final String strMediaPath = String.format("file://%s/", reflowPath);

        Utils.executeTask(() -> {

            // Stays empty if neither file gives content, and the empty string is still loaded.
            String data = "";

            File fileEncryptedHtml = new File(strPathEncrypt);
            if (fileEncryptedHtml.exists()) {
                String dataCoded = GenericFileUtils.readFileFromExternalStorage(fileEncryptedHtml.getPath());
                String decodedData = "";
                if (!Utils.isEmptyString(dataCoded)) {
                    decodedData = GenericFileUtils.decodeAndDecryptText(dataCoded);
                }

                // Empty decoded text leaves data as it was.
                if (!Utils.isEmptyString(decodedData)) {
                    data = formatMediaFilePaths(decodedData, strMediaPath);
                }
            }

            //the unencrypted file, when present and not empty, takes precedence
            File fileHtml = new File(strPathOriginal);
            if (fileHtml.exists()) {
                String decodedData = GenericFileUtils.readFileFromExternalStorage(fileHtml.getPath());
                if (!Utils.isEmptyString(decodedData)) {
                    data = formatMediaFilePaths(decodedData, strMediaPath);
                }
            }

            final String finalData = data;
            // Web view calls are posted back to the UI thread, and the zoom is applied after the
            // content loads.
            reflowArticleView.post(() -> {
                reflowArticleView.loadDataToWebView(finalData);
                reflowArticleView.setZoomFactor(zoomFactor);
            });
        });
    }

    //Points relative media paths to the reflow directory
    private String formatMediaFilePaths(String htmlContent, String strMediaFilePath) {
        return htmlContent.replace("../", strMediaFilePath);
    }

    private final ReflowArticleView.ReflowArticleViewCallback reflowArticleViewCallback = url -> {
        // A fixed marker URL opens the gallery, but only when the article has images; any other
        // URL opens in the browser.
        if (TextUtils.equals(url, "http://melvarex.fake.launchgallery")) {
            if (reflowArticle.getAssociatedImages().size() > 0) {
                ReflowGalleryFragment.newInstance(reflowArticle.getAssociatedImages()).show(getChildFragmentManager(), "reflow_gallery_fragment");
            }
        } else {
            Utils.openWebPageInBrowser(requireContext(), url);
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onZoomChangedEvent(ZoomChangedEvent event) {
        zoomFactor = event.getZoomFactor();
        requireArguments().putFloat(ZOOM_FACTOR, zoomFactor);
        // Delivered on the main thread, as the subscription asks.
        reflowArticleView.setZoomFactor(zoomFactor);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
