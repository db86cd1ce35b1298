/*
 * Holds the data of one audio stream, set once through a Builder that only newBuilder hands out.
 * After build, the playback speed is the only value that can change, through setAudioSpeed.
 * AudioSpeed.next gives the speed that follows the current one, so a caller can step through the
 * speeds in a loop.
 */
package com.melvarex.model;

/**
 * Details of one audio stream to play: id, texts, stream and image URLs, and the playback speed.
 * Built through newBuilder; a built object starts at NORMAL speed.
 */
public class PodcastParams {

    private final String id;
    private final String title;
    private final String subtitle;
    private final String audioURL;
    private final String imageUrl;
    /**
     * Unlike the other fields, this one is not final and has no builder setter: the constructor
     * sets it, and only setAudioSpeed changes it afterwards.
     */
    private AudioSpeed audioSpeed;

    private PodcastParams(Builder builder) {
        id = builder.id;
        title = builder.title;
        subtitle = builder.subtitle;
        audioURL = builder.audioURL;
        imageUrl = builder.imageUrl;
        audioSpeed = AudioSpeed.NORMAL;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public AudioSpeed getAudioSpeed() {
        return audioSpeed;
    }

    public void setAudioSpeed(AudioSpeed audioSpeed) {
        this.audioSpeed = audioSpeed;
    }

    /**
     * Playback paces; next() cycles NORMAL, MEDIUM, FAST and back to NORMAL.
     */
    public enum AudioSpeed {
        NORMAL, MEDIUM, FAST;

        public AudioSpeed next() {
            // The modulo wraps the last constant back to the first: FAST has ordinal 2, and (2 +
            // 1) % 3 = 0 gives NORMAL. A newly added constant joins the cycle without any change
            // to this line.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /**
     * Fields left unset stay null.
     */
    public static class Builder {

        private String id;
        private String title;
        private String subtitle;
        private String audioURL;
        private String imageUrl;

        /**
         * Private, so newBuilder is the only way to get a Builder.
         */
        private Builder() {
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setAudioURL(String audioURL) {
            this.audioURL = audioURL;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        /**
         * The builder stays usable after build, and each call takes its current values.
         */
        public PodcastParams build() {
            return new PodcastParams(this);
        }
    }
}
