/*
 * Stand-in for the Intel DCM plug-in API: only the members that brivanix calls.
 */
package com.intel.dcm.core;

public class PluginLogger {
	public static void error(String message) {
		log("ERROR", message);
	}

	public static void warn(String message) {
		log("WARN", message);
	}

	public static void info(String message) {
		log("INFO", message);
	}

	public static void debug(String message) {
		log("DEBUG", message);
	}

	private static void log(String level, String message) {
		System.err.println("[" + level + "] " + message);
	}
}
