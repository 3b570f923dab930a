package com.bradavo.yaapmoney;

import android.os.Message;

/**
 * Callback used to process the data received from the server.
 */
public interface ICommCallback {
	/**
	 * onResult to be called when a new result is obtained from server.
	 */
	public void onResult(Message msg);
}
