/*
 * Stand-in for the Intel DCM plug-in API: only the members that brivanix calls.
 */
package com.intel.dcm.intf.plugin.helpers;

public class ThermalMeasurementData {
	public int currentValue;
	public int avgValue;
	public int minValue;
	public int maxValue;
}
