/*
 * Declares four UI setup hooks: store context, store UI handles, format UI, assign listeners.
 */
package com.beltator.marathicinemanatak.globals;

public interface ZCActivityLifecycle {

	public void storeContext();
	public void storeUIHandles();
	public void formatUI();
	public void assignUIListeners();

}
