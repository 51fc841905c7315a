/*
 * Sends exceptions and log messages to Firebase Crashlytics through a single instance.
 */
package com.dorvinex.common.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ErrorLogger {
	/**
	 * The holder class creates the instance only on the first getInstance call, and class
	 * initialization makes this thread safe.
	 */
	private static class Holder {
		private static ErrorLogger instance = new ErrorLogger();
	}

	public static ErrorLogger getInstance() {
		return Holder.instance;
	}

	private ErrorLogger(){}
	
	public void logException(Exception ex) {
		FirebaseCrashlytics.getInstance().recordException(ex);
	}

	public void logMessage(String message) {
		FirebaseCrashlytics.getInstance().log(message);
	}
}
