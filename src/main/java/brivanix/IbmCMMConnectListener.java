/*
 * Drives the connect handshake with the enclosure as a small state machine: start sets credentials
 * and opens an asynchronous SSH connection with this object as callback, and each onResponse
 * advances the phase. Once connected it runs an info query, checks that the reply describes a CMM
 * enclosure, and copies manufacturer, model, serial and UUID onto the node. On failure the cause
 * is stored and the session is disconnected, and the caller's handler hears the outcome when the
 * disconnect callback arrives.
 */
package brivanix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class IbmCMMConnectListener implements SSH2ResponseListener {
	ConnectPhase phase = ConnectPhase.GET_CONNECTION;
	NodeCommEventHandler nceh;
	BrivaNixImpl node;
	Throwable exp;
	public IbmCMMConnectListener(BrivaNixImpl dn, NodeCommEventHandler nceh)
	{
		this.node = dn;
		this.nceh = nceh;
	}

	void start()
	{
		phase = ConnectPhase.GET_CONNECTION;
		IbmCMMCallbackCtx context = new IbmCMMCallbackCtx();
		try {
			context.node = node;
			context.callerCallback = nceh;
			// If setting credentials or starting the connect throws, the caller gets a
			// communication failure and no callback follows.
			node.ibmCMMSSHCmd.setAuth();
			node.ibmCMMSSHCmd.asynConnect(this, context);
		} catch (Exception e) {
			nceh.handleEvent(null, new PluginCommunicationException(e.getMessage()));
		}
	}

	@Override
	public void onResponse(String response, SSH2TransmitCtx ctx) {
		IbmCMMCallbackCtx context =(IbmCMMCallbackCtx)ctx.userObj;
		NodeCommEventHandler nech = context.callerCallback;
		BrivaNixImpl node = (BrivaNixImpl)context.node;
		try {
			// A transport error during a working phase keeps the error and starts a disconnect. An
			// error during DISCONNECT ends the sequence: a stored PluginOperationFailedException
			// is passed on unchanged, and anything else is wrapped.
			if (ctx.error != null)
			{
				node.ibmCMMSSHCmd.setConnected(false);
				if (phase == ConnectPhase.DISCONNECT)
				{
					if (exp != null) {
						if (exp instanceof PluginOperationFailedException)
							nech.handleEvent(null, exp);
						else
							nech.handleEvent(null,
										new PluginCommunicationException(exp.getMessage()));
					} else
						nech.handleEvent(null,
							new PluginCommunicationException(ctx.error.getMessage()));
				} else {
					exp = ctx.error;
					phase = ConnectPhase.DISCONNECT;
					node.ibmCMMSSHCmd.asynDisconnect(this, context);
				}
				return;
			}
			switch(phase)
			{
			case GET_CONNECTION:
				phase = ConnectPhase.GET_ENCLOSURE_INFO;
				node.ibmCMMSSHCmd.asynExec(IbmCMMSSHCommand.AllCmd.INFO, IbmCMMSSHCommand.AllTargetType.ALL, 0, null, this, context, 1);
				break;
			case GET_ENCLOSURE_INFO:
				// A reply without "CMM bays" is treated as another kind of device and is rejected
				// by disconnecting.
				if (!response.contains("CMM bays"))
				{
					exp = new PluginOperationFailedException("not IBM CMM enclosure");
					phase = ConnectPhase.DISCONNECT;
					node.ibmCMMSSHCmd.asynDisconnect(this, context);
					break;
				}
				node.manufacturer = IbmCMMResult.getResult(response, IbmCMMResult.MANUFACTURER);

				String ret = IbmCMMResult.getResult(response, IbmCMMResult.DEVICE_MODEL);
				ret = ret.trim();
				if (ret.length() > 0)
					node.ibmCMMSSHCmd.deviceModel = ret;

				ret = IbmCMMResult.getResult(response, IbmCMMResult.SERIAL_NUMBER);
				node.serialNumber = ret.trim();
				ret = IbmCMMResult.getResult(response, IbmCMMResult.UUID);
				// Success needs a non-empty UUID, which becomes the service tag; the link is then
				// marked connected, keep-alive starts and the caller gets true.
				if (ret.length() > 0)
				{
					node.ibmCMMSSHCmd.serviceTag = ret;
					node.ibmCMMSSHCmd.setConnected(true);
					node.ibmCMMSSHCmd.beginKeepAlive();
					nech.handleEvent(true, null);
					break;
				}
				exp = new PluginOperationFailedException("not IBM CMM enclosure");
				phase = ConnectPhase.DISCONNECT;
				node.ibmCMMSSHCmd.asynDisconnect(this, context);
				break;
			// This is a clean disconnect; exp is always set before this phase is entered, so its
			// message is reported.
			case DISCONNECT:
				nech.handleEvent(null, new PluginOperationFailedException(exp.getMessage()));
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{
			nech.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
	}
}
