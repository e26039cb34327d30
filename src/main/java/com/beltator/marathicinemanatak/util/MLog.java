/*
 * Writes info-level messages under tag "mego", only when Globals.LOG is true.
 */
package com.beltator.marathicinemanatak.util;

import android.util.Log;

import com.beltator.marathicinemanatak.globals.Globals;

public class MLog {

	public static void log(String message){
		if(Globals.LOG) Log.i("mego", message);
	}
	
}
