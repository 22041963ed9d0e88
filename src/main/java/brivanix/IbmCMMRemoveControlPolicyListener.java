/*
 * Reports whether a power-policy removal succeeded: a transport error or any reply without "OK" is
 * a failure.
 */
package brivanix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class IbmCMMRemoveControlPolicyListener implements SSH2ResponseListener {
	public void onResponse(String response, SSH2TransmitCtx ctx) {
		IbmCMMCallbackCtx context = (IbmCMMCallbackCtx) ctx.userObj;
		NodeCommEventHandler nech = context.callerCallback;
		
		if (ctx.error != null) {
			nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
		}else {
			// A match anywhere in the reply counts as success; success is signalled by calling
			// handleEvent with two nulls.
			if(response.contains("OK"))
				nech.handleEvent(null, null);
			else
				nech.handleEvent(null, new PluginCommunicationException("failed to disable power capping for blade server"));
		}
	}
}
