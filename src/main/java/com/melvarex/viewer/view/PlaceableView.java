/*
 * Pairs a zone getter with a plain holder of four float factors; EnrichmentLayout multiplies each
 * factor by its own width or height and rounds the result to pixels.
 */
package com.melvarex.viewer.view;

/**
 * A view that an EnrichmentLayout places by its zone, given as factors of the layout's size.
 */
public interface PlaceableView {

    EnrichmentLayoutZone getEnrichmentLayoutZone();

    /**
     * Mutable holder whose factors all default to 0, so a zone left unset is placed at the
     * top-left corner with zero size. For example, a widthFactor of 0.5 in a 1000 px wide layout
     * gives a 500 px wide child.
     */
    class EnrichmentLayoutZone {
        private float originXFactor;
        private float originYFactor;
        private float widthFactor;
        private float heightFactor;

        public float getOriginXFactor() {
            return originXFactor;
        }

        public void setOriginXFactor(float originXFactor) {
            this.originXFactor = originXFactor;
        }

        public float getOriginYFactor() {
            return originYFactor;
        }

        public void setOriginYFactor(float originYFactor) {
            this.originYFactor = originYFactor;
        }

        public float getWidthFactor() {
            return widthFactor;
        }

        public void setWidthFactor(float widthFactor) {
            this.widthFactor = widthFactor;
        }

        public float getHeightFactor() {
            return heightFactor;
        }

        public void setHeightFactor(float heightFactor) {
            this.heightFactor = heightFactor;
        }
    }
}
