package brivanix;

import com.intel.dcm.core.PluginLogger;

import java.io.InputStream;
import java.util.Properties;

/**
 * Plugin settings, read from IbmCmmConfig.properties in the bundle.
 */
public class IbmCmmConfig {

	/**
	 * When set, a power sampling period must be 600..3600 in steps of 300
	 */
	public static boolean EnforceAveragePeriodCheck;

	public static void readConfig() {
		Properties config = new Properties();
		try (InputStream in = IbmCmmConfig.class.getResourceAsStream("IbmCmmConfig.properties")) {
			config.load(in);
			EnforceAveragePeriodCheck = Boolean.parseBoolean(config.getProperty("EnforceAveragePeriodCheck"));
		} catch (Exception e) {
			PluginLogger.error("fail to read IbmCmmConfig.properties:" + e.getMessage());
		}
	}
}
