/*
 * Wraps the GameAnalytics SDK. setUsedId initialises it and starts a session, pause and resume
 * stop and restart the session with the app, and the log methods send design, business and error
 * events tagged with the current area. Every call except setUsedId does nothing until the SDK is
 * initialised, so events logged before that are dropped.
 */
package com.evriren;

import com.gameanalytics.android.GameAnalytics;

class AnalyticsCenter {
	/**
	 * Static, so every instance tags its events with the same area; it stays empty while the SDK
	 * is not initialised.
	 */
	static String msCurrentArea = "";
	
	public AnalyticsCenter() {
		
	}
	
	//-------------------------------------------------------------------------------------------------------------
	public void pause() {
		if (GameAnalytics.isInitialised())
			GameAnalytics.stopSession();
	}
	
	//-------------------------------------------------------------------------------------------------------------
	public void resume() {
		AMTActivity mainActivity = AMTActivity.get();
		if (mainActivity != null && GameAnalytics.isInitialised()) {
			GameAnalytics.startSession(mainActivity);
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------
	public void setUsedId(String userId, String projectName, String privateKey) {
		AMTActivity mainActivity = AMTActivity.get();
		// Nothing happens without an activity, a project name and a key; userId itself is not
		// checked.
		if (mainActivity == null || projectName == null || privateKey==null)
			return;
		
		// The first call initialises the SDK; later calls end any running session, so the new user
		// id starts with a fresh session.
		if (!GameAnalytics.isInitialised()) 
			GameAnalytics.initialise(mainActivity, privateKey, projectName);
		else if (GameAnalytics.isSessionStarted())
			GameAnalytics.stopSession();
		
		GameAnalytics.startSession(mainActivity);
		GameAnalytics.setUserId(userId);
	}
	
	//-------------------------------------------------------------------------------------------------------------
	public void logEvent(String event) {
		if (GameAnalytics.isInitialised())
			GameAnalytics.newDesignEvent(event, 0f, msCurrentArea, 0f, 0f, 0f);
	}
	
	//-------------------------------------------------------------------------------------------------------------
	public void logEventInt(String event, int val) {
		if (GameAnalytics.isInitialised())
			GameAnalytics.newDesignEvent(event, val, msCurrentArea, 0f, 0f, 0f);
	}
	
	//-------------------------------------------------------------------------------------------------------------
	public void logEventFloat(String event, float val) {
		if (GameAnalytics.isInitialised())
			GameAnalytics.newDesignEvent(event, val, msCurrentArea, 0f, 0f, 0f);
	}
	
	//-------------------------------------------------------------------------------------------------------------
	public void logEventBusiness(String itemId, String itemType, int amount) {
		if (GameAnalytics.isInitialised())
			GameAnalytics.newBusinessEvent(itemId, itemType, amount, msCurrentArea, 0f, 0f, 0f);
	}
	
	//-------------------------------------------------------------------------------------------------------------
	public void logEventError(String message) {
		if (GameAnalytics.isInitialised())
			GameAnalytics.newErrorEvent(message, GameAnalytics.ERROR_SEVERITY);
	}
	
	
	//-------------------------------------------------------------------------------------------------------------
	public void setArea(String area) {
		// Cleared first, so an area set before initialisation is not kept.
		msCurrentArea = "";
		if (GameAnalytics.isInitialised())
			msCurrentArea = area;
	}
	
	
}
