/*
 * Integration test that boots the built plug-in bundle in an embedded Felix framework through
 * DcmHostExample. It checks that a PluginMgmt service appears and can make a node, and that
 * stopping the bundle withdraws the service. The jar path comes from the bundle.jar system
 * property, which the build must set.
 */
package brivanix;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import brivanix.stubs.DcmHostExample;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The start job: the built bundle, started in Felix by the host example as DCM does.
 */
public class ActivatorIT {

	@Test
	void startRegistersPluginMgmtAndStopUnregistersIt() throws Exception {
		DcmHostExample host = new DcmHostExample();
		try {
			PluginMgmt mgmt = host.startPlugin(new File(System.getProperty("bundle.jar")));
			assertNotNull(mgmt);
			Properties p = new Properties();
			p.setProperty("SSH_ADDRESS", "127.0.0.1");
			NodeMgmt node = mgmt.getNodeMgmtInstance(p);

			// the bundle's settings were read: a period off the 300 s step is refused
			BlockingQueue<Throwable> errors = new ArrayBlockingQueue<Throwable>(1);
			((NodeMonitoring) node).setPowerSamplingPeriod((result, error) -> errors.offer(error), 700);
			// 700 is off the 300 s step. So only the bundle's settings, with
			// EnforceAveragePeriodCheck on, turn it into a PluginIllegalArgumentException; the
			// node is never connected, so otherwise the job would fail in some other way. poll
			// gives null if no event comes within 10 s.
			assertInstanceOf(PluginIllegalArgumentException.class, errors.poll(10, TimeUnit.SECONDS));

			host.stopPlugin();
			assertNull(host.getContext().getServiceReference(PluginMgmt.class));
		} finally {
			host.stopFramework();
		}
	}
}
