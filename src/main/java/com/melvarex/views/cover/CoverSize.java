package com.melvarex.views.cover;

/**
 * Sizes a cover is drawn at. The order matters: layout attributes pick a size by its index
 * (0 NORMAL, 1 LARGE).
 */
public enum CoverSize {
    NORMAL,
    LARGE
}
