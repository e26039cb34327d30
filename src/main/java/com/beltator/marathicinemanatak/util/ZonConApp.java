/*
 * Plain data holder: a name, two extra strings, icon and download URLs.
 */
package com.beltator.marathicinemanatak.util;

public class ZonConApp {

	public String name;
	public String extra1;
	public String extra2;
	public String urlIcon; 
	public String urlDownload;
	
}
