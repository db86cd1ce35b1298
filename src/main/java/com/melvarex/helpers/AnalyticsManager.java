package com.melvarex.helpers;

import com.flurry.android.FlurryAgent;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.model.AnalyticTag;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

/**
 * Class that manages and sends all the analytics data associated to an application
 * Tags managed by Firebase and Flurry
 */
public class AnalyticsManager {
	
	private static AnalyticsManager analyticsManagerSharedInstance = null;

	private final FirebaseAnalytics firebaseAnalytics;
	
	/**
	 * Default constructor (singleton) that retrieves the FirebaseAnalytics instance
	 */
	private AnalyticsManager() {
		// The Firebase instance is obtained once, on first use of the singleton.
		firebaseAnalytics = FirebaseAnalytics.getInstance(GenericMagDataHolder.getSharedInstance());
	}
	
	/**
	 * Retrieves the instance of this class
	 * @return the shared instance of AnalyticsManager
	 */
	public static AnalyticsManager getAnalyticsManagerInstance() {
		// Create the instance on first use
		if(analyticsManagerSharedInstance == null) {
			analyticsManagerSharedInstance = new AnalyticsManager();
		}
		return analyticsManagerSharedInstance;
	}
	
	/**
	 * Send a tag to Firebase and Flurry to track
	 * @param tag analytic object that contains tag data/parameters
	 */
	public void sendTag(AnalyticTag tag) {
		// Firebase
		firebaseAnalytics.logEvent(tag.getTagName(), tag.getTagParametersBundle());
		
		// Flurry
		if(tag.getTagParametersMap().isEmpty()) {
			FlurryAgent.logEvent(tag.getTagName());
		} else {
			FlurryAgent.logEvent(tag.getTagName(), tag.getTagParametersMap());
		}
	}
	
	/**
	 * Set a user property to Firebase and Flurry
	 * @param propertyName property name
	 * @param propertyValue property value
	 */
	public void setUserProperty(final String propertyName, final String propertyValue) {
		// Firebase
		firebaseAnalytics.setUserProperty(propertyName, propertyValue);
		
		// Flurry
		FlurryAgent.logEvent("propriétés_utilisateur", new HashMap<String, String>(){{put(propertyName, propertyValue);}});
	}

	/**
	 * Logs a specific exception to Flurry
	 * @param exception exception that happened in the application
	 */
	public void reportException(Exception exception) {
		// A null message is sent as "". The error id is the class name, e.g.
		// "org.json.JSONException".
		FlurryAgent.onError(exception.getClass().getName(), exception.getMessage() != null ? exception.getMessage() : "", exception);
	}
}
