/*
 * Builds one on-screen view for each enrichment of a document page and places it in an
 * EnrichmentLayout. placeEnrichmentOnPageAtIndex loads the page from the ReaderDataHolder
 * singleton and stores the page, its index, the enrichment folder path and a fresh
 * EnrichmentBehaviourHandler in fields. placeOneEnrichment then picks a create method by
 * enrichment type, copies the zone factors, adds the view to the layout and applies the shared
 * lifecycle and animation settings. The create methods read those fields, so they only work after
 * placeEnrichmentOnPageAtIndex has set them. Media views are recorded for pauseMediaViews, and
 * hideNonPermanentViews finds views by matching their tag against enrichment ids.
 */
package com.melvarex.viewer.controller;

import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import com.melvarex.viewer.core.AsyncTask;
import com.melvarex.viewer.events.EnrichmentTagEvent;
import com.melvarex.viewer.model.AudioProperties;
import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.MaskProperties;
import com.melvarex.viewer.model.PlacementZone;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.VideoProperties;
import com.melvarex.viewer.model.WebProperties;
import com.melvarex.viewer.utils.BitmapExtractor;
import com.melvarex.viewer.view.AudioView;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.FileVideoView;
import com.melvarex.viewer.view.HTMLView;
import com.melvarex.viewer.view.MaskView;
import com.melvarex.viewer.view.PausableMedia;
import com.melvarex.viewer.view.PlaceableView;
import com.melvarex.viewer.view.SlideshowView;
import com.melvarex.viewer.view.WebMediaView;
import com.melvarex.viewer.view.widget.ShapedImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Wraps the layout's context so that every create method can build its views with
 * getBaseContext().
 */
public class EnrichmentLayoutController extends ContextWrapper {

    /**
     * Receives every created view as a direct child and also supplies the base context in the
     * constructor.
     */
    private final EnrichmentLayout enrichmentLayout;
    /**
     * Filled by the video, embed-web and audio builders. clearAllEnrichment removes the views and
     * empties this list.
     */
    private final List<PausableMedia> pausableMediasList;
    /**
     * Set together by placeEnrichmentOnPageAtIndex: pageNumber is handed to BitmapExtractor,
     * documentPage is rescanned by hideNonPermanentViews, enrichmentPath is prefixed to relative
     * resource names, and the handler supplies the listeners.
     */
    private int pageNumber;
    private DocumentPage documentPage;
    private String enrichmentPath;
    private EnrichmentBehaviourHandler enrichmentBehaviourHandler;

    public EnrichmentLayoutController(EnrichmentLayout enrichmentLayout) {
        super(enrichmentLayout.getContext());
        this.enrichmentLayout = enrichmentLayout;
        pausableMediasList = new ArrayList<>();
    }

    /**
     * When no page is stored at this index (SparseArray.get gives null), it returns before any
     * field changes, so the fields keep the previous page's values. Existing children are not
     * removed here, so views from an earlier call stay unless clearAllEnrichment ran first.
     */
    public void placeEnrichmentOnPageAtIndex(final int index) {
        documentPage = ReaderDataHolder.getReaderDataHolder().getDocumentPageAtIndex(index);
        if (documentPage == null) {
            return;
        }
        pageNumber = index;
        enrichmentPath = ReaderDataHolder.getReaderDataHolder().getEnrichmentPath();
        // The handler is created before the loop because each create method attaches one of its
        // listeners to the new view.
        enrichmentBehaviourHandler = new EnrichmentBehaviourHandler(documentPage, enrichmentLayout, enrichmentPath);

        for (Enrichment enrichment : documentPage.getEnrichmentList()) {
            placeOneEnrichment(enrichment);
        }

        // Asks for a new measure pass and a redraw so that the children added in the loop are
        // positioned and shown.
        enrichmentLayout.requestLayout();
        enrichmentLayout.invalidate();
    }

