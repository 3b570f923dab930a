package com.bradavo.yaapmoney;

/**
 * Receives LogMgr events. newEvent arrives on LogMgr's logging thread while LogMgr holds its lock.
 */
public interface ILogListener {
	/** Notifies when a new log event is queued */
	void newEvent(LogMgr.LogEvent anEvent);
	/** Notifies when the queues are cleared */
	void cleared();
	/** Notifies a server call event */
	void serverCall(LogMgr.LogEvent anEvent);
	/** Notifies a BI event */
	void biCall(LogMgr.LogEvent anEvent);
}
