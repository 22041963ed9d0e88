/*
 * Fetches one chassis temperature over SSH in up to two asynchronous steps and reports it to the
 * caller's event handler. start records the phase and sends the first command. onResponse reads
 * the shared phase field to decide how to parse each reply. If the first reply yields no value,
 * onResponse switches phase and resends with the same context. Each instance therefore serves one
 * request at a time, and start must run before any reply arrives.
 */
package brivanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class IbmCMMGetThermalListener implements SSH2ResponseListener {
	/**
	 * Tells onResponse which command the current reply answers; start sets it and the fallback
	 * path changes it.
	 */
	private CMMThermalCmd phase;
	IbmCMMSSHCommand ibmCMMSSHCmd;
	NodeCommEventHandler nceh;
	
	public IbmCMMGetThermalListener(IbmCMMSSHCommand ibmCMMSSHCmd, NodeCommEventHandler nceh){
		this.ibmCMMSSHCmd=ibmCMMSSHCmd;
		this.nceh = nceh;
	}
	
	public void start() {
		phase = CMMThermalCmd.FUELG;
		
		// The context travels in ctx.userObj, so onResponse can find the caller's handler without
		// a field lookup.
		IbmCMMCallbackCtx context = new IbmCMMCallbackCtx();
		try{
			context.node=this;
			context.callerCallback=nceh;
			
			ibmCMMSSHCmd.asynExec(IbmCMMSSHCommand.AllCmd.GET_MT_TEMP2, IbmCMMSSHCommand.AllTargetType.MT, 1, null, this, context, 1);
		}catch(Exception e){
			// A send failure never produces a reply, so it is reported here, prefixed with the
			// exception's class name.
			nceh.handleEvent(null, new PluginCommunicationException(e.getClass().getSimpleName()+":"+e.getMessage()));
		}
	}
	
	public void onResponse(String response, SSH2TransmitCtx ctx) {
		IbmCMMCallbackCtx context = (IbmCMMCallbackCtx) ctx.userObj;
		NodeCommEventHandler nech = context.callerCallback;
		
		// A transport error is reported in either phase and does not trigger the fallback command.
		if (ctx.error != null) {
			nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
		}else {
			switch(phase){
			case FUELG:
			{
				try{
					String ret = IbmCMMResult.getResult(response, IbmCMMResult.MT_CHASSIS_TEMP);
					// An empty result or a parse exception falls through to the second command
					// instead of failing.
					if(ret.length()>0){
						ThermalMeasurementData thermal = new ThermalMeasurementData();
						// Math.round on a float gives an int, so "27.6" becomes 28; a single
						// sample sets current, avg, min and max alike.
						thermal.currentValue = Math.round(Float.parseFloat(ret));
						thermal.avgValue = thermal.currentValue;
						thermal.minValue = thermal.currentValue;
						thermal.maxValue = thermal.currentValue;
						
						nech.handleEvent(thermal, null);
						return;
					}
				}catch(Exception e){
					PluginLogger.warn("get cmm thermal exception:"+e.getMessage());
				}
				
				// chassis ambient not available, fall back to the temperature command
				phase = CMMThermalCmd.TEMPS;
				try{
					ibmCMMSSHCmd.asynExec(IbmCMMSSHCommand.AllCmd.GET_MT_TEMP, IbmCMMSSHCommand.AllTargetType.MT, 1, null, this, context, 1);
				}catch(Exception e){
					nceh.handleEvent(null, new PluginCommunicationException(e.getClass().getSimpleName()+":"+e.getMessage()));
				}
			}
			break;
			case TEMPS:
			{
				try{
					String ret = IbmCMMResult.getBladeThermal(response);
					// No value after the fallback ends the request with an operation failure; a
					// parse exception passes the exception itself.
					if (ret.length() > 0) {
						ThermalMeasurementData thermal = new ThermalMeasurementData();
						thermal.currentValue = Math.round(Float.parseFloat(ret));
						thermal.avgValue = thermal.currentValue;
						thermal.minValue = thermal.currentValue;
						thermal.maxValue = thermal.currentValue;

						nech.handleEvent(thermal, null);
						return;
					} else
						nech.handleEvent(null, new PluginOperationFailedException("Can not get enclosure thermal data, unknow reason"));
				}catch(Exception e){
					PluginLogger.warn("get cmm thermal exception:"+e.getMessage());
					nech.handleEvent(null, e);
				}
			}
			break;
			}
		}
	}
}
