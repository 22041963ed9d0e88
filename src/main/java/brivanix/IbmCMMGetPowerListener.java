/*
 * Turns a blade power reply into one PowerMeasurementData averaged over the node's current
 * sampling period, and reports communication failures, missing data and parse errors to the
 * caller's handler.
 */
package brivanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class IbmCMMGetPowerListener implements SSH2ResponseListener {

	BrivaNixImpl node;
	public IbmCMMGetPowerListener(BrivaNixImpl node)
	{
		this.node = node;
	}

	@Override
	public void onResponse(String response, SSH2TransmitCtx ctx) {
		IbmCMMCallbackCtx context =(IbmCMMCallbackCtx)ctx.userObj;
		NodeCommEventHandler nech = context.callerCallback;
		if (ctx.error != null)
		{
			nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
			return;
		}
		try
		{
			String[] power = IbmCMMResult.getBladePower(response);
			// The number of samples to average is the sampling period divided by the step, capped
			// by the number of readings. For example, period 60, step 30 and readings
			// "300","310","290" give 2 samples and (300+310)/2 = 305, using integer division.
			int nRnd = node.currentSamplingPeriod / node.samplingStep;
			if (nRnd>power.length)
				nRnd = power.length;
			if (nRnd > 0)
			{
				int tempPower = 0;
				for (int i=0; i<nRnd;i++)
					tempPower += Integer.parseInt(power[i]);
				PowerMeasurementData powerData = new PowerMeasurementData();
				// All four fields get the same average.
				powerData.maxValue = tempPower/nRnd;
				powerData.minValue = tempPower/nRnd;
				powerData.currentValue = tempPower/nRnd;
				powerData.avgValue = tempPower/nRnd;
				nech.handleEvent(powerData, null);
			}
			else
				nech.handleEvent(null, new PluginOperationFailedException("Can not get enclosure power data, unknow reason"));
		}
		catch (Exception e)
		{
			PluginLogger.warn("Get cmm power exception:" + e.getMessage());
			// Parse errors and other exceptions are passed to the caller as they are, without
			// wrapping.
			nech.handleEvent(null, e);
		}
	}


}
