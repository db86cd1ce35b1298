/*
 * Turns user events from the enrichment views of one document page into actions: activating other
 * enrichments on the page, moving to another page, or opening a browser, email chooser or
 * full-screen activity. Each listener field receives an enrichment id, looks up the matching
 * Enrichment in the page's enrichment list and reads its specific properties. Button listeners
 * walk the button's action list in order and reach slave enrichments either through a full-screen
 * activity or through the view in the EnrichmentLayout whose tag matches the slave id. Local
 * resources are located by prefixing enrichmentPath to their resource names.
 */
package com.melvarex.viewer.controller;

import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.melvarex.viewer.core.R;
import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.VideoProperties;
import com.melvarex.viewer.model.WebProperties;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.FileVideoView;
import com.melvarex.viewer.view.HTMLView;
import com.melvarex.viewer.view.SlideshowView;
import com.melvarex.viewer.view.WebMediaView;
import com.melvarex.viewer.view.fullscreen.FullScreenDiapoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenFileVideoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenHTMLActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenWebMediaActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Wraps the layout's context so that startActivity and getString can be called directly on the
 * handler.
 */
public class EnrichmentBehaviourHandler extends ContextWrapper {
    private final DocumentPage documentPage;
    private final EnrichmentLayout enrichmentLayout;
    /**
     * Concatenated as-is in front of resource names, with no separator added between the two.
     */
    private final String enrichmentPath;

    public EnrichmentBehaviourHandler(DocumentPage page, EnrichmentLayout enrichmentLayout, String enrichmentPath) {
        super(enrichmentLayout.getContext());
        this.documentPage = page;
        this.enrichmentLayout = enrichmentLayout;
        this.enrichmentPath = enrichmentPath;
    }

