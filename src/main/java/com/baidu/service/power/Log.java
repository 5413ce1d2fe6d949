/*
 * Routes logging through constant flags: debug and error messages reach android.util.Log, while
 * verbose and info calls do nothing.
 */
package com.baidu.service.power;

class Log {
	private final static boolean LOG_LEVEL_VERBOSE = false;
	private final static boolean LOG_LEVEL_DEBUG = true;
	private final static boolean LOG_LEVEL_INFO = false;	
	private final static boolean LOG_LEVEL_ERROR = true;
		
	/**
	 * This body is empty, so setting its flag to true would still print nothing; the same holds
	 * for i.
	 */
	static void v(String tag, String msg) {
		if (LOG_LEVEL_VERBOSE) {
		}
	}
	static void d(String tag, String msg) {
		if (LOG_LEVEL_DEBUG) {
			 android.util.Log.d(tag, msg);
		}
	}
	
	static void i(String tag, String msg) {
		if (LOG_LEVEL_INFO) {
		}
	}
	
	static void e(String tag, String msg) {
		if (LOG_LEVEL_ERROR) {
			android.util.Log.e(tag, msg);
		}
	}
}