    private void placeOneEnrichment(final Enrichment enrichment) {
        // Enrichments marked FULLSCREEN_ONLY get no view in the page layout at all, so
        // hideNonPermanentViews finds nothing to match for them either.
        if (enrichment.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
            return;
        }

        PlaceableView placeableView = null;

        switch (enrichment.enrichmentType) {
            case BUTTON:
                placeableView = createButtonView(enrichment);
                break;

            case SLIDESHOW:
                placeableView = createSlideshowView(enrichment);
                // Only slideshow, web and video enrichments post a tag event when placed; button,
                // audio and mask enrichments do not.
                postEnrichmentEvent(enrichment);
                break;

            case WEB:
                // EMBED sources go to a WebMediaView, which is added to the pausable media list,
                // and every other web source type goes to an HTMLView, which is not.
                if (((WebProperties) enrichment.specificProperties).sourceType == WebProperties.SourceType.EMBED) {
                    placeableView = createMediaWebView(enrichment);
                } else {
                    placeableView = createWebView(enrichment);
                }
                postEnrichmentEvent(enrichment);
                break;

            case VIDEO:
                placeableView = createVideoView(enrichment);
                postEnrichmentEvent(enrichment);
                break;

            case AUDIO:
                placeableView = createAudioView(enrichment);
                break;

            case MASK:
                placeableView = createMaskView(enrichment);
                break;

            default:
                break;
        }

        // ZONE_ONLY turns double tap off here. configureEnrichmentLayoutProperties also sets
        // handlesDoubleTap, and it is true only for DEFAULT.
        if (enrichment.displayType == Enrichment.DisplayType.ZONE_ONLY) {
            ((BaseEnrichmentView) placeableView).disableDoubleTap();
        }

        // Placement
        placeableView.getEnrichmentLayoutZone().setOriginXFactor(enrichment.placementZone.originXFactor);
        // The four factors are copied unchanged from the placement zone, and no conversion to
        // pixels happens in this class.
        placeableView.getEnrichmentLayoutZone().setOriginYFactor(enrichment.placementZone.originYFactor);
        placeableView.getEnrichmentLayoutZone().setWidthFactor(enrichment.placementZone.widthFactor);
        placeableView.getEnrichmentLayoutZone().setHeightFactor(enrichment.placementZone.heightFactor);

        enrichmentLayout.addView((View) placeableView);
        // The view is configured after it joins the layout, and for shaped zones this step also
        // adds an overlay child to the view itself.
        configureEnrichmentLayoutProperties((BaseEnrichmentView) placeableView, enrichment);
    }

    private void postEnrichmentEvent(Enrichment enrichment) {
        // Posts to the default EventBus with the enum constant's toString() as the type label and
        // the enrichment's name.
        EventBus.getDefault().post(new EnrichmentTagEvent(enrichment.enrichmentType.toString(), enrichment.name));
    }

    /**
     * The tag set to the enrichment id is what hideNonPermanentViews compares against. Both state
     * images are resolved under enrichmentPath, and only the SWITCH button type makes the button
     * checkable. The point factors are applied only when the zone supplies points.
     */
    private PlaceableView createButtonView(Enrichment enrichment) {
        ButtonProperties properties = (ButtonProperties) enrichment.specificProperties;
        ButtonView buttonView = new ButtonView(getBaseContext());
        buttonView.setTag(enrichment.id);
        ShapedImageView shapedImageView = buttonView.getShapedImageView();
        shapedImageView.setDrawShapeDirection(ShapedImageView.DrawDirection.INSIDE);

        buttonView.setZoneShape(enrichment.placementZone.zoneShape);
        if (!enrichment.placementZone.pointsList.isEmpty()) {
            shapedImageView.addPointFactorsList(enrichment.placementZone.pointsList);
        }
        buttonView.setDefaultStateImagePath(enrichmentPath + properties.imageOffName);
        buttonView.setClickedStateImagePath(enrichmentPath + properties.imageOnName);
        buttonView.setCheckable(properties.buttonType == ButtonProperties.ButtonType.SWITCH);

        buttonView.setRotation(properties.angle);
        buttonView.setOnButtonViewEventListener(enrichmentBehaviourHandler.onButtonViewEventListener);

        return buttonView;
    }

    private PlaceableView createSlideshowView(Enrichment enrichment) {
        SlideshowProperties properties = (SlideshowProperties) enrichment.specificProperties;
        SlideshowView slideshowView = new SlideshowView(getBaseContext());
        slideshowView.setTag(enrichment.id);
        slideshowView.setOnSlideshowViewEventListener(enrichmentBehaviourHandler.onDiapoViewEventListener);
        List<SlideshowView.SlideshowPageAdapter> listSlideshowPageAdapter = new ArrayList<>();
        // Each child's resource is resolved under enrichmentPath and kept in list order; for
        // example a child resource "a.jpg" becomes enrichmentPath + "a.jpg".
        for (SlideshowProperties.SlideshowChild slideshowChild : properties.slideshowChildrenList) {
            SlideshowView.SlideshowPageAdapter slideAdapter = new SlideshowView.SlideshowPageAdapter();
            slideAdapter.resourcePath = enrichmentPath + slideshowChild.resource;
            slideAdapter.childType = slideshowChild.childType;
            slideAdapter.scaleType = slideshowChild.scaleType;
            slideAdapter.legend = slideshowChild.legend;

            listSlideshowPageAdapter.add(slideAdapter);
        }
        slideshowView.initSlideshowView(listSlideshowPageAdapter, properties.loop);
        slideshowView.setShowPageIndicator(properties.slideMarksShown);
        // Auto sliding starts only for a positive duration, so 0 or a negative value leaves the
        // slideshow to manual swiping.
        if (properties.durationBeforeAutomaticSlide > 0) {
            slideshowView.setAutoSlideWithPeriod(properties.durationBeforeAutomaticSlide);
        }

        return slideshowView;
    }

