/*
 * Reacts to an SSH disconnect response by stopping the command's keep-alive and marking it
 * disconnected. It then notifies the handler carried in the transmit context.
 */
package brivanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class IbmCMMDisconnectListener implements SSH2ResponseListener {

	protected IbmCMMSSHCommand cMMCmd;
	public IbmCMMDisconnectListener(IbmCMMSSHCommand cMMCmd)
	{
		this.cMMCmd = cMMCmd;
	}

	@Override
	public void onResponse(String response, SSH2TransmitCtx ctx) {
		IbmCMMCallbackCtx context = (IbmCMMCallbackCtx)ctx.userObj;
		NodeCommEventHandler nech = context.callerCallback;
		cMMCmd.endKeepAlive();
		cMMCmd.setConnected(false);
		if (ctx.error != null)
			PluginLogger.info("IBM CMM disconnect error:" + ctx.error.getMessage());

		// Reports true with no exception even when an error was logged.
		nech.handleEvent(true, null);
	}

}
