/*
 * Robolectric tests that open issue 1001 in the reader through the shared step helpers, wait until
 * its first page shows its enrichments, and then drive those enrichments with synthetic touches.
 * Enrichment views are found by their view tag inside the page that the document view currently
 * has selected. A double tap on an enrichment must start a fullscreen activity; the test checks
 * that activity's intent extras, then builds the activity from that same intent and checks what it
 * loads. The audio test collects every MediaPlayer through a ShadowMediaPlayer create listener,
 * and registers media info before it swipes to the page that plays them.
 */
package com.melvarex.viewer.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.melvarex.AppHarness;
import com.melvarex.DownloadSteps;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.reader.ReaderSteps;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.view.fullscreen.FullScreenDiapoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenFileVideoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenHTMLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The enrichments that issue 1001's zip places on its pages, and their fullscreen viewers. */
@RunWith(RobolectricTestRunner.class)
public class EnrichmentTest {

    @Test
    public void enrichmentsShowOnTheirPagesAndDoubleTapsOpenTheirFullscreenViewers() throws Exception {
        ReaderActivity reader = openIssue1001();
        DocumentReaderView document = reader.findViewById(R.id.reader_fragment_layout);
        assertTrue(enrichment(document, "bouton-dossier").isShown());
        View slideshow = enrichment(document, "diaporama-depart");
        assertTrue(slideshow.isShown());

        // The caption is read before the double tap so the fullscreen viewer can be checked for
        // the same text. get(0) throws if the slideshow shows no text at all.
        String legendShown = AppHarness.visibleTexts(slideshow).get(0);
        doubleTap(document, slideshow);
        // getNextStartedActivity removes the intent it returns, so each double tap is followed by
        // exactly one read and later reads cannot see an earlier viewer.
        Intent diapo = shadowOf(reader).getNextStartedActivity();
        assertEquals(FullScreenDiapoActivity.class.getName(), diapo.getComponent().getClassName());
        ArrayList<String> slides = diapo.getStringArrayListExtra("diapo_slide_list_key");
        assertEquals(2, slides.size());
        // Each slide entry is the image path, the scale mode and the caption, joined by '#'. The
        // actual entry is the assertion message, so a failure shows it.
        assertTrue(slides.get(0), slides.get(0).endsWith("/1001/enrichment/diapo-1.png#ASPECT_FIT#Les trimarans au ponton"));
        assertTrue(diapo.getBooleanExtra("diapo_is_repeated_key", false));
        assertEquals(3, diapo.getIntExtra("diapo_auto_slide_key", 0));
        FullScreenDiapoActivity fullscreenSlideshow = Robolectric.buildActivity(FullScreenDiapoActivity.class, diapo).setup().get();
        assertTrue(AppHarness.visibleTexts(fullscreenSlideshow.getWindow().getDecorView()).contains(legendShown));

        // The two values are 90% and 10% of the document width, for example 972 and 108 on a
        // 1080-pixel-wide view, and this swipe moves to the next page.
        ReaderSteps.swipe(document, document.getWidth() * 0.9f, document.getWidth() * 0.1f);
        // runUntil returns false if the condition is still unmet after the timeout, so a page that
        // never appears fails here instead of in a later lookup.
        assertTrue(AppHarness.runUntil(() -> shown(document, "video-essai"), 10000));
        assertTrue(shown(document, "web-plan") && shown(document, "audio-skipper"));

        doubleTap(document, enrichment(document, "web-plan"));
        Intent html = shadowOf(reader).getNextStartedActivity();
        assertEquals(FullScreenHTMLActivity.class.getName(), html.getComponent().getClassName());
        String url = html.getStringExtra("url_link_key");
        assertTrue(url, url.startsWith("file:///") && url.endsWith("/1001/enrichment/plan-de-pont.html"));
        FullScreenHTMLActivity fullscreenPage = Robolectric.buildActivity(FullScreenHTMLActivity.class, html).setup().get();
        WebView webView = (WebView) DownloadSteps.find(fullscreenPage.getWindow().getDecorView(), view -> view instanceof WebView);
        // This checks that the built activity loaded exactly the URL carried by the intent.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        doubleTap(document, enrichment(document, "video-essai"));
        Intent video = shadowOf(reader).getNextStartedActivity();
        assertEquals(FullScreenFileVideoActivity.class.getName(), video.getComponent().getClassName());
        String videoPath = video.getStringExtra("file_video_path_key");
        assertTrue(videoPath, videoPath.endsWith("/1001/enrichment/essai-catamaran.mp4"));
        // The -1 default tells a missing extra apart from a video that starts at position 0.
        assertEquals(0, video.getIntExtra("playback_position_key", -1));
        FullScreenFileVideoActivity fullscreenVideo = Robolectric.buildActivity(FullScreenFileVideoActivity.class, video).setup().get();
        VideoView videoView = (VideoView) DownloadSteps.find(fullscreenVideo.getWindow().getDecorView(), view -> view instanceof VideoView);
        assertEquals(videoPath, shadowOf(videoView).getVideoPath());
    }

