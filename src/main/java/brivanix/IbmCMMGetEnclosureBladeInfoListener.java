/*
 * Builds an enclosure's blade inventory. The first reply gives the number of blade slots; then
 * each bay from 1 up to that number is queried in turn with INFO, and the next query is sent only
 * from the previous bay's callback. The phase and currentBay fields carry state between callbacks,
 * and each bay's reply becomes a BladeInfo with service tag, name, slots, serial and model. The
 * caller's handler gets a GroupedNode after the last bay answers, or an error as soon as any step
 * fails.
 */
package brivanix;

import com.intel.dcm.intf.plugin.helpers.BladeInfo;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import com.intel.dcm.intf.plugin.helpers.GroupedNode;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class IbmCMMGetEnclosureBladeInfoListener implements SSH2ResponseListener {
	protected EnclosureBladeInfo enclosureBladeInfo;
	protected IbmCMMSSHCommand cMMCmd;
	protected GetEnclosureBladeInfoPhase phase = GetEnclosureBladeInfoPhase.GET_ENCLOSURE_INFO;
	protected int currentBay;
	protected ArrayList<BladeInfo> blades;
	public IbmCMMGetEnclosureBladeInfoListener(IbmCMMSSHCommand cMMCmd)
	{
		this.cMMCmd = cMMCmd;
		this.enclosureBladeInfo = new EnclosureBladeInfo();
	}

	public EnclosureBladeInfo getEnclosureBladeInfo()
	{
		return enclosureBladeInfo;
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
			String ret = "";
			switch(phase)
			{
			case GET_ENCLOSURE_INFO:
				// The slot count comes from bladeSlotsID, or from bladeBays when that is empty; if
				// both are empty, the step fails.
				ret = IbmCMMResult.getResult(response, IbmCMMResult.bladeSlotsID);
				if (ret.equalsIgnoreCase("")) {
					ret = IbmCMMResult.getResult(response, IbmCMMResult.bladeBays);
					if (ret.equalsIgnoreCase(""))
						throw new Exception("Failed to get information");
				}

				enclosureBladeInfo.slotNumberinChassis = Integer.parseInt(ret);
				// A zero or negative count is reported as an enclosure with 0 slots and no blades,
				// and no bays are queried.
				if (enclosureBladeInfo.slotNumberinChassis <= 0)
				{
					enclosureBladeInfo.slotNumberinChassis = 0;
					GroupedNode groupedNode = new GroupedNode();
					groupedNode.enclosureBladeInfo = enclosureBladeInfo;
					nech.handleEvent(groupedNode, null);
					break;
				}
				else
				{
					currentBay = 1;
					blades = new ArrayList<BladeInfo>(enclosureBladeInfo.slotNumberinChassis);
					phase = GetEnclosureBladeInfoPhase.GET_BLADE_INFO;
					cMMCmd.asynExec(IbmCMMSSHCommand.AllCmd.INFO, IbmCMMSSHCommand.AllTargetType.BLADE,
								currentBay, null, this, context, 1);
				}
				break;
			case GET_BLADE_INFO:
				if (response.equalsIgnoreCase("")) {
					throw new Exception("Failed to get information");
				}

				// Bays whose reply has no UUID are skipped, so blades may end up shorter than the
				// slot count.
				ret = IbmCMMResult.getResult(response, IbmCMMResult.UUID);
				if (!ret.equalsIgnoreCase(""))
				{
					BladeInfo bladeInfo = new BladeInfo();
					bladeInfo.serviceTag = ret;

					ret = IbmCMMResult.getResult(response, IbmCMMResult.BladeName);
					bladeInfo.slotName = ret;
					ret = IbmCMMResult.getResult(response, IbmCMMResult.Slots);
					// A slots value such as "3-4" gives slotNumber [3, 4] and masterSlotNumber 3;
					// a non-numeric part throws and fails the whole walk.
					String[] numbers = ret.split("-");
					bladeInfo.slotNumber = new Integer[numbers.length];
					for (int i = 0; i < numbers.length; i++)
						bladeInfo.slotNumber[i] = Integer.parseInt(numbers[i]);
					if (numbers.length > 0)
						bladeInfo.masterSlotNumber = bladeInfo.slotNumber[0];

					ret = IbmCMMResult.getResult(response, IbmCMMResult.SERIAL_NUMBER);
					bladeInfo.serialNumber = ret;

					ret = IbmCMMResult.getResult(response, IbmCMMResult.ProductName);
					ret = ret.trim();
					// The model is the product name with "compute node" removed; if nothing is
					// left, model stays unset.
					ret = ret.replaceAll("compute node", "");
					ret = ret.trim();
					if (ret.length() > 0)
						bladeInfo.model = ret;
					blades.add(bladeInfo);
				}
				// After the last bay (for example bay 3 of 3), the collected blades are reported;
				// otherwise the next bay is queried.
				if (currentBay == enclosureBladeInfo.slotNumberinChassis)
				{
					enclosureBladeInfo.blades = blades.toArray(new BladeInfo[0]);
					GroupedNode groupedNode = new GroupedNode();
					groupedNode.enclosureBladeInfo = enclosureBladeInfo;
					nech.handleEvent(groupedNode, null);
				}
				else
				{
					phase = GetEnclosureBladeInfoPhase.GET_BLADE_INFO;
					currentBay++;
					cMMCmd.asynExec(IbmCMMSSHCommand.AllCmd.INFO, IbmCMMSSHCommand.AllTargetType.BLADE,
							currentBay, null, this, context, 1);
				}
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{
			// Any failure, including a bad number or an error while sending, ends the walk as an
			// operation failure.
			nech.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
		}
	}
}
