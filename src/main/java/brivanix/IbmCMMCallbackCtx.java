/*
 * Carries a node and the handler that listener callbacks report results to.
 */
package brivanix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class IbmCMMCallbackCtx {
	public Object node;
	public NodeCommEventHandler callerCallback;

}
