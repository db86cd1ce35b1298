package com.melvarex.viewer.model;

/**
 * NONE searches from the displayed page, FORWARD and BACKWARD from its neighbour.
 */
public enum SearchDirection {
    NONE,
    FORWARD,
    BACKWARD
}
