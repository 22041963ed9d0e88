/*
 * Supplies the plugin-level entry points of the DCM plugin interface: one shared instance, a fixed
 * capability set, a static table of property descriptors, and a factory that builds a node manager
 * from a set of node properties. The capability set is filled by a static initializer, so it is
 * complete before getPluginCapabilities can be called. getNodeMgmtInstance builds a fresh
 * BrivaNixImpl on each call and hands it the given properties, while server management yields
 * null. Both static collections are returned by reference, so every caller shares the same
 * objects.
 */
package brivanix;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;

/**
 * 
 * Plugin specific implementation of PluginMgmt
 */

public class BrivaNixMgmt implements PluginMgmt
{
	/**
	 * Created eagerly when the class loads, so getInstance always returns this same object and
	 * needs no locking.
	 */
	private static BrivaNixMgmt instance = new BrivaNixMgmt();
	
	private static NodeCapabilities capabilities = new NodeCapabilities();
	static
	{
		capabilities.addCapability(NodeCapabilityType.GROUP);
		capabilities.addCapability(NodeCapabilityType.POWER);
		capabilities.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
	}
	
	public static BrivaNixMgmt getInstance()
	{
		return instance;
	}
	
	/**
	 * Each entry pairs a property name with its options (mandatory, unique, hidden, access mode or
	 * default). The REQUESTED_TIMEOUT default is read from IbmCMMSSHCommand.defaulttimeout and
	 * turned into text by appending an empty string.
	 */
	private static PropertyEx[] properties = {
		new PropertyEx("SSH_ADDRESS",
				new Option[] { new Option(OptionType.MANDATORY, "True"),
						new Option(OptionType.UNIQUE, "True") }),
		new PropertyEx("SSH_USER", new Option[0]),
		new PropertyEx("SSH_PASSWORD",
				new Option[] {
						new Option(OptionType.HIDDEN, "True"),
						new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
		new PropertyEx("SSH_PORT",
				new Option[] { new Option(OptionType.DEFAULT, "22") }),
		new PropertyEx("AUTHENTICATE_ENTITY",
				new Option[] { new Option(OptionType.DEFAULT, "False") }),
		new PropertyEx("PLATFORM_ID",
				new Option[] {
						new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"),
						new Option(OptionType.UNIQUE, "True") }),
		new PropertyEx("DEVICE_TYPE",
				new Option[] {
						new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
						new Option(OptionType.DEFAULT, "Enclosure") }),
		new PropertyEx("DEVICE_MODEL",
				new Option[] {
						new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
						new Option(OptionType.DEFAULT, "IBM CMM") }),
		new PropertyEx("REQUESTED_TIMEOUT",
				new Option[] {
						new Option(OptionType.DEFAULT, IbmCMMSSHCommand.defaulttimeout+"") }),
		new PropertyEx(EntityProperty.MIN_POWER_DRAW.toString(), new Option[] {
				new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
		new PropertyEx(EntityProperty.MAX_POWER_DRAW.toString(), new Option[] {
						new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
		new PropertyEx(EntityProperty.ASSET_TAG.toString(), new Option[] {
				new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
		new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(), new Option[] {
				new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
		new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(), new Option[] {
				new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
		new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(), new Option[] {
				new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
	};
	
	public PropertyEx[] getPluginProperties()
	{
		return properties;
	}
	
	public NodeCapabilities getPluginCapabilities()
	{
		return capabilities;
	}
	
	public NodeMgmt getNodeMgmtInstance(Properties nodeProperties)
	throws PluginIllegalArgumentException, PluginInitializationException
	{
		// A null property set gives a null result instead of an exception, so callers must check
		// for null.
		if (nodeProperties == null)
		{
			return null;
		}
		
		// Nothing is cached: each call gets its own node manager carrying only the properties
		// passed in.
		BrivaNixImpl ibmCMMNodeMgmt = new BrivaNixImpl();
		ibmCMMNodeMgmt.setNodeProperties(nodeProperties);
		return ibmCMMNodeMgmt;
	}
	
	public ServerMgmt getServerMgmtInstance(Properties serverProperties)
	throws PluginIllegalArgumentException, PluginInitializationException
	{
		//not implemented; this plugin doesn't deal with servers; just enclosures
		return null;
	}
}
