/*
 * Host example: does Intel DCM's part and no more. DCM itself is not rebuilt; this starts an
 * embedded Apache Felix framework whose system bundle exports the DCM plug-in API and ni.ssh2lib
 * stand-ins, installs and starts the plug-in bundle, takes its PluginMgmt service, makes a node
 * from a properties file and runs the operations named on the command line, printing each result.
 *
 * java -cp stubs/target/brivanix-stubs-1.0.0.jar brivanix.stubs.DcmHostExample BUNDLE_JAR NODE_PROPERTIES OPERATION...
 */
package brivanix.stubs;

import com.intel.dcm.intf.plugin.GroupMgmt;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class DcmHostExample {
	static final String HOST_PACKAGES = "com.intel.dcm.core,com.intel.dcm.intf.plugin,"
			+ "com.intel.dcm.intf.plugin.helpers,com.intel.dcm.intf.plugin.helpers.pluginexceptions,ni.ssh2lib";

	private Framework framework;
	private Bundle bundle;

	private interface Operation {
		void run(NodeCommEventHandler nceh) throws Exception;
	}

	/** starts Felix, installs and starts the plug-in bundle; answers its PluginMgmt service */
	public PluginMgmt startPlugin(File bundleJar) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("dcm-felix").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		bundle = framework.getBundleContext().installBundle(bundleJar.toURI().toString());
		bundle.start();
		BundleContext context = framework.getBundleContext();
		ServiceReference<PluginMgmt> ref = context.getServiceReference(PluginMgmt.class);
		return ref == null ? null : context.getService(ref);
	}

	public BundleContext getContext() {
		return framework.getBundleContext();
	}

	public void stopPlugin() throws Exception {
		bundle.stop();
	}

	public void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: DcmHostExample BUNDLE_JAR NODE_PROPERTIES OPERATION...");
			System.exit(2);
		}
		DcmHostExample host = new DcmHostExample();
		PluginMgmt mgmt = host.startPlugin(new File(args[0]));
		if (mgmt == null) {
			System.out.println("no PluginMgmt service registered");
			host.stopFramework();
			System.exit(1);
		}
		System.out.println("properties: " + show(mgmt.getPluginProperties()));
		System.out.println("capabilities: " + show(mgmt.getPluginCapabilities()));

		Properties nodeProperties = new Properties();
		try (InputStream in = new FileInputStream(args[1])) {
			nodeProperties.load(in);
		}
		NodeMgmt node = mgmt.getNodeMgmtInstance(nodeProperties);
		int timeout = Integer.parseInt(nodeProperties.getProperty("REQUESTED_TIMEOUT", "50").trim());
		NodeMonitoring monitoring = (NodeMonitoring) node;
		NodeControl control = (NodeControl) node;
		StatisticsDomainId platform = StatisticsDomainId.ENTIRE_PLATFORM;

		for (int i = 2; i < args.length; i++) {
			String[] op = args[i].split("=", 2);
			String value = op.length > 1 ? op[1] : "0";
			switch (op[0]) {
			case "connect": run(args[i], timeout, node::connect); break;
			case "disconnect": run(args[i], timeout, node::disconnect); break;
			case "sysinfo": run(args[i], timeout, node::getNodeSysInfo); break;
			case "capabilities": run(args[i], timeout, node::getNodeCapabilities); break;
			case "periods":
				run("power periods", timeout, monitoring::getAvailablePowerSamplingPeriods);
				run("thermal periods", timeout, monitoring::getAvailableThermalSamplingPeriods);
				break;
			case "setperiod":
				run(args[i], timeout, h -> monitoring.setPowerSamplingPeriod(h, Integer.parseInt(value)));
				break;
			case "removeperiod": run(args[i], timeout, monitoring::removePowerSamplingPeriod); break;
			case "power": run(args[i], timeout, monitoring::getNodePowerMeasurement); break;
			case "thermal": run(args[i], timeout, monitoring::getNodeThermalMeasurement); break;
			case "airflow": run(args[i], timeout, monitoring::getNodeAirflowMeasurement); break;
			case "blades": run(args[i], timeout, ((GroupMgmt) node)::getNodesInGroup); break;
			case "health": run(args[i], timeout, node::getHealthData); break;
			case "getcap": run(args[i], timeout, control::getNodePowerControlPolicy); break;
			case "setcap":
				run(args[i], timeout, h -> control.setNodePowerControlPolicyEx(h,
						new ControlPolicy(Integer.parseInt(value)), platform));
				break;
			case "removecap": run(args[i], timeout, control::removeNodePowerControlPolicy); break;
			case "drawrange": run(args[i], timeout, h -> control.getNodePowerDrawRange(h, platform)); break;
			default: System.out.println(args[i] + ": unknown operation");
			}
		}
		host.stopPlugin();
		host.stopFramework();
	}

	/** runs one operation and waits for its handleEvent, at most the node's timeout */
	private static void run(String name, int timeout, Operation operation) throws Exception {
		BlockingQueue<Object[]> events = new ArrayBlockingQueue<Object[]>(1);
		try {
			operation.run((result, error) -> events.offer(new Object[] { result, error }));
		} catch (Exception e) {
			events.offer(new Object[] { null, e });
		}
		Object[] event = events.poll(timeout, TimeUnit.SECONDS);
		if (event == null)
			System.out.println(name + ": no answer in " + timeout + " s");
		else if (event[1] != null)
			System.out.println(name + ": error " + event[1].getClass().getSimpleName() + ": "
					+ ((Throwable) event[1]).getMessage());
		else
			System.out.println(name + ": " + show(event[0]));
	}

	/** an object's public fields and getters, arrays element by element */
	static String show(Object o) throws ReflectiveOperationException {
		if (o == null)
			return "null";
		if (o.getClass().isArray()) {
			StringJoiner items = new StringJoiner(", ", "[", "]");
			for (int i = 0; i < Array.getLength(o); i++)
				items.add(show(Array.get(o, i)));
			return items.toString();
		}
		if (!o.getClass().getName().startsWith("com.intel.dcm") || o.getClass().isEnum())
			return String.valueOf(o);
		StringJoiner fields = new StringJoiner(", ", o.getClass().getSimpleName() + "{", "}");
		for (Field f : o.getClass().getFields())
			if (!Modifier.isStatic(f.getModifiers()))
				fields.add(f.getName() + "=" + show(f.get(o)));
		for (Method m : o.getClass().getMethods())
			if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class)
				fields.add(m.getName().substring(3) + "=" + show(m.invoke(o)));
		return fields.toString();
	}
}
