package com.bradavo.yaapmoney;

public interface IYaapListener {
	
	/**
	 * Called when a Yaap photo finishes downloading.
	 */
	void onYaapPhotoDownloaded();

	/** 
	 * Called when a new person is added to Yaap people list.
	 */
	void onYaapNewPersonAdded(Person person);
}
