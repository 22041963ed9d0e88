/*
 * Turns an SSH health-query response into entity health data. It passes that data, or the failure,
 * to the handler stored in the transmit context's user object.
 */
package brivanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class IbmCMMGetHealthListener implements SSH2ResponseListener {

	@Override
	public void onResponse(String response, SSH2TransmitCtx ctx) {
		IbmCMMCallbackCtx context =(IbmCMMCallbackCtx)ctx.userObj;
		NodeCommEventHandler nech = context.callerCallback;
		if (ctx.error != null)
		{
			// Transport errors skip parsing and reach the handler as a communication exception.
			nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
			return;
		}
		try {
			PluginLogger.debug("IbmCMMGetHealthListener response: " + response);
			EntityHealthData[] ret = IbmCMMResult.getHealth(response);
			nech.handleEvent(ret, null);
		} catch (Exception e) {
			PluginLogger.warn("get health exception:" + e.getMessage());
			// Parse failures are passed through unchanged, with a null result.
			nech.handleEvent(null, e);
		}
	}

}