    private PlaceableView createVideoView(Enrichment enrichment) {
        VideoProperties properties = (VideoProperties) enrichment.specificProperties;
        FileVideoView fileVideoView = new FileVideoView(getBaseContext());
        fileVideoView.setTag(enrichment.id);
        fileVideoView.setOnFileVideoViewEventListener(enrichmentBehaviourHandler.onFileVideoViewEventListener);
        // URLUtil.isValidUrl decides between streaming and a local file; a source such as
        // "clip.mp4" fails the check and becomes enrichmentPath + "clip.mp4".
        if (URLUtil.isValidUrl(properties.source)) {
            fileVideoView.initMediaPlayerWithURL(properties.source, properties.loop, properties.playerVisible);
        } else {
            fileVideoView.initMediaPlayerWithLocalPath(enrichmentPath + properties.source, properties.loop, properties.playerVisible);
        }

        pausableMediasList.add(fileVideoView);
        return fileVideoView;
    }

    private PlaceableView createMediaWebView(Enrichment enrichment) {
        WebProperties properties = (WebProperties) enrichment.specificProperties;
        WebMediaView webMediaView = new WebMediaView(getBaseContext());
        webMediaView.setTag(enrichment.id);
        webMediaView.setOnWebMediaViewEventListener(enrichmentBehaviourHandler.onWebMediaViewEventListener);
        // The embed source is passed through as given, without the enrichment path prefix.
        webMediaView.launchUrl(properties.source);

        pausableMediasList.add(webMediaView);
        return webMediaView;
    }

    private PlaceableView createWebView(Enrichment enrichment) {
        WebProperties properties = (WebProperties) enrichment.specificProperties;
        HTMLView htmlView = new HTMLView(getBaseContext());
        htmlView.setTag(enrichment.id);
        // Only the WEB source type uses the source directly as a URL; any other type is turned
        // into a file URL under the enrichment folder.
        if (properties.sourceType == WebProperties.SourceType.WEB) {
            htmlView.setUrl(properties.source);
        } else {
            htmlView.setUrl("file:///" + enrichmentPath + properties.source);
        }
        htmlView.setOnHTMLViewEventListener(enrichmentBehaviourHandler.onHTMLViewEventListener);

        return htmlView;
    }

    private PlaceableView createAudioView(Enrichment enrichment) {
        AudioProperties properties = (AudioProperties) enrichment.specificProperties;
        AudioView audioView = new AudioView(getBaseContext());
        audioView.setTag(enrichment.id);
        // A URL source is initialized from the source alone, while a local file also receives the
        // loop and player-visibility settings.
        if (URLUtil.isValidUrl(properties.source)) {
            audioView.initMediaPlayerWithURL(properties.source);
        } else {
            audioView.initMediaPlayerWithLocalPath(enrichmentPath + properties.source, properties.loop, properties.playerVisible);
        }

        pausableMediasList.add(audioView);
        return audioView;
    }

