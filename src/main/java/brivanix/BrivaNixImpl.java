/*
 * Adapts an SSH-driven enclosure management module to the plugin's node, group, monitoring and
 * control interfaces, with every answer delivered through the caller's NodeCommEventHandler as a
 * (result, exception) pair instead of a return value. Supported requests check the handler and the
 * connection, then either answer at once from local fields, or bundle this node and the handler
 * into an IbmCMMCallbackCtx and hand a command plus a listener to ibmCMMSSHCmd.asynExec, or start
 * a listener that does the work itself. Connection settings must be written by setNodeProperties
 * before connect, and a power sampling period must be set before power readings are requested.
 * Operations the device lacks answer with PluginUnsupportedOperationException through
 * unSupportFunction.
 */
package brivanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.GroupMgmt;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.Properties;

public class BrivaNixImpl implements NodeMgmt, GroupMgmt, NodeMonitoring, NodeControl {
	/**
	 * Owns the SSH session and its settings (address, user, password, port, enableAuth, timeout);
	 * setNodeProperties writes them, connect checks them, and getNodeSysInfo reads its deviceModel
	 * and serviceTag.
	 */
	protected IbmCMMSSHCommand ibmCMMSSHCmd;
    /**
     * Reported as the asset tag by getNodeSysInfo; the constructor leaves it empty.
     */
    protected String serialNumber;
    /**
     * Single range offered by getAvailablePowerSamplingPeriods; its bounds are also the limits
     * setPowerSamplingPeriod enforces.
     */
    protected SamplingPeriod[] samplingPeriod = new SamplingPeriod[1];
    /**
     * -1 means no period is set, and getNodePowerMeasurement refuses to run while it holds -1.
     */
    protected int currentSamplingPeriod;
    /**
     * Accepted periods run from the minimum upward in steps of this many seconds: with 600..3600
     * that is 600, 900, ..., 3600, eleven values.
     */
    protected final int samplingStep = 300;
    /**
     * Empty until getNodeSysInfo fills in a default name, which then stays in the field.
     */
    protected String manufacturer;
    /**
     * Last known power cap; setNodePowerControlPolicy compares only its limit to skip sending a
     * cap that would not change it.
     */
    ControlPolicy currentControlPolicy;


    /**
     * Starts with a new, unconnected executor and no sampling period selected.
     */
    public BrivaNixImpl(){
    	ibmCMMSSHCmd = new IbmCMMSSHCommand();
    	serialNumber = "";
	    currentSamplingPeriod = -1;
	    manufacturer = "";
	    currentControlPolicy = new ControlPolicy();

	    // create default sampling period
	    samplingPeriod[0] = new SamplingPeriod();
	    // Bounds in seconds for the power averaging window; changing them changes both what is
	    // advertised and what is accepted.
	    samplingPeriod[0].minVal = 600;
	    samplingPeriod[0].maxVal = 3600;
    }

    /**
     * Two preconditions are reported through the handler rather than thrown: an open connection
     * and a sampling period already set.
     */
    @Override
    public void getNodePowerMeasurement(final NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {

	    if (!ibmCMMSSHCmd.isConnected()){
		    nceh.handleEvent(null,
		                     new PluginCommunicationException(
		                     		"Connection is still not established!")
		                     );
		    return;
	    }

	    // sampling period must be set before getting power consumption
	    if (currentSamplingPeriod == -1) {
	    	nceh.handleEvent(null,
			         new PluginIllegalArgumentException(
			         		"sampling period is not supported")
			         );
	    	return;
	    }

	    // The power listener gets this node, so it can read node state when the reply arrives.
	    IbmCMMGetPowerListener listener = new IbmCMMGetPowerListener(this);

	    // The context carries the node and the caller's handler to the listener, which answers the
	    // caller once the command completes.
	    final IbmCMMCallbackCtx context = new IbmCMMCallbackCtx();

        try{
	        context.node = this;
	        context.callerCallback = nceh;

	        // Sends the average-power command to every target; this method returns before the
	        // reply, and the result reaches nceh only through the listener.
	        ibmCMMSSHCmd.asynExec(
				IbmCMMSSHCommand.AllCmd.GET_AVG_POWER,
				IbmCMMSSHCommand.AllTargetType.ALL, 0, null,
				listener, context, 1);

        } catch(Exception e){
            // handle error
            nceh.handleEvent(null,
                             new PluginCommunicationException(
                             	e.getClass().getSimpleName()+":"+e.getMessage())
                             );
        }
    }

    /**
     * Gives listeners and other collaborators the shared executor, so they use the same session
     * this node opened.
     */
    public IbmCMMSSHCommand getSSHCommandExecutor(){
    	return ibmCMMSSHCmd;
    }
     /**
      * Common answer for operations the device lacks: a null handler throws, otherwise the handler
      * gets a null result with PluginUnsupportedOperationException.
      */
     private void unSupportFunction(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
    	if (nceh == null){
    		throw new PluginIllegalArgumentException();
    	}

    	nceh.handleEvent(null, new PluginUnsupportedOperationException());
    }

    /**
     * Only the whole-platform domain is served; every other domain, including null, is reported as
     * unsupported.
     */
    @Override
    public void getNodePowerMeasurementEx(NodeCommEventHandler nceh,
	                                      StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM){
        	getNodePowerMeasurement(nceh);
        }
        else{
        	unSupportFunction(nceh);
        }

    }


