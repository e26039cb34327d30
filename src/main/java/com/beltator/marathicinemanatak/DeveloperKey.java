package com.beltator.marathicinemanatak;

/**
 * Static container class for holding a reference to your YouTube Developer Key.
 */
public class DeveloperKey {

	/**
	 * Replace this with a valid YouTube API key.
	 */
	public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";

}
