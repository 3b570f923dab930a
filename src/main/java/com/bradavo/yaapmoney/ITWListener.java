package com.bradavo.yaapmoney;

/**
 * Callbacks for building the Twitter list: whole-list, per-photo, per-person, clear and error
 * events.
 */
public interface ITWListener {
	/**
	 * Called when the twitter list is generated.
	 */
	void onTWListDownloaded();
	
	/**
	 * Called when the twitter photos are downloaded.
	 */
	void onTWPhotosDownloaded();
	
	/**
	 * Called when only one photo is loaded.
	 */
	void onTWOnePhotoDownloaded();
	
	/**
	 * Called to clear the current twitter list.
	 */
	void onTWClearList();

	/**
	 * Called when a new person is added to twitter list.
	 */
	void onTWNewPersonAdded(Person person);

	/**
	 * Called when a twitter error occurs.
	 */
	void onTWError();
}