    private PlaceableView createMaskView(Enrichment enrichment) {
        MaskProperties properties = (MaskProperties) enrichment.specificProperties;
        MaskView maskView = new MaskView(getBaseContext());
        maskView.setTag(enrichment.id);
        ShapedImageView imageView = maskView.getShapedImageView();
        imageView.setDrawShapeDirection(ShapedImageView.DrawDirection.INSIDE);

        maskView.setZoneShape(enrichment.placementZone.zoneShape);
        if (!enrichment.placementZone.pointsList.isEmpty()) {
            imageView.addPointFactorsList(enrichment.placementZone.pointsList);
        }

        // FROM_MAG content is filled asynchronously by a BitmapExtractor on the shared thread
        // pool, using this zone and the stored pageNumber. The image name check that follows is
        // independent, so a mask can get both an extracted bitmap and an image file.
        if (properties.maskContent == MaskProperties.MaskContent.FROM_MAG) {
            BitmapExtractor extractor = new BitmapExtractor(imageView, enrichment.placementZone, pageNumber);
            extractor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (!TextUtils.isEmpty(properties.imageName)) {
            maskView.setImagePath(enrichmentPath + properties.imageName);
        }

        return maskView;
    }

    /**
     * Copies the zone color, lifecycle delays, permanence, entry and exit animations and effect
     * list into one adapter, then lets the view apply them in a single call. The shaped overlay is
     * added only when the view reports itself maskable and the zone is not a rectangle.
     */
    private void configureEnrichmentLayoutProperties(BaseEnrichmentView baseEnrichmentView, Enrichment enrichmentProperties) {
        BaseEnrichmentView.EnrichmentViewAdapter adapter = new BaseEnrichmentView.EnrichmentViewAdapter();
        adapter.backgroundColor = enrichmentProperties.placementZone.color;
        adapter.activationDelay = enrichmentProperties.enrichmentLifeCycle.activationDelay;
        adapter.deactivationDelay = enrichmentProperties.enrichmentLifeCycle.deactivationDelay;
        adapter.permanent = enrichmentProperties.isPermanent;
        adapter.entryAnimationType = enrichmentProperties.enrichmentLifeCycle.onShowEnrichmentAnimation;
        adapter.exitAnimationType = enrichmentProperties.enrichmentLifeCycle.onHideEnrichmentAnimation;
        adapter.animationEffectList = enrichmentProperties.animationEffectList;
        adapter.handlesDoubleTap = (enrichmentProperties.displayType == Enrichment.DisplayType.DEFAULT);

        baseEnrichmentView.fillViewFromAdapter(adapter);

        if (baseEnrichmentView.isLayoutMaskable()
                && enrichmentProperties.placementZone.zoneShape != PlacementZone.ZoneShape.RECTANGLE) {
            coverLayoutWithCustomShape(baseEnrichmentView, enrichmentProperties);
        }
    }

    /**
     * Stacks a ShapedImageView on top of the enrichment view's own children. It draws OUTSIDE the
     * zone shape, the reverse of the INSIDE direction used for button and mask images, and its
     * bitmap arrives later from a BitmapExtractor that uses the same zone and page number.
     */
    private void coverLayoutWithCustomShape(BaseEnrichmentView baseEnrichmentView, Enrichment enrichmentProperties) {
        ShapedImageView imageView = new ShapedImageView(getBaseContext());
        baseEnrichmentView.addView(imageView);
        imageView.bringToFront();
        imageView.setDrawShapeDirection(ShapedImageView.DrawDirection.OUTSIDE);
        imageView.setZoneShape(enrichmentProperties.placementZone.zoneShape);
        if (!enrichmentProperties.placementZone.pointsList.isEmpty()) {
            imageView.addPointFactorsList(enrichmentProperties.placementZone.pointsList);
        }

        BitmapExtractor extractor = new BitmapExtractor(imageView, enrichmentProperties.placementZone, pageNumber);
        extractor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void pauseMediaViews() {
        // Pauses only the video, embed-web and audio views built since the last
        // clearAllEnrichment.
        for (PausableMedia pausableMedia : pausableMediasList) {
            pausableMedia.pauseMedia();
        }
    }

    /**
     * For each non-permanent enrichment of the stored page, it scans every child and deactivates
     * those whose tag string equals the enrichment id, so the cost is enrichments times children.
     * It does nothing if no page has been placed yet. Permanent enrichments are skipped, and the
     * child count is read once before the loops.
     */
    public void hideNonPermanentViews() {
        //Deactivating all non permanent enrichment
        if (documentPage == null) {
            return;
        }
        int childCount = enrichmentLayout.getChildCount();
        List<Enrichment> enrichmentList = documentPage.getEnrichmentList();
        for (Enrichment enrichmentProperties : enrichmentList) {
            if (enrichmentProperties.isPermanent) continue;

            for (int i = 0; i < childCount; i++) {
                BaseEnrichmentView baseEnrichmentView = (BaseEnrichmentView) enrichmentLayout.getChildAt(i);
                if (TextUtils.equals(baseEnrichmentView.getTag().toString(), enrichmentProperties.id)) {
                    baseEnrichmentView.deactivate();
                }
            }
        }
    }

    /**
     * Only removes the views and the pausable media list; the page, path and handler fields keep
     * their values.
     */
    public void clearAllEnrichment() {
        enrichmentLayout.removeAllViews();
        pausableMediasList.clear();
    }
}
