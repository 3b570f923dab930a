/*
 * Callbacks a fragment receives from its host for drawer state, user image changes and back
 * presses.
 */
package com.bradavo.yaapmoney.activity;

public interface IFragment {
    public void onUserImagedChanged();

    public void onDrawerClosed();

    public void onDrawerOpened();

    public void onDrawerStateChanged(int newState);

    public void  onBackPressed();
    public void  onBackPressedNotInmediate();
}
