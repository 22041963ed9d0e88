/*
 * Probes which measurements the enclosure supports by chaining asynchronous SSH commands through
 * one listener: blade temperature first, chassis temperature only if the blade value is unusable,
 * then health. The stage field records which reply is awaited. Each handler adds to a shared
 * NodeCapabilities before it sends the next command. start must run first because it creates that
 * set, and the caller's handler receives the set when the health step finishes or cannot be sent.
 */
package brivanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import java.io.IOException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class IbmCMMGetCapabilitiesListener implements SSH2ResponseListener {

	private IbmCMMSSHCommand ibmCMMSSHCmd;
	private IbmCMMCallbackCtx context;
	NodeCapabilities nodeCapabilities;
	private CheckStage stage;

	public IbmCMMGetCapabilitiesListener(IbmCMMCallbackCtx context,
			IbmCMMSSHCommand command) {
		this.context = context;
		ibmCMMSSHCmd = command;
	}

	public void start()
	{
		NodeCommEventHandler nech = context.callerCallback;
		nodeCapabilities = new NodeCapabilities();
		// POWER and CONTROL_POWER_LIMIT are added unconditionally; later steps only add to them.
		nodeCapabilities.addCapability(NodeCapabilityType.POWER);
		nodeCapabilities.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
		try {
			stage = CheckStage.BLADE_THERMAL;
			ibmCMMSSHCmd.asynExec(IbmCMMSSHCommand.AllCmd.GET_MT_TEMP, IbmCMMSSHCommand.AllTargetType.MT, 1, null, this, context, 1);
		} catch (IOException e) {
			PluginLogger.error("communication error:" + e.getMessage());
			nech.handleEvent(null, new PluginCommunicationException(e.getMessage()));
		}
	}

	@Override
	public void onResponse(String response, SSH2TransmitCtx ctx) {
		NodeCommEventHandler nech = context.callerCallback;
		// A transport error at any stage ends the probe with a communication failure, and the
		// capabilities found so far are dropped.
		if (ctx.error != null)
		{
			nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
			return;
		}
		PluginLogger.info("IbmCMMGetCapabilitiesListener stage: " + stage.name() + " response: " + response);
		try {
			switch (stage) {
			case BLADE_THERMAL:
				handleBladeThermalResponse(response, nech);
				break;
			case CHASSIS_THERMAL:
				handleChassisThermalResponse(response, nech);
				break;
			case HEALTH:
				handleHealthResponse(response, nech);
				break;
			default:
				break;
			}
		} catch (IOException e) {
			PluginLogger.error("communication error:" + e.getMessage());
			nech.handleEvent(null, new PluginCommunicationException(e.getMessage()));
		}
	}

	/**
	 * Blade temperature counts only if it is non-empty and parses as a float. An empty value or a
	 * parse error falls through to the chassis query, and an IOException from sending that query
	 * reaches the handler in onResponse.
	 */
	private void handleBladeThermalResponse(String response, NodeCommEventHandler nech) throws IOException {
		try {
			String ret = IbmCMMResult.getBladeThermal(response);
			if (ret.length() > 0)
			{
				ThermalMeasurementData thermal = new ThermalMeasurementData();
				thermal.currentValue = (int)Float.parseFloat(ret);
				nodeCapabilities.addCapability(NodeCapabilityType.THERMAL);
				getHealthCapability(nech);
				return;
			}
		} catch (Exception e) {
			PluginLogger.warn("Get cmm thermal exception:" + e.getMessage());
		}
		stage = CheckStage.CHASSIS_THERMAL;
		ibmCMMSSHCmd.asynExec(IbmCMMSSHCommand.AllCmd.GET_MT_TEMP2, IbmCMMSSHCommand.AllTargetType.MT, 1, null, this, context, 1);
	}

	/**
	 * Chassis temperature is optional: THERMAL is added when the value parses (rounded, so "41.6"
	 * gives 42), and health is checked either way.
	 */
	private void handleChassisThermalResponse(String response, NodeCommEventHandler nech) {
		String ret = IbmCMMResult.getResult(response, IbmCMMResult.MT_CHASSIS_TEMP);
		try {
			if (ret.length() > 0)
			{
				ThermalMeasurementData thermal = new ThermalMeasurementData();
				thermal.currentValue = Math.round(Float.parseFloat(ret));
				nodeCapabilities.addCapability(NodeCapabilityType.THERMAL);
			}
		} catch (Exception e) {
			PluginLogger.warn("Get cmm thermal exception:" + e.getMessage());
		}
		getHealthCapability(nech);
	}

	/**
	 * If the health command cannot be sent, the capabilities found so far are reported, so a
	 * health failure never blocks a result.
	 */
	private void getHealthCapability(NodeCommEventHandler nech) {
		try {
			stage = CheckStage.HEALTH;
			ibmCMMSSHCmd.asynExec(IbmCMMSSHCommand.AllCmd.GET_HEALTH, IbmCMMSSHCommand.AllTargetType.ALL, 1, null, this, context, 1);
		} catch (Exception e) {
			PluginLogger.warn("Get cmm health exception:" + e.getMessage());
			nech.handleEvent(nodeCapabilities, null);
		}
	}

	/**
	 * MONITORING_HEALTH_CAPABILITY needs a non-null, non-empty health array; the set is reported
	 * either way, which ends the probe.
	 */
	private void handleHealthResponse(String response, NodeCommEventHandler nech) {
		EntityHealthData[] ret = IbmCMMResult.getHealth(response);
		if (ret!= null && ret.length != 0) {
			nodeCapabilities.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
		}
		nech.handleEvent(nodeCapabilities, null);
	}
}
