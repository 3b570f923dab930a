package com.bradavo.yaapmoney;

/**
 * Callbacks for Facebook loading. Both failure methods receive the exception that ended the flow.
 */
public interface IFBListener {
	/**
	 * Called when the facebook list is generated.
	 */
	void onFBListDownloaded();
	
	/**
	 * Called when the facebook photos are downloaded.
	 */
	void onFBPhotosDownloaded();
	
	/**
	 * Called when only one photo is loaded.
	 */
	void onFBOnePhotoDownloaded();
	
	/**
	 * Called when the user info is downloaded
	 */
	void onFBUserInfo();
	
	/**
	 * Called when the user cancels login
	 */
	void onFBUserCancelledLogin(Exception ex);

	/**
	 * Called when there is a facebook exception
	 */
	void onFBFacebookException(Exception ex);
}