    @Override
    public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public void getNodeAirflowMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    /**
     * Unlike the command-based requests, thermal readings are gathered by a listener that is
     * started directly with the executor and the caller's handler.
     */
    @Override
    public void getNodeThermalMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    if (!ibmCMMSSHCmd.isConnected()){
		    nceh.handleEvent(null,
		                     new PluginCommunicationException(
		                     		"Connection is still not established!")
		                     );
		    return;
	    }

	    IbmCMMGetThermalListener listener = new IbmCMMGetThermalListener(ibmCMMSSHCmd, nceh);
	    listener.start();
    }

    @Override
    public void getNodeSensorMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    /**
     * Passes the field's own array to the handler, so a handler that changes it also changes the
     * limits setPowerSamplingPeriod checks.
     */
    @Override
    public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
 		if (nceh == null){
			throw new PluginIllegalArgumentException("event handler is null");
		}

		nceh.handleEvent(this.samplingPeriod, null);
    }

    @Override
    public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh,
	                                               StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {

	    // Same domain rule as the other Ex methods: whole platform delegates, anything else is
	    // unsupported.
	    if (domainId == StatisticsDomainId.ENTIRE_PLATFORM){
        	getAvailablePowerSamplingPeriods(nceh);
        }
        else{
        	unSupportFunction(nceh);
        }
    }

    /**
     * Thermal range 1..32767 is built fresh on each call and kept nowhere, which matches
     * setThermalSamplingPeriod accepting any value without storing it.
     */
    @Override
    public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
 		if (nceh == null){
			throw new PluginIllegalArgumentException("event handler is null");
		}

		SamplingPeriod[] period = new SamplingPeriod[1];
		period[0] = new SamplingPeriod();
		period[0].minVal = 1;
		period[0].maxVal = 32767;

		nceh.handleEvent(period, null);
    }

    /**
     * The stored period is updated before the connection check, so a valid period is recorded even
     * when the caller is told the connection is missing.
     */
    @Override
    public void setPowerSamplingPeriod(NodeCommEventHandler nceh,
	                                   int samplingPeriod)
            throws PluginIllegalArgumentException {

	    if (nceh == null){
			throw new PluginIllegalArgumentException("event handler is null");
		}

	    // When the static config flag is on, a value must lie in range and sit on the 300-second
	    // grid; for example 900 gives (900-600)%300 = 0 and is kept, while 1000 gives 400%300 =
	    // 100 and is rejected.
	    if (IbmCmmConfig.EnforceAveragePeriodCheck) {
		    // A rejected value also clears any earlier valid period, so getNodePowerMeasurement
		    // fails until a valid period is set again.
		    if (samplingPeriod < this.samplingPeriod[0].minVal ||
		        samplingPeriod > this.samplingPeriod[0].maxVal ||
		        ((samplingPeriod -
		          this.samplingPeriod[0].minVal) % samplingStep != 0)) {
			    // The sampling rate is not supported
			    currentSamplingPeriod = -1;
		        nceh.handleEvent(null,
			                     new PluginIllegalArgumentException(
			                     				"The sampling period " +
			                     	samplingPeriod + " is not supported!")
			                     );
			    return;
		    }
		    // Only reached for values that passed all three checks.
		    currentSamplingPeriod = samplingPeriod;
	    }
	    else {
		    // Without the check, the default of 600 s is used
		    // instead of the requested value.
		    currentSamplingPeriod = 600;
	    }

	    // Checked after the period is stored, so this error does not undo the new setting.
	    if (!ibmCMMSSHCmd.isConnected()) {
		    nceh.handleEvent(null,
		                     new PluginCommunicationException(
		                     		"Connection is still not established!")
		                     );
		    return;
	    }

	    // A null result with a null exception signals success.
	    nceh.handleEvent(null, null);
    }

    /**
     * Only clears the local setting; no command is sent to the device.
     */
    @Override
    public void removePowerSamplingPeriod(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null){
			throw new PluginIllegalArgumentException("event handler is null");
		}

        currentSamplingPeriod = -1;

		nceh.handleEvent(null, null);
    }

    @Override
    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh,
	                                     int samplingPeriod,
	                                     StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        // Non-platform domains are rejected before any period validation runs.
        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM){
        	setPowerSamplingPeriod(nceh, samplingPeriod);
        }
        else{
        	unSupportFunction(nceh);
        }
    }

    @Override
    public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh,
	                                        StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM){
        	removePowerSamplingPeriod(nceh);
        }
        else{
        	unSupportFunction(nceh);
        }
    }

    @Override
    public void setThermalSamplingPeriod(NodeCommEventHandler nceh,
	                                     int samplingPeriod)
            throws PluginIllegalArgumentException {

        // Accepts any thermal period and stores nothing; the handler always gets success once it
        // is non-null.
        if (nceh == null){
			throw new PluginIllegalArgumentException("event handler is null");
		}

		nceh.handleEvent(null, null);
    }

    @Override
    public void removeThermalSamplingPeriod(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        // Nothing is kept for thermal periods, so removal only confirms success.
        if (nceh == null){
			throw new PluginIllegalArgumentException("event handler is null");
		}

		nceh.handleEvent(null, null);
    }

    @Override
    public void getNodePowerMeasurementInCorrectionTime(
	    NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public void getPSUPowerData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    /**
     * The INFO command's reply goes to a listener built with the executor, which resolves the
     * group's members for the caller through the context.
     */
    @Override
    public void getNodesInGroup(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {

	    if (!ibmCMMSSHCmd.isConnected()){
		    nceh.handleEvent(null,
		                     new PluginCommunicationException(
		                     	"Connection is still not established!"));
		    return;
	    }

	    IbmCMMGetEnclosureBladeInfoListener listener = new IbmCMMGetEnclosureBladeInfoListener(ibmCMMSSHCmd);

	    final IbmCMMCallbackCtx context = new IbmCMMCallbackCtx();

        try{
	        context.node = this;
	        context.callerCallback = nceh;

	        ibmCMMSSHCmd.asynExec(
	        	IbmCMMSSHCommand.AllCmd.INFO,
	        	IbmCMMSSHCommand.AllTargetType.ALL, 0, null,
		        listener, context, 1);

        } catch(Exception e){
        	// Send failures are both logged and passed to the caller as a communication error
        	// naming the exception class, such as "IOException:message".
        	PluginLogger.error("fail to get blades info with "+
        		e.getClass().getSimpleName()+":"+e.getMessage());
            nceh.handleEvent(null,
                             new PluginCommunicationException(
                             	e.getClass().getSimpleName()+":"+e.getMessage()
                             	)
                            );
        }

    }

    @Override
    public String getGroupedNodePropertyNameForID() {
        // Returns null; no grouped-node property name is provided.
        return null;
    }

    @Override
    public String disableGroupPolicyMgmt(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    // Reports unsupported through the handler and also returns null to the direct caller.
	    unSupportFunction(nceh);
	    return null;
    }

    @Override
    public void getEnclosuresInGroup(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public void connect(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException,
                   PluginInitializationException {

		if (nceh == null){
			throw new PluginIllegalArgumentException("event handler is null");
		}

		// Missing settings throw instead of going to the handler; setNodeProperties leaves the
		// address empty when SSH_ADDRESS is absent, so connect fails until it is given.
		if (ibmCMMSSHCmd.address.length() == 0 ||
			ibmCMMSSHCmd.port.length() == 0) {
			throw new PluginInitializationException("Invalid server configuration");
		}

		// A second connect while already connected is answered as a failed operation, not silently
		// accepted.
		if (ibmCMMSSHCmd.isConnected()){
			nceh.handleEvent(null,
				new PluginOperationFailedException("node is already in connect state"));
			return;
		}

		// The connect listener gets this node and the handler, and opening the session happens
		// after start() returns.
		IbmCMMConnectListener listener = new IbmCMMConnectListener(this, nceh);
		listener.start();
    }

    @Override
    public void disconnect(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null){
	        throw new PluginIllegalArgumentException("event handler is null");
        }

		// Disconnect skips the connection check and leaves it to the executor's asynDisconnect.
		IbmCMMDisconnectListener listener =
			new IbmCMMDisconnectListener(ibmCMMSSHCmd);

	    IbmCMMCallbackCtx context = new IbmCMMCallbackCtx();

		try{
			// hook event handler and node instance then send disconnect cmd
		    context.node = this;
		    context.callerCallback = nceh;

		    ibmCMMSSHCmd.asynDisconnect(listener, context);
		} catch(Exception e){
		    // Only the exception message is passed on here, not its class name as in the other
		    // requests.
		    nceh.handleEvent(null,
		                     new PluginCommunicationException(e.getMessage()));
		}
    }

    @Override
    public void getNodeSysInfo(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
 		if (nceh == null){
			throw new PluginIllegalArgumentException("event handler is null");
		}

		// Answered at once from fields filled in during connection, with no command sent.
		if (!ibmCMMSSHCmd.isConnected()){
		    nceh.handleEvent(null,
		                     new PluginCommunicationException(
		                     	"Connection is still not established!")
		                     );
		    return;
	    }

	    // The default is written into the field, so later calls keep it.
	    if (manufacturer.length() == 0) manufacturer = "IBM";

		NodeSysInfo sysInfo = new NodeSysInfo();
		sysInfo.nodeDesc = manufacturer + " CMM";
		sysInfo.deviceType = "Enclosure";
		sysInfo.deviceModel = manufacturer + " CMM " + ibmCMMSSHCmd.deviceModel;
		// The executor's service tag becomes the platform id, and the serial number becomes the
		// asset tag.
		sysInfo.nodePlatformId = ibmCMMSSHCmd.serviceTag;
		sysInfo.assetTag = serialNumber;
		sysInfo.mngFirmwareType = "CMM";

		nceh.handleEvent(sysInfo, null);
    }

    @Override
    public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    // No further info is gathered in this second phase; it just confirms success.
	    if (nceh == null){
	    	throw new PluginIllegalArgumentException();
	    }

	    nceh.handleEvent(null, null);
    }

    @Override
    public void setNodeEventsDestinationAddress(NodeCommEventHandler nceh,
	                                            InetAddress address)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void sendTestPlatformEvent(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void verifyEventRoute(NodeCommEventHandler nceh,
	                             InetAddress localAddress)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void registerOnEvents(NodeCommEventHandler nceh,
	                             NodeCapabilityType[] eventTypes)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void deregisterOnEvents(NodeCommEventHandler nceh,
	                               NodeCapabilityType[] eventTypes)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodeSelState(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void getNodePowerOnOffState(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void setNodePowerOnOffState(NodeCommEventHandler nceh,
	                                   SystemOnStatusData systemStatus,
	                                   boolean isGraceful)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    @Override
    public void executeNodePowerControl(NodeCommEventHandler nceh,
	                                    PowerControlOption option)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public PlatformEventData parsePlatformEvent(byte[] rawEvent)
            throws PluginIllegalArgumentException {
        // Returns null for every raw event; nothing is parsed.
        return null;
    }

    @Override
    public byte[] getNodeSNMPEngineID() {
        // Returns null; no engine id is provided.
        return null;
    }

    /**
     * Returns true only when some setting actually changed; a key that is absent resets its
     * setting to a default without counting as a change.
     */
    @Override
    public boolean setNodeProperties(Properties nodeProperties)
            throws PluginIllegalArgumentException,
                   PluginInitializationException {

	    // A null or empty map returns false before any setting is touched, so nothing is reset in
	    // that case.
	    if (nodeProperties == null || nodeProperties.size() == 0){
	    	return false;
	    }

	    boolean ret = false;

	    if (nodeProperties.containsKey(
	    		EntityProperty.SSH_ADDRESS.toString())) {
			String newAddress = nodeProperties
				.getProperty(EntityProperty.SSH_ADDRESS.toString());
			// Surrounding whitespace is trimmed from the address only, so " h" and "h" count as
			// the same; user, password and port are compared as given.
			newAddress = newAddress.trim();
			if (newAddress != null &&
	    		!ibmCMMSSHCmd.address.equals(newAddress)){
				ibmCMMSSHCmd.address = newAddress;
	    		ret = true;
	    	}
		}
	    else {ibmCMMSSHCmd.address = "";}

	    if (nodeProperties
	    		.containsKey(EntityProperty.SSH_USER.toString())){
			String newUserName = nodeProperties
					.getProperty(EntityProperty.SSH_USER.toString());
			if (newUserName != null &&
	    		!ibmCMMSSHCmd.user.equals(newUserName)){
				ibmCMMSSHCmd.user = newUserName;
	    		ret = true;
	    	}
		}
	    else {ibmCMMSSHCmd.user = "";}

	    if (nodeProperties
	    		.containsKey(EntityProperty.SSH_PASSWORD.toString())){
			String newPassWord = nodeProperties
					.getProperty(EntityProperty.SSH_PASSWORD.toString());
			if (newPassWord != null &&
	    		!ibmCMMSSHCmd.password.equals(newPassWord)){
				ibmCMMSSHCmd.password = newPassWord;
	    		ret = true;
	    	}
		}
	    else {ibmCMMSSHCmd.password = "";}

	    if (nodeProperties
	    		.containsKey(EntityProperty.SSH_PORT.toString())){
			String newPort = nodeProperties
					.getProperty(EntityProperty.SSH_PORT.toString());
			if (newPort != null &&
	    		!ibmCMMSSHCmd.port.equals(newPort)){
				ibmCMMSSHCmd.port = newPort;
	    		ret = true;
	    	}
		}
		else {ibmCMMSSHCmd.port = "22";}

		if (nodeProperties
				.containsKey(EntityProperty.AUTHENTICATE_ENTITY.toString())){
			// Boolean.parseBoolean treats anything other than a case-insensitive "true" as false,
			// so "yes" turns authentication off.
			boolean toAuth = Boolean.parseBoolean(nodeProperties
										.getProperty(
											EntityProperty
											.AUTHENTICATE_ENTITY.toString()));
			if (ibmCMMSSHCmd.enableAuth != toAuth){
				ibmCMMSSHCmd.enableAuth = toAuth;
	    		ret = true;
	    	}
		}
		else {ibmCMMSSHCmd.enableAuth = false;}

		if (nodeProperties
				.containsKey(EntityProperty.REQUESTED_TIMEOUT.toString())){
			// Integer.parseInt throws NumberFormatException for non-numeric text, which escapes
			// this method.
			int newTimeout = Integer.parseInt(nodeProperties
										.getProperty(
											EntityProperty
											.REQUESTED_TIMEOUT.toString()));
			// Values of zero or less are ignored and the previous timeout is kept: "0" changes
			// nothing, while "30" over an old 10 sets 30 and returns true.
			if (ibmCMMSSHCmd.timeout != newTimeout && newTimeout > 0){
				ibmCMMSSHCmd.timeout = newTimeout;
	    		ret = true;
	    	}
		}
		else {
			// Without the key the timeout returns to the executor's default, whatever it was
			// before.
			ibmCMMSSHCmd.timeout = IbmCMMSSHCommand.defaulttimeout;
		}

        return ret;

    }

    @Override
    public void getNodeCapabilities(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        // Here a null handler throws, before the connection is checked.
        if (nceh == null) {
	        throw new PluginIllegalArgumentException();
        }

        if (!ibmCMMSSHCmd.isConnected()) {
	        nceh.handleEvent(null,
	                         new PluginCommunicationException(
	        	                 "Connection is still not established!"));
	        return;
        }

        // The context is built before the listener because the listener takes it in its
        // constructor rather than through asynExec.
        IbmCMMCallbackCtx context = new IbmCMMCallbackCtx();
        context.node = this;
        context.callerCallback = nceh;

        IbmCMMGetCapabilitiesListener listener =
                new IbmCMMGetCapabilitiesListener(context, ibmCMMSSHCmd);
        // Capabilities are gathered by a started listener using the executor directly, with the
        // answer going through the context's handler.
        listener.start();
    }

    @Override
    public void recycleNodeEventResource(NodeCommEventHandler nceh,
	                                     String pefResource)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public void setNodeLocationInfo(NodeCommEventHandler nceh,
			                        LocationInfo info)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public void getStaticCUPSData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public void getLoadfactors(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public void setLoadfactors(NodeCommEventHandler nceh,
	                           Loadfactors loadfactors)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public void getNodePowerControlPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    if (!ibmCMMSSHCmd.isConnected()){
		    nceh.handleEvent(null,
		                     new PluginCommunicationException(
		                     	"Connection is still not established!")
		                     );
		    return;
	    }

	    // The cap is read by the GET_POWER_CAP command, and the listener gets this node along with
	    // the context.
	    IbmCMMGetControlPolicyListener listener = new IbmCMMGetControlPolicyListener(this);
	    final IbmCMMCallbackCtx context = new IbmCMMCallbackCtx();

		try{
			context.node = this;
		    context.callerCallback = nceh;

		    ibmCMMSSHCmd.asynExec(
				IbmCMMSSHCommand.AllCmd.GET_POWER_CAP,
				IbmCMMSSHCommand.AllTargetType.ALL, 0, null,
				listener, context, 1);
		} catch(Exception e){
		    nceh.handleEvent(null,
		                     new PluginCommunicationException(
		                     	e.getClass().getSimpleName()+":"+e.getMessage())
		                     );
		}
    }

    public void setNodePowerControlPolicy(NodeCommEventHandler nceh, ControlPolicy cp)
            throws PluginIllegalArgumentException {

	    if (!ibmCMMSSHCmd.isConnected()){
		    nceh.handleEvent(null,
		                     new PluginCommunicationException(
		                     		"Connection is still not established!")
		                     );
		    return;
	    }

		// Only the limit of the requested policy is used; other policy fields are not sent.
		int newPolicy = cp.getLimit();
		// Policy is no change, will not send cmd to set it.
		if (this.currentControlPolicy.getLimit() == newPolicy){
			nceh.handleEvent(null, null);
			return;
		}

	    // The listener gets the new limit and this node, so the stored policy can be updated once
	    // the device replies.
	    IbmCMMSetControlPolicyListener listener = new IbmCMMSetControlPolicyListener(newPolicy, this);
	    final IbmCMMCallbackCtx context = new IbmCMMCallbackCtx();

        try{
	        context.node = this;
	        context.callerCallback = nceh;

	        // Unlike the other commands, the new limit is passed as the command argument.
	        ibmCMMSSHCmd.asynExec(
				IbmCMMSSHCommand.AllCmd.SET_POWER_CAP,
				IbmCMMSSHCommand.AllTargetType.ALL, 0, newPolicy,
				listener, context, 1);

        } catch(Exception e){
            // handle error
            nceh.handleEvent(null,
                             new PluginCommunicationException(
                             	e.getClass().getSimpleName()+":"+e.getMessage()
                             	)
                            );
        }

    }

    @Override
    public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh,
	                                        ControlPolicy cp,
	                                        StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        // The domain argument is ignored, so every domain sets the same whole-device cap.
        setNodePowerControlPolicy(nceh, cp);
    }

    @Override
    public void removeNodePowerControlPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {


		if (!ibmCMMSSHCmd.isConnected()){
		    nceh.handleEvent(null,
		                     new PluginCommunicationException(
		                     		"Connection is still not established!")
		                     );
		    return;
	    }

	    // The local limit is zeroed before the command is sent, whether or not it succeeds, so a
	    // later set with limit 0 is answered without a command.
	    currentControlPolicy.setLimit(0);

	    IbmCMMRemoveControlPolicyListener listener = new IbmCMMRemoveControlPolicyListener();
	    final IbmCMMCallbackCtx context = new IbmCMMCallbackCtx();

        try{
	        context.node = this;
	        context.callerCallback = nceh;

	        // The remove listener is built without the node, so replies reach the caller only
	        // through the context.
	        ibmCMMSSHCmd.asynExec(
				IbmCMMSSHCommand.AllCmd.REMOVE_POWER_CAP,
				IbmCMMSSHCommand.AllTargetType.ALL, 0, null,
				listener, context, 1);

        } catch(Exception e){
            // handle error
            nceh.handleEvent(null,
                             new PluginCommunicationException(
                             	e.getClass().getSimpleName()+":"+e.getMessage()
                             	)
                            );
        }
    }

	@Override
    public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
    }

    @Override
    public void getNodePowerDrawRange(NodeCommEventHandler nceh,
	                                  StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {

        // The domain is checked before the connection, so an unsupported domain is reported even
        // while disconnected.
        if (domainId != StatisticsDomainId.ENTIRE_PLATFORM){
        	unSupportFunction(nceh);
        	return;
        }

		if (!ibmCMMSSHCmd.isConnected()){
		    nceh.handleEvent(null,
		                     new PluginCommunicationException(
		                     		"Connection is still not established!")
		                     );
		    return;
	    }

		IbmCMMPowerDrawrangeListener listener = new IbmCMMPowerDrawrangeListener();
	    final IbmCMMCallbackCtx context = new IbmCMMCallbackCtx();

		try{
			context.node = this;
		    context.callerCallback = nceh;

		    // Reuses the SET_POWER_CAP command with an argument, and the reply goes to
		    // IbmCMMPowerDrawrangeListener with the context.
		    ibmCMMSSHCmd.asynExec(
		    	IbmCMMSSHCommand.AllCmd.SET_POWER_CAP,
		    	IbmCMMSSHCommand.AllTargetType.ALL, 0, 1,
		    	listener, context, 1);
		} catch(Exception e){
		    // Like disconnect, only the exception message is forwarded here.
		    nceh.handleEvent(null,
		                     new PluginCommunicationException(e.getMessage())
		                     );
		}

    }

    @Override
    public void setNodePowerDrawRange(NodeCommEventHandler nceh,
	                                  PowerDrawRange pdr)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh,
	                                           StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        // The domain argument is ignored and the whole-device cap is removed.
        removeNodePowerControlPolicy(nceh);
    }

    @Override
    public void disableCore(int disableCoreNumber, NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public void setNodePowerEfficientPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public void removeNodePowerEfficientPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public void getNodeTempHealthSensorMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

    @Override
    public void getFanFailureMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
	    unSupportFunction(nceh);
    }

	@Override
    public void getHealthData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (!ibmCMMSSHCmd.isConnected()){
		    nceh.handleEvent(null,
		                     new PluginCommunicationException(
		                     		"Connection is still not established!"));
		    return;
	    }

		// The health listener takes no constructor arguments; it reaches the node and the handler
		// through the context passed to asynExec.
		IbmCMMGetHealthListener listener = new IbmCMMGetHealthListener();
	    final IbmCMMCallbackCtx context = new IbmCMMCallbackCtx();

		try{
			context.node = this;
		    context.callerCallback = nceh;

		    // Sends the health command to every target; this method returns before the reply, and
		    // the result reaches the caller only through the listener.
		    ibmCMMSSHCmd.asynExec(
		    	IbmCMMSSHCommand.AllCmd.GET_HEALTH,
		    	IbmCMMSSHCommand.AllTargetType.ALL, 0, null,
		    	listener, context, 1);
		} catch(Exception e){
		    nceh.handleEvent(null,
		                     new PluginCommunicationException(
		                     	e.getClass().getSimpleName()+":"+e.getMessage())
		                     );
		}
    }

}
