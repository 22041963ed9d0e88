/*
 * Stand-in for the Intel DCM plug-in API: only the members that brivanix calls.
 */
package com.intel.dcm.intf.plugin.helpers;

public enum Component {
	SYSTEM,
	MANAGEMENT_MODULE,
	BLADE,
	FAN,
	POWER_SUPPLY,
	IO_MODULE
}
