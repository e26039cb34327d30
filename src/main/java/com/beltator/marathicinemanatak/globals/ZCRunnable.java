package com.beltator.marathicinemanatak.globals;

/**
 * A Runnable whose loop can be started or paused from outside.
 */
public interface ZCRunnable extends Runnable {
	
	/*
	 * sets the flag that can start 
	 * pause the runnable from running
	 */
	public void setRunFlag(Boolean run);

}
