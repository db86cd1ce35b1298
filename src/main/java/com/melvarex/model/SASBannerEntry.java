package com.melvarex.model;

/**
 * Represents an SAS banner entry: the format and page of the ad to show
 */
public class SASBannerEntry extends OverviewEntry {

    public int formatId;
    public String pageId;

}