    @Test
    public void buttonGoesToItsPageWhereTheMaskShowsAfterItsDelayAndHidesOnATapElsewhere() throws Exception {
        ReaderActivity reader = openIssue1001();
        DocumentReaderView document = reader.findViewById(R.id.reader_fragment_layout);
        // Waiting after the tap only until the mask is placed, so that its one-second delay has not gone by.
        float[] button = centre(document, enrichment(document, "bouton-dossier"));
        ReaderSteps.touch(document, button[0], button[1]);
        // The wait ends as soon as the mask view exists, while it may still be hidden.
        assertTrue(AppHarness.runUntil(() -> enrichment(document, "masque-balise") != null, 10000));
        assertEquals(2, ReaderSteps.currentPage(reader));
        // This runs just after the mask is placed and before its delay has passed, so the mask
        // must not show yet.
        assertFalse(shown(document, "masque-balise"));
        assertTrue(AppHarness.runUntil(() -> shown(document, "masque-balise"), 5000));

        // This tap lands at (20, 20) near the top-left corner of the document view, not on the
        // mask.
        ReaderSteps.tap(document, 20, 20);
        assertTrue(AppHarness.runUntil(() -> !shown(document, "masque-balise"), 5000));
    }

    @Test
    public void audioPlaysAndPausesFromItsButton() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener is installed before the issue opens so that no player created by the reader
        // is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ReaderActivity reader = openIssue1001();
        String folder = DownloadSteps.issue("1001").getLocalStoragePath() + "/enrichment/";
        // MediaInfo(5000, 0) describes a 5000 ms clip with no preparation delay. Both sources are
        // registered before the swipe, which brings up the page whose players use them.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folder + "interview-skipper.wav"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folder + "essai-catamaran.mp4"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        DocumentReaderView document = reader.findViewById(R.id.reader_fragment_layout);
        ReaderSteps.swipe(document, document.getWidth() * 0.9f, document.getWidth() * 0.1f);
        assertTrue(AppHarness.runUntil(() -> shown(document, "audio-skipper"), 10000));
        // The audio view can show before its player is set up, so the test runs 300 ms more before
        // it searches the players.
        AppHarness.run(300);
        // get() throws if no collected player has the interview file as its data source.
        MediaPlayer audio = players.stream().filter(player -> shadowOf(player).getDataSource().equals(DataSource.toDataSource(folder + "interview-skipper.wav"))).findFirst().get();
        assertFalse(audio.isPlaying());

        // Each tap toggles playback, so two taps test both play and pause.
        tap(document, enrichment(document, "audio-skipper"));
        assertTrue(audio.isPlaying());
        tap(document, enrichment(document, "audio-skipper"));
        assertFalse(audio.isPlaying());
    }

    private static ReaderActivity openIssue1001() throws Exception {
        ReaderActivity reader = ReaderSteps.openIssue(AppHarness.launch(), "1001");
        assertTrue(AppHarness.runUntil(() -> shown(ReaderSteps.documentView(reader), "diaporama-depart"), 10000));
        return reader;
    }

    private static View enrichment(DocumentReaderView document, String id) {
        // getSelectedView is null while no page is selected, and every lookup then gives null.
        ViewGroup page = document.getSelectedView();
        return page == null ? null : DownloadSteps.find(page, view -> id.equals(view.getTag()));
    }

    private static boolean shown(DocumentReaderView document, String id) {
        View view = enrichment(document, id);
        // isShown is true only when the view and all its ancestors are visible and the view is
        // attached to a window.
        return view != null && view.isShown();
    }

    /** The centre of a view in the coordinates of the document view that takes the touches. */
    private static float[] centre(View document, View view) {
        int[] origin = new int[2];
        int[] at = new int[2];
        document.getLocationInWindow(origin);
        view.getLocationInWindow(at);
        // The centre is taken relative to the document view's window position. For example, with
        // the document at (0, 100) and a 100×50 view at (200, 300), the result is (250, 225).
        return new float[]{at[0] - origin[0] + view.getWidth() / 2f, at[1] - origin[1] + view.getHeight() / 2f};
    }

    private static void tap(View document, View view) {
        float[] at = centre(document, view);
        ReaderSteps.tap(document, at[0], at[1]);
    }

    private static void doubleTap(View document, View view) {
        float[] at = centre(document, view);
        long start = SystemClock.uptimeMillis();
        // Two presses of 50 ms each start 100 ms apart, well inside Android's default 300 ms
        // double-tap timeout. They are dispatched straight to the document view so its gesture
        // handling sees them as one double tap.
        document.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        document.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        document.dispatchTouchEvent(MotionEvent.obtain(start + 100, start + 100, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        document.dispatchTouchEvent(MotionEvent.obtain(start + 100, start + 150, MotionEvent.ACTION_UP, at[0], at[1], 0));
    }
}