    /**
     * Casts the looked-up properties to WebProperties, so the id must belong to a web enrichment.
     */
    protected final WebMediaView.OnWebMediaViewEventListener onWebMediaViewEventListener = s -> launchFullscreenWebMedia((WebProperties) getEnrichmentPropertiesFromId(s).specificProperties);
    protected final ButtonView.OnButtonViewEventListener onButtonViewEventListener = new ButtonView.OnButtonViewEventListener() {
        @Override
        public void onButtonClicked(String enrichmentId) {

            // Every action in the list runs in order, so one click can activate several slaves,
            // change page and open a URL in turn.
            ButtonProperties buttonProperties = (ButtonProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties;

            for (ButtonProperties.ButtonAction buttonAction : buttonProperties.buttonActionsList) {
                switch (buttonAction.buttonAction) {
                    case ACTIVATION:
                        Enrichment slaveEnrichment = getEnrichmentPropertiesFromId(buttonAction.slaveId);
                        // Action ids that match no enrichment on this page are skipped, and the
                        // remaining actions still run.
                        if (slaveEnrichment == null) continue;

                        // Slaves that are only shown full screen open an activity instead of
                        // changing a view in the layout.
                        if (slaveEnrichment.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
                            // The first slide is at 1 in a looping slideshow, padded at both ends.
                            if (slaveEnrichment.specificProperties instanceof SlideshowProperties)
                                launchFullscreenSlideshow(((SlideshowProperties) slaveEnrichment.specificProperties).loop ? 1 : 0, slaveEnrichment);
                            // The continue here and the break at the end of the case both finish
                            // this action, so the outcome is the same for every property type.
                            if (slaveEnrichment.specificProperties instanceof VideoProperties) {
                                launchFullscreenVideoFile(0, (VideoProperties) slaveEnrichment.specificProperties);
                                continue;
                            }
                            if (slaveEnrichment.specificProperties instanceof WebProperties) {
                                WebProperties webProperties = (WebProperties) slaveEnrichment.specificProperties;
                                // Embedded sources go to the web media activity; any other source
                                // type goes to the HTML activity, which builds its own URL.
                                if (webProperties.sourceType == WebProperties.SourceType.EMBED) {
                                    launchFullscreenWebMedia(webProperties);
                                }else{
                                    launchFullscreenHTML(webProperties);
                                }
                            }
                        } else {
                            // Button slaves are fired through activateAsSlave rather than
                            // activate.
                            if (slaveEnrichment.enrichmentType == Enrichment.EnrichmentType.BUTTON) {
                                ((ButtonView) getBaseEnrichmentViewById(buttonAction.slaveId)).activateAsSlave();
                            } else {
                                getBaseEnrichmentViewById(buttonAction.slaveId).activate();
                            }
                        }
                        break;

                    case GO_TO_PAGE:
                        // Document pages are mirrored for right-to-left reading, as for the other
                        // callers of goToPage.
                        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
                        // Example: with 10 pages read right to left, destination 2 becomes 10 - 2
                        // - 1 = 7.
                        int destinationPage = buttonAction.destinationPageNumber;
                        if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
                            destinationPage = readerDataHolder.getDocumentPagesCount() - destinationPage - 1;
                        ReaderViewController.getReaderViewControllerInstance().goToPage(destinationPage);
                        break;

                    case OPEN_URL:
                        // The destination URL is handed unchanged to the shared browser helper.
                        ReaderUtils.openWebPageInBrowser(getBaseContext(), buttonAction.destinationURL);
                        break;

                    case OPEN_EMAIL:
                        // The message/rfc822 type narrows the chooser to email apps, and
                        // EXTRA_EMAIL expects an array, so the single address stored in
                        // destinationURL is wrapped in one.
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{buttonAction.destinationURL});
                        startActivity(Intent.createChooser(intent, getString(R.string.choose_email_client)));
                        break;
                }
            }
        }

        @Override
        public void onButtonChecked(String enrichmentId, boolean isChecked) {
            // Unlike a click, the action kind is not checked here, and every action is treated as
            // pointing at a slave that should follow the new checked state.
            ButtonProperties buttonProperties = (ButtonProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties;

            for (ButtonProperties.ButtonAction buttonAction : buttonProperties.buttonActionsList) {
                Enrichment slaveEnrichment = getEnrichmentPropertiesFromId(buttonAction.slaveId);
                if (slaveEnrichment == null) continue;

                // Full-screen slaves are launched whether the button became checked or unchecked.
                if (slaveEnrichment.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
                    if (slaveEnrichment.specificProperties instanceof SlideshowProperties)
                        launchFullscreenSlideshow(((SlideshowProperties) slaveEnrichment.specificProperties).loop ? 1 : 0, slaveEnrichment);
                    if (slaveEnrichment.specificProperties instanceof VideoProperties) {
                        launchFullscreenVideoFile(0, (VideoProperties) slaveEnrichment.specificProperties);
                        continue;
                    }
                    if (slaveEnrichment.specificProperties instanceof WebProperties) {
                        WebProperties webProperties = (WebProperties) slaveEnrichment.specificProperties;
                        if(webProperties.sourceType == WebProperties.SourceType.EMBED) {
                            launchFullscreenWebMedia(webProperties);
                        } else {
                            launchFullscreenHTML(webProperties);
                        }
                    }
                } else {
                    // Looked up once and reused by both the button and non-button branches below.
                    BaseEnrichmentView slaveEnrichmentView = getBaseEnrichmentViewById(buttonAction.slaveId);
                    if (slaveEnrichment.enrichmentType == Enrichment.EnrichmentType.BUTTON) {
                        ButtonProperties slavePropertiesButtonProperties = (ButtonProperties) slaveEnrichment.specificProperties;
                        // Push slaves fire on every change, while switch slaves copy the new
                        // checked state.
                        if (slavePropertiesButtonProperties.buttonType == ButtonProperties.ButtonType.PUSH) {
                            ((ButtonView) slaveEnrichmentView).activateAsSlave();
                        }else if (slavePropertiesButtonProperties.buttonType == ButtonProperties.ButtonType.SWITCH) {
                            ((ButtonView) slaveEnrichmentView).setChecked(isChecked);
                        }
                    } else {
                        // The view is changed only when its current state differs from isChecked,
                        // so a repeated event does not activate an already active view again.
                        if(slaveEnrichmentView.isViewActivated() && !isChecked) {
                            slaveEnrichmentView.deactivate();
                        }else if(!slaveEnrichmentView.isViewActivated() && isChecked){
                            slaveEnrichmentView.activate();
                        }
                    }
                }
            }
        }
    };
    protected final HTMLView.OnHTMLViewEventListener onHTMLViewEventListener = s -> launchFullscreenHTML((WebProperties) getEnrichmentPropertiesFromId(s).specificProperties);
    /**
     * Forwards the slide index the in-page view was showing, so the full-screen slideshow opens at
     * the same slide.
     */
    protected final SlideshowView.OnSlideshowViewEventListener onDiapoViewEventListener = (s, i) -> launchFullscreenSlideshow(i, getEnrichmentPropertiesFromId(s));
    /**
     * Forwards the current playback position so full-screen playback resumes where the in-page
     * video was.
     */
    protected final FileVideoView.OnFileVideoViewEventListener onFileVideoViewEventListener = (s, pos) -> launchFullscreenVideoFile(pos, (VideoProperties) getEnrichmentPropertiesFromId(s).specificProperties);

    /**
     * Linear search in which the first enrichment with an equal id wins; returns null when none
     * matches. TextUtils.equals treats two null ids as equal.
     */
    private Enrichment getEnrichmentPropertiesFromId(String id) {
        Enrichment enrichment = null;

        for (Enrichment e : documentPage.getEnrichmentList()) {
            if (TextUtils.equals(e.id, id)) {
                enrichment = e;
                break;
            }
        }

        return enrichment;
    }

    /**
     * Matches children by the string form of their tag, so every child scanned before the match
     * needs a non-null tag. Returns null when no child matches.
     */
    private BaseEnrichmentView getBaseEnrichmentViewById(String id) {
        BaseEnrichmentView child = null;
        for (int i = 0; i < enrichmentLayout.getChildCount(); i++) {
            if (TextUtils.equals(enrichmentLayout.getChildAt(i).getTag().toString(), id)) {
                child = (BaseEnrichmentView) enrichmentLayout.getChildAt(i);
                break;
            }
        }
        return child;
    }

    private void launchFullscreenSlideshow(int position, Enrichment enrichment) {
        // Get all Slideshow children paths and prefix them with enrichmentPath
        ArrayList<String> childPathList = new ArrayList<>();
        SlideshowProperties slideshowProperties = (SlideshowProperties) enrichment.specificProperties;

        for (SlideshowProperties.SlideshowChild child : slideshowProperties.slideshowChildrenList) {
            // Each entry packs path, scale type and legend joined by '#', with an empty legend
            // when none is set; for example "img.jpg" with scale type FIT and no legend under a
            // path "/doc/" gives "/doc/img.jpg#FIT#".
            childPathList.add(String.format(Locale.getDefault(), "%s#%s#%s", (enrichmentPath + child.resource), child.scaleType, !ReaderUtils.isEmptyString(child.legend) ? child.legend : ""));
        }

        Intent intent = new Intent(getBaseContext(), FullScreenDiapoActivity.class);

        intent.putStringArrayListExtra("diapo_slide_list_key", childPathList); // Local zone slideshow children path
        intent.putExtra("diapo_is_repeated_key", slideshowProperties.loop); // Whether the slideshow loops
        // From the slideshow view this is the index it was showing; from a button it is 0, or 1
        // when the slideshow loops.
        intent.putExtra("diapo_position_key", position); // Launch slideshow at selected index position
        intent.putExtra("diapo_show_marks_key", slideshowProperties.slideMarksShown); // Display slideshow marks (number and dots at the bottom)
        // Taken unchanged from the slideshow properties; the activity decides how to read the
        // value.
        intent.putExtra("diapo_auto_slide_key", slideshowProperties.durationBeforeAutomaticSlide); // Slideshow automatic display duration
        // The colour comes from the enrichment's placement zone rather than from the slideshow
        // properties.
        intent.putExtra("background_color_key", enrichment.placementZone.color); // Background color behind slideshow

        startActivity(intent);
    }

    private void launchFullscreenWebMedia(WebProperties webProperties) {
        Intent intent = new Intent(getBaseContext(), FullScreenWebMediaActivity.class);
        // Embedded sources are passed unchanged, with no enrichmentPath prefix.
        intent.putExtra("web_media_link_key", webProperties.source);
        startActivity(intent);
    }

    private void launchFullscreenHTML(WebProperties webProperties) {
        Intent intent = new Intent(getBaseContext(), FullScreenHTMLActivity.class);
        // Web sources are passed unchanged; every other source type is turned into a file URL
        // under enrichmentPath.
        if(webProperties.sourceType == WebProperties.SourceType.WEB){
            intent.putExtra("url_link_key", webProperties.source);
        }else{
            intent.putExtra("url_link_key", "file:///" + enrichmentPath + webProperties.source);
        }
        startActivity(intent);
    }

    private void launchFullscreenVideoFile(int pos, VideoProperties videoProperties) {
        Intent intent = new Intent(getBaseContext(), FullScreenFileVideoActivity.class);

        // A source that URLUtil accepts as a URL is sent under the URL key; anything else is
        // treated as a local file under enrichmentPath and sent under the file key.
        if(URLUtil.isValidUrl(videoProperties.source)){
            intent.putExtra("video_url_path_key", videoProperties.source);
        }else {
            intent.putExtra("file_video_path_key", enrichmentPath + videoProperties.source);
        }

        // Zero when launched from a button, so playback then starts from the beginning.
        intent.putExtra("playback_position_key", pos);
        intent.putExtra("video_is_repeated_key", videoProperties.loop);

        startActivity(intent);
    }
}
