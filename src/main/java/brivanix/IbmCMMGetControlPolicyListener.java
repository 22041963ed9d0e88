/*
 * Parses the reply to a power-policy query into a ControlPolicy that holds the static power limit
 * if one is found and -1 otherwise. Transport errors reach the caller as communication failures,
 * but parse failures never do.
 */
package brivanix;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class IbmCMMGetControlPolicyListener implements SSH2ResponseListener {

	private BrivaNixImpl pluginImpl;
	public IbmCMMGetControlPolicyListener(BrivaNixImpl pluginImpl) {
		this.pluginImpl = pluginImpl;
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
		try {
			String compare = "-pme  static";
			// Only a static policy is read: after "-spl", the first token up to IbmCMMResult.SPACE
			// is skipped, and the first number after it is taken as the limit.
			if (response.contains(compare))
			{
				compare = "-spl" ;
				if (response.contains(compare))
				{
					int i = response.indexOf(compare);
					i = i + compare.length();
					String temp = response.substring(i).trim();
					i = temp.indexOf(IbmCMMResult.SPACE);
					if (i > 0)
					{
						String ret = IbmCMMResult.getFirstNumber(temp.substring(i).trim());
						int nRange = Integer.parseInt(ret);
						ControlPolicy cp = new ControlPolicy(nRange);
						// The limit is also stored on the plugin's current policy before the
						// caller is notified.
						pluginImpl.currentControlPolicy.setLimit(nRange);
						nech.handleEvent(cp, null);
						return;
					}
				}
			}

			// no static power limit found in the response
			ControlPolicy cp = new ControlPolicy(-1);
			nech.handleEvent(cp, null);
		} catch (Exception e) {
			// A parse or lookup error gives the same -1 result as a missing limit.
			ControlPolicy cp = new ControlPolicy(-1);
			nech.handleEvent(cp, null);
		}
	}

}
