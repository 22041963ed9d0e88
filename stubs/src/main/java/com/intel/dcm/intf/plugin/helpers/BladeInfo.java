/*
 * Stand-in for the Intel DCM plug-in API: only the members that brivanix calls.
 */
package com.intel.dcm.intf.plugin.helpers;

public class BladeInfo {
	public String serviceTag;
	public String slotName;
	public String serialNumber;
	public String model;
	public Integer[] slotNumber;
	public int masterSlotNumber;
}
