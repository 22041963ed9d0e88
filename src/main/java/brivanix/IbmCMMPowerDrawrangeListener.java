/*
 * Turns one command reply into a power draw range. It takes the range text, reads its first
 * number, then reads the first number after that, and reports the smaller as minimum and the
 * larger as maximum. A transport error, or either number missing, is reported as a failure
 * instead.
 */
package brivanix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class IbmCMMPowerDrawrangeListener implements SSH2ResponseListener {
	public void onResponse(String response, SSH2TransmitCtx ctx) {
		IbmCMMCallbackCtx context = (IbmCMMCallbackCtx) ctx.userObj;
		NodeCommEventHandler nech = context.callerCallback;
		
		if (ctx.error != null) {
			nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
		}else {
			String ret = IbmCMMResult.getSimpleStringRange(response);
			String range1 = IbmCMMResult.getFirstNumber(ret);
			String range2 = "";
			
			if(range1.length()>0){
				// The second search starts just past the first match, so "100 ... 350" yields 100
				// then 350.
				int idx = ret.indexOf(range1);
				range2 = IbmCMMResult.getFirstNumber(ret.substring(idx+range1.length()));
			}
			
			if (range1.length() > 0 && range2.length() > 0) {
				int nRange1 = Integer.parseInt(range1);
				int nRange2 = Integer.parseInt(range2);
				PowerDrawRange drawRange = new PowerDrawRange();
				// Order in the text does not matter: 350 then 100 still gives min 100, max 350.
				drawRange.minPowerDraw = nRange1 < nRange2 ? nRange1 : nRange2;
				drawRange.maxPowerDraw = nRange1 < nRange2 ? nRange2 : nRange1;
				nech.handleEvent(drawRange, null);
			} else
				nech.handleEvent(null, new PluginOperationFailedException("Can not get power drawrange, unknow reason"));
		}
	}
}
