/*
 * Stand-in for the Intel DCM plug-in API: only the members that brivanix calls.
 */
package com.intel.dcm.intf.plugin.helpers;

public enum NodeCapabilityType {
	GROUP,
	POWER,
	CONTROL_POWER_LIMIT,
	THERMAL,
	MONITORING_HEALTH_CAPABILITY
}
