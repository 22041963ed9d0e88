/*
 * Parses the text that CMM commands print, split on "\r" or "\r\n", into single values: labelled
 * fields, blade power columns, a temperature, the first number, a power-limit range and
 * per-component health records. Every method is static and keeps no state. The string constants
 * are the labels and separators the parsers search for. getHealth maps top-level "name: status"
 * rows to components by name prefix and folds all rows for one component into a single
 * EntityHealthData.
 */
package brivanix;

import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IbmCMMResult {
	
	/**
	 * Specific ends the output of the cmd
	 */
	final public static String END = "\r";
	
	/**
	 * Specific row ends the output of the cmd
	 */
	final public static String ROW_END = "\r\n";

	/**
	 * getHealth accepts a row only if its leading whitespace is at most TAB_SPACE_LENGTH *
	 * HEALTH_DEPTH_LEVEL = 9 characters, which filters out more deeply indented rows.
	 */
	final public static int TAB_SPACE_LENGTH = 9;
	
	final public static int HEALTH_DEPTH_LEVEL = 1;
	
	final public static String SPACE = " ";
	
	final public static String COLON = ":";
	
	final public static String UUID = "UUID:";

	final public static String DEVICE_MODEL = "Mach type/model:";
	
	final public static String ProductName = "Product Name:";

	final public static String SERIAL_NUMBER = "Mach serial number:";
	
	final public static String bladeSlotsID = "Blade slots:";
	
	final public static String bladeBays = "Blade bays: ";
	
	final public static String ENCLOSURE_POWER_INFO = "Avg Pwr";
	
	final public static String BladeName = "Name: ";
	
	final public static String Slots = "Slots: ";
	
	final public static String BladePowerOn = "On";
	
	final public static String BladePowerOff = "Off";
	
	final public static String HTTPS_STATUS = "-httpse";
	
	final public static String HTTP_PORT = "-httpp";
	
	final public static String HTTPS_PORT = "-httpsp";
	
	final public static String CMM_VERSION = "Build ID:";
	
	final public static String MT_TEMP_VALUE = "Current Temperature:";
	
	final public static String MT_AVG_TEMP_VALUE = "Average Temperature:";
	
	final public static String ENCLOSURE_POWER_LIMIT_RANGE = "range";
	
	final public static String MT_CHASSIS_TEMP = "Chassis Ambient";
	
	final public static String MANUFACTURER = "Manufacturer:";
	
	/**
	 * Components reported in the health summary
	 */
	private static final Component components[] = {
		Component.SYSTEM,
		Component.MANAGEMENT_MODULE,
		Component.BLADE,
		Component.FAN,
		Component.POWER_SUPPLY,
		Component.IO_MODULE
	};
	
	/**
	 * Returns the key prefix that getHealth matches, e.g. "mm1-enet" starts with "mm" and so
	 * counts as MANAGEMENT_MODULE. None of the six prefixes is a prefix of another, so a key
	 * matches at most one component.
	 */
	private static String getName(Component c){
		switch(c){
		case SYSTEM:
			return "system";
		case MANAGEMENT_MODULE:
			return "mm";
		case BLADE:
			return "blade";
		case FAN:
			return "blower";
		case POWER_SUPPLY:
			return "power";
		case IO_MODULE:
			return "switch";
		default:
			return null;
		}
	}
	
	/**
	 * Returns the trimmed text between the first occurrence of compare and the next "\r". For
	 * example "UUID: 1234\r" with "UUID:" gives "1234". It returns "" when base is null, the label
	 * is absent, or no "\r" follows it (indexOf then gives -1).
	 */
	public static String getResult(String base, String compare){
		String result = "";
		
		if (base != null && base.contains(compare)) {
			int index = base.indexOf(compare);

			String temp = base.substring(index);
			index = temp.indexOf(END);
			if (index > compare.length())
				result = temp.substring(compare.length(), index);
		}
		
		return result.trim();
	}
	
	public static String [] getBladePower(String base){
		List<String> result = new ArrayList<String>();
		int meIndex =1;
		int tempIndex = 2;
		if(!base.contains(ENCLOSURE_POWER_INFO))
			return result.toArray(new String[0]);
		
		String[] sResults = base.split(END);
		int nCount = sResults.length;
		if(nCount > 4){
			for(int i=nCount-1-meIndex; i >= 3; i--){
				String sTemp = sResults[i];
				String [] sT = sTemp.split(" +");
				if(sT.length > 2)
					result.add(sT[tempIndex]);
			}
		}
		
		return result.toArray(new String[0]);
	}
	
	/**
	 * The current-temperature label wins; the average label is used only if the current one
	 * appears nowhere. One character after the label is skipped, so "Current Temperature: 25 C"
	 * gives "25 C".
	 */
	public static String getBladeThermal(String base) {
		String result = "";
		if(base.contains(MT_TEMP_VALUE)){
			String [] sResults = base.split(END);
			for(String sTemp:sResults){
				if(sTemp.contains(MT_TEMP_VALUE)){
					int pos = sTemp.indexOf(MT_TEMP_VALUE);
					result = sTemp.substring(pos+MT_TEMP_VALUE.length()+1);
					break;
				}
			}
		}else if(base.contains(MT_AVG_TEMP_VALUE)){
			String [] sResults = base.split(END);
			for(String sTemp:sResults){
				if(sTemp.contains(MT_AVG_TEMP_VALUE)){
					int pos = sTemp.indexOf(MT_AVG_TEMP_VALUE);
					result = sTemp.substring(pos+MT_AVG_TEMP_VALUE.length()+1);
					break;
				}
			}
		}
		return result.trim();
	}

	/**
	 * Skips non-digits, then collects one run of digits: "Avg Pwr 345W" gives "345", "12.5" gives
	 * "12" and "-3" gives "3". It returns "" when there are no digits.
	 */
	public static String getFirstNumber(String base){
		String result = "";
		int bIdx = 0, eIdx = 0, len = base.length();
		while(bIdx < len && (base.charAt(bIdx) < '0' || base.charAt(bIdx) > '9'))
			++bIdx;
		eIdx = bIdx;
		while(eIdx < len && base.charAt(eIdx) >= '0' && base.charAt(eIdx) <= '9')
			++eIdx;
		if(eIdx > bIdx)
			result = base.substring(bIdx, eIdx);
		return result;
	}
	
	public static String getSimpleStringRange(String base){
		String result = "";
		//[PowerLimitRange]
		//range minum value-maxium value
		if(base.contains(ENCLOSURE_POWER_LIMIT_RANGE)){
			// Everything after the first "range" is kept, so "range 100-200" gives "100-200".
			int index = base.indexOf(ENCLOSURE_POWER_LIMIT_RANGE)+ENCLOSURE_POWER_LIMIT_RANGE.length();
			result = base.substring(index);
		}
		return result.trim();
	}
	
	/**
	 * example:
	 * mm1-enet:   OK
	 * mm1-enet1-health:   OK
	 * mm1-enet2-health:   OK
	 * mm1-enet3-health:   OK
	 * mm1-enet4-health:   OK
	 * mm1-io:   OK
	 * mm1-mm:   OK
	 * mm1-mub:   OK
	 * mm1-lcd1-led:   OK
	 * mm1-rosa:   OK
	 * mm1-info:   OK
	 * mm1-infoen:   OK
	 * mm1-infomm:   OK
	 * mm1-infomt1:   OK
	 * mm1-info1:   OK
	 * mm1-info2:   OK
	 * mm1-info3:   OK
	 * mm1-info4:   OK
	 * mm1-infoswa1:   OK
	 * mm1-infoswa2:   OK
	 * mm1-infoswa3:   OK
	 * mm1-infoswa4:   OK
	 * mm1-infoswi:   OK
	 * mm1-its:   OK
	 */
	public static EntityHealthData[] getHealth(String base){
		String[] sResults = base.split(ROW_END);
		
		Map<Component, EntityHealthData> status = new HashMap<Component, EntityHealthData>();
		List<EntityHealthData> ret = new ArrayList<EntityHealthData>();
		for(int i=0; i<sResults.length; i++){
			// Only rows with exactly one colon are used. Rows with none, with several, or with an
			// empty value after the colon (split drops trailing empties) are skipped.
			String[] kv = sResults[i].split(":");
			if(kv.length == 2){
				String key = kv[0];
				kv[0] = kv[0].trim();
				kv[1] = kv[1].trim();
				
				// The trimmed key's offset within the raw key is the count of leading whitespace
				// removed, which the depth check compares against 9.
				int removedSpaceCount = key.indexOf(kv[0]);
				if(removedSpaceCount <= TAB_SPACE_LENGTH*HEALTH_DEPTH_LEVEL){
					for(int j=0; j<components.length; j++){
						Component c = components[j];
						if(kv[0].startsWith(getName(c))){
							EntityHealthData data = null;
							// The first row for a component creates a NORMAL record; later rows
							// update that same record.
							if(!status.containsKey(c)){
								data = new EntityHealthData(c.name(), ComponentFaultHelper.HEALTHSTATUS.NORMAL.name(), "");
								status.put(c, data);
							}else
								data = status.get(c);
							
							data.setComponentname(c.name());
							// Any status other than "OK" marks the component ERROR and appends
							// "key:status; ". Nothing resets it to NORMAL, so one failing row
							// decides the result.
							if(!kv[1].equals("OK")){
								data.setStatus(ComponentFaultHelper.HEALTHSTATUS.ERROR.name());
								data.setDesc(data.getDesc()+kv[0]+":"+kv[1]+"; ");
							}
						}
					}
				}
			}
		}
		
		// NORMAL records get their collected text cleared. SYSTEM gets a fixed OK or Not OK
		// summary that replaces its details, and other ERROR components keep their list. Output
		// order follows HashMap iteration, and components with no matching rows are absent.
		for(Map.Entry<Component, EntityHealthData> entry : status.entrySet()){
			EntityHealthData data = entry.getValue();
			if(data.getStatus().equals(ComponentFaultHelper.HEALTHSTATUS.NORMAL.name())){
				data.setDesc("");
				
				if(data.getComponentname().equals(Component.SYSTEM.name()))
					data.setDesc("DESC: OK, SOURCE: SSH");
			}else
				if(data.getComponentname().equals(Component.SYSTEM.name()))
					data.setDesc("DESC: Not OK, SOURCE: SSH");
			
			ret.add(data);
		}
		
		return ret.toArray(new EntityHealthData[]{});
	}
}
