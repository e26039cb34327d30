/*
 * Creates one DbConnection when the application starts and exposes it, with a click flag, as
 * public fields.
 */
package com.beltator.marathicinemanatak.globals;

import android.app.Application;

import com.beltator.marathicinemanatak.db.DbConnection;

public class ZCApplication extends Application{
    
	public DbConnection conn;
	public Boolean IS_CLICKED = false;	
    
	@Override
	public void onCreate() {
		super.onCreate();
		conn = new DbConnection(getApplicationContext());
		// Opens the connection only if it is not already open.
		if(!conn.isOpen()) conn.open();
	}
    
     
     
}
