/*
 * Stand-in for the Intel DCM plug-in API: only the members that brivanix calls.
 */
package com.intel.dcm.intf.plugin.helpers;

public class SamplingPeriod {
	public int minVal;
	public int maxVal;
}
