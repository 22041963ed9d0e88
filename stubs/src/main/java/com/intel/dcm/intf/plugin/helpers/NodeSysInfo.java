/*
 * Stand-in for the Intel DCM plug-in API: only the members that brivanix calls.
 */
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
	public String nodeDesc;
	public String deviceType;
	public String deviceModel;
	public String nodePlatformId;
	public String assetTag;
	public String mngFirmwareType;
}
