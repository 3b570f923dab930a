package com.bradavo.yaapmoney;

/**
 * Callback interface for local agenda loading, with no payload.
 */
public interface ILocalAgendaListener {
	/** notifies when local agenda is loaded in memory*/
	void loaded();
}
