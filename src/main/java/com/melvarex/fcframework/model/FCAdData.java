package com.melvarex.fcframework.model;

/**
 * Data of one ad as read from the ad server, plus the local paths of its downloaded images. Fields
 * the response leaves out keep their defaults; the orientation defaults to ANY.
 */
public class FCAdData {

	public FCAdType adType;
	public String campaignName;
	public boolean isContentDelivered;
	public boolean isMediaEnabled;
	/**
	 * 0 means the ad does not close by itself.
	 */
	public int durationInSeconds;
	public long modificationTimestamp;
	public AdOrientation adOrientation = AdOrientation.ANY;
	public String portraitImageURL;
	public String landscapeImageURL;
	public String redirectionURL;
	public String portraitImagePath;
	public String landscapeImagePath;
}
