/*
 * Stand-in for the Intel DCM plug-in API: only the members that brivanix calls.
 */
package com.intel.dcm.intf.plugin.helpers;

import java.util.ArrayList;
import java.util.List;

public class NodeCapabilities {
	private final List<NodeCapabilityType> capabilities = new ArrayList<NodeCapabilityType>();

	public void addCapability(NodeCapabilityType type) {
		if (!capabilities.contains(type))
			capabilities.add(type);
	}

	public List<NodeCapabilityType> getCapabilities() {
		return capabilities;
	}
}
