/*
 * Keeps an AudioPlayerView and a PodcastManager in step in both directions. Playback events reach
 * handlePodcastEvent, which updates the view. The view's slider and button callbacks are forwarded
 * to the manager as seek, speed, play, pause and stop requests. setUpAudioPlayerView rebuilds the
 * view from the manager's current state instead of from events. The constructor wires the callback
 * and the slider formatter, so the view is usable as soon as the controller exists.
 */
package com.melvarex.lemondedumulticoque;

import android.content.ContextWrapper;

import com.melvarex.events.PodcastEvent;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.model.PodcastParams;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AudioPlayerView;

public class AudioPlayerViewController extends ContextWrapper {
    private final PodcastManager podcastManager;
    private final AudioPlayerView audioPlayerView;

    public AudioPlayerViewController(PodcastManager podcastManager, AudioPlayerView audioPlayerView) {
        // The view's context becomes the base context, so getString here resolves the view's
        // resources.
        super(audioPlayerView.getContext());
        this.audioPlayerView = audioPlayerView;
        this.podcastManager = podcastManager;

        audioPlayerView.setAudioPlayerViewCallback(audioPlayerViewCallback);

        // Slider values are positions in milliseconds, shown as hour strings in the slider label.
        audioPlayerView.setSliderLabelFormatter(aFloat -> Utils.milliSecondsToHourString((long) aFloat));
    }

    public void setUpAudioPlayerView() {
        //set up the audio view as needed if the app was previously live or paused, and make it visible

        if (podcastManager.isAudioLoading() || podcastManager.isAudioPlaying()) {
            //init player view from previous  context
            setAudioPlayerViewVisible(true);

            audioPlayerView.setDurationTimestamp(podcastManager.getAudioDuration());

            // A duration of zero or less shows the empty_time placeholder instead of a formatted
            // time such as for 0 ms.
            String durationText = (podcastManager.getAudioDuration() > 0) ? Utils.milliSecondsToHourString(podcastManager.getAudioDuration()) : getString(R.string.empty_time);
            audioPlayerView.setDurationText(durationText);

            audioPlayerView.setProgress(podcastManager.getPositionInAudio());

            // Any speed other than NORMAL or MEDIUM falls through to the fast pace display.
            if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.NORMAL) {
                audioPlayerView.setPaceNormal();
            } else if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.MEDIUM) {
                audioPlayerView.setPaceMedium();
            } else {
                audioPlayerView.setPaceFast();
            }

            // Loading is checked first, so if both flags are true the view shows the spinner with
            // the slider disabled and skips the playing state.
            if (podcastManager.isAudioLoading()) {
                audioPlayerView.setProgressVisible(true);
                audioPlayerView.setSliderEnabled(false);
            } else if (podcastManager.isAudioPlaying()) {
                audioPlayerView.setProgressVisible(false);
                audioPlayerView.setSliderEnabled(true);
                audioPlayerView.setPlaying();
                audioPlayerView.setTime(Utils.milliSecondsToHourString(podcastManager.getPositionInAudio()));
            }
        }
    }

    private void setAudioPlayerViewVisible(boolean visible) {
        if (visible) {
            audioPlayerView.showViewAnimated();
        } else {
            audioPlayerView.hideViewAnimated();
        }
    }

    public void handlePodcastEvent(PodcastEvent podcastEvent) {
        switch (podcastEvent.getPodcastState()) {
            case LOADING:
                // The view is reset before the spinner is shown only when the manager already
                // reports loading at the time the event is handled.
                if (podcastManager.isAudioLoading()) {
                    audioPlayerView.resetPlayerView();
                }
                setAudioPlayerViewVisible(true);
                audioPlayerView.setProgressVisible(true);
                audioPlayerView.setSliderEnabled(false);
                break;
            case STARTED:
                // Time restarts at zero and the duration is read from the manager; unlike
                // setUpAudioPlayerView, no empty_time fallback is used for a zero duration.
                audioPlayerView.setTime(Utils.milliSecondsToHourString(0));
                audioPlayerView.setDurationTimestamp(podcastManager.getAudioDuration());
                audioPlayerView.setDurationText(Utils.milliSecondsToHourString(podcastManager.getAudioDuration()));
                audioPlayerView.setProgressVisible(false);
                audioPlayerView.setSliderEnabled(true);
                audioPlayerView.setPlaying();
                break;
            case RUNNING:
                audioPlayerView.setTime(Utils.milliSecondsToHourString(podcastManager.getPositionInAudio()));
                audioPlayerView.setProgress(podcastManager.getPositionInAudio());
                break;
            case PAUSED:
                audioPlayerView.setPaused();
                break;
            case RESUMED:
                audioPlayerView.setProgressVisible(false);
                audioPlayerView.setSliderEnabled(true);
                audioPlayerView.setPlaying();
                break;
            case STOPPED:
                // Reset happens before the hide animation starts, so the view is cleared while it
                // disappears.
                audioPlayerView.resetPlayerView();
                setAudioPlayerViewVisible(false);
                break;
            default:
                break;
        }
    }

    private final AudioPlayerView.AudioPlayerViewCallback audioPlayerViewCallback = new AudioPlayerView.AudioPlayerViewCallback() {

        @Override
        public void onSliderValueChanged(int value) {
            // The dragged value is handed to the manager as a position, and the time label is
            // updated at once from the same value instead of waiting for a RUNNING event.
            podcastManager.setFetchedPosition(value);
            audioPlayerView.setTime(Utils.milliSecondsToHourString(value));
        }

        @Override
        public void onPaceButtonClicked() {
            PodcastParams.AudioSpeed audioSpeed = podcastManager.getAudioSpeed();
            // Speed cycles through next(), and the button is then set from the speed read back
            // from the manager rather than from the computed value.
            podcastManager.setAudioSpeed(audioSpeed.next());

            if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.FAST) {
                audioPlayerView.setPaceFast();
            } else if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.MEDIUM) {
                audioPlayerView.setPaceMedium();
            } else {
                audioPlayerView.setPaceNormal();
            }
        }

        @Override
        public void onRewindButtonClicked() {
            podcastManager.rewind();
        }

        @Override
        public void onPlayButtonClicked() {
            // A single button toggles between pause and play according to the manager's playing
            // flag.
            if (podcastManager.isAudioPlaying())
                podcastManager.pauseAudio();
            else
                podcastManager.playAudio();
        }

        @Override
        public void onForwardButtonClicked() {
            podcastManager.forward();
        }

        @Override
        public void onCloseButtonClicked() {
            podcastManager.stopAudio();
        }
    };
}
