package com.melvarex.model;

import com.melvarex.actions.UIAction;

/**
 * Represents a banner entry: a front image over a background image, running its action on tap
 */
public class BannerEntry extends OverviewEntry {

    public String backImageUrl;
    public String frontImageURL;
    public UIAction action;

}
