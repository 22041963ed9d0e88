/*
 * Turns the SSH reply to a power-cap command into one event for the caller's handler, which comes
 * from the IbmCMMCallbackCtx user object. A transport error, or a reply without "OK", gives a
 * PluginCommunicationException; otherwise the handler gets a null result and a null error.
 */
package brivanix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class IbmCMMSetControlPolicyListener implements SSH2ResponseListener {
	private int newPolicy;
	private BrivaNixImpl node;

	public IbmCMMSetControlPolicyListener(int newPolicy, BrivaNixImpl node) {
		this.newPolicy = newPolicy;
		this.node = node;
	}

	public void onResponse(String response, SSH2TransmitCtx ctx) {
		IbmCMMCallbackCtx context = (IbmCMMCallbackCtx) ctx.userObj;
		NodeCommEventHandler nech = context.callerCallback;
		
		if (ctx.error != null) {
			nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
		}else {
			if(response.contains("OK")){
				// The limit is recorded before the handler runs, so a handler that reads
				// currentControlPolicy already sees the new limit.
				node.currentControlPolicy.setLimit(newPolicy);
				nech.handleEvent(null, null);
			}else
				nech.handleEvent(null, new PluginCommunicationException("failed to enable power capping for blade server: " + response.trim()));
		}
	}
}
