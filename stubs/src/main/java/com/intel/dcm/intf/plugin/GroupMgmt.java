/*
 * Stand-in for the Intel DCM plug-in API: only the members that brivanix calls.
 */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

public interface GroupMgmt {
	void getNodesInGroup(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	String getGroupedNodePropertyNameForID();

	String disableGroupPolicyMgmt(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getEnclosuresInGroup(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
