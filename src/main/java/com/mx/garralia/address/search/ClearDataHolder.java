/*
 * Holds two static key strings for clearing history and hotword data, plus an instance text and
 * link pair.
 */
package com.mx.garralia.address.search;

public class ClearDataHolder {
	
	public static class ClearDataKeys {

		public static String clearHistoryKey = "clear_history_data";
		
		public static String clearHotwordKey = "clear_hotword_data";
		
		public String text;
		public String link;
	}

}
