package brivanix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brivanix.stubs.IbmCMMStandIn;

import com.intel.dcm.intf.plugin.helpers.BladeInfo;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.GroupedNode;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each job of BrivaNixImpl, made by BrivaNixMgmt as DCM does, against the CMM stand-in on loopback.
 */
public class BrivaNixImplTest {
	private final List<IbmCMMStandIn> cmms = new ArrayList<IbmCMMStandIn>();
	private int port;

	private interface Job {
		void run(NodeCommEventHandler nceh) throws Exception;
	}

	@BeforeEach
	void start() throws Exception {
		// Read again before each test because samplingPeriodRule overwrites the static
		// EnforceAveragePeriodCheck flag; this puts back the bundle's own setting.
		IbmCmmConfig.readConfig();
		port = startCmm();
	}

	@AfterEach
	void stop() throws Exception {
		for (IbmCMMStandIn cmm : cmms)
			cmm.stop();
	}

	/** a CMM stand-in on the test chassis, without the keys given */
	private int startCmm(String... removedKeys) throws Exception {
		Path chassis = Paths.get(getClass().getResource("/test-chassis.properties").toURI());
		if (removedKeys.length > 0) {
			Properties p = new Properties();
			try (Reader in = Files.newBufferedReader(chassis)) {
				p.load(in);
			}
			for (String key : removedKeys)
				p.remove(key);
			chassis = Files.createTempFile("chassis", ".properties");
			try (Writer out = Files.newBufferedWriter(chassis)) {
				p.store(out, null);
			}
		}
		IbmCMMStandIn cmm = new IbmCMMStandIn(chassis, "USERID", "PASSW0RD");
		cmms.add(cmm);
		// Port 0 lets the SSH server pick a free port, which start returns.
		return cmm.start(0);
	}

	/** a node of the CMM at port, with the properties given as name, value pairs */
	private static BrivaNixImpl node(int port, String... properties) throws Exception {
		Properties p = new Properties();
		p.setProperty("SSH_ADDRESS", "127.0.0.1");
		p.setProperty("SSH_PORT", String.valueOf(port));
		p.setProperty("SSH_USER", "USERID");
		p.setProperty("SSH_PASSWORD", "PASSW0RD");
		p.setProperty("REQUESTED_TIMEOUT", "10");
		// Later pairs override the defaults above, for example SSH_PASSWORD set to wrong; an odd
		// number of strings throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < properties.length; i += 2)
			p.setProperty(properties[i], properties[i + 1]);
		return (BrivaNixImpl) BrivaNixMgmt.getInstance().getNodeMgmtInstance(p);
	}

	private BrivaNixImpl connected() throws Exception {
		BrivaNixImpl node = node(port);
		assertEquals(true, result(node::connect));
		return node;
	}

	private static Object[] event(Job job) throws Exception {
		// The queue has one slot, so offer silently drops a second handleEvent from the same job
		// and only the first event is checked.
		BlockingQueue<Object[]> events = new ArrayBlockingQueue<Object[]>(1);
		job.run((result, error) -> events.offer(new Object[] { result, error }));
		Object[] event = events.poll(10, TimeUnit.SECONDS);
		assertNotNull(event, "no handleEvent");
		return event;
	}

	private static Object result(Job job) throws Exception {
		Object[] event = event(job);
		assertNull(event[1]);
		return event[0];
	}

	private static Throwable error(Job job) throws Exception {
		Object[] event = event(job);
		assertNotNull(event[1]);
		return (Throwable) event[1];
	}

	@Test
	void sysInfo() throws Exception {
		NodeSysInfo info = (NodeSysInfo) result(connected()::getNodeSysInfo);
		assertEquals("IBM CMM 8721AC1", info.deviceModel);
		assertEquals("AAAA0000BBBB1111CCCC2222DDDD3333", info.nodePlatformId);
		assertEquals("TEST001", info.assetTag);
	}

	@Test
	void capabilities() throws Exception {
		NodeCapabilities capabilities = (NodeCapabilities) result(connected()::getNodeCapabilities);
		assertTrue(capabilities.getCapabilities().contains(NodeCapabilityType.THERMAL));
		assertTrue(capabilities.getCapabilities().contains(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY));
	}

	@Test
	void samplingPeriods() throws Exception {
		BrivaNixImpl node = connected();
		SamplingPeriod[] power = (SamplingPeriod[]) result(node::getAvailablePowerSamplingPeriods);
		assertEquals(600, power[0].minVal);
		assertEquals(3600, power[0].maxVal);
		assertEquals(32767, ((SamplingPeriod[]) result(node::getAvailableThermalSamplingPeriods))[0].maxVal);
		// A successful set reports null and stores the period in currentSamplingPeriod; removing
		// the period resets that field to -1.
		assertNull(result(h -> node.setPowerSamplingPeriodEx(h, 900, StatisticsDomainId.ENTIRE_PLATFORM)));
		assertEquals(900, node.currentSamplingPeriod);
		assertNull(result(node::removePowerSamplingPeriod));
		assertEquals(-1, node.currentSamplingPeriod);
		assertNull(result(h -> node.setThermalSamplingPeriod(h, 60)));
		assertNull(result(node::removeThermalSamplingPeriod));
	}

	@Test
	void samplingPeriodRule() throws Exception {
		// A node with no properties that never connects, so any call that passes the period check
		// still ends in an error.
		BrivaNixImpl node = new BrivaNixImpl();
		IbmCmmConfig.EnforceAveragePeriodCheck = true;
		// 300 is below 600, 700 is off the 300 s step and 3900 is above 3600. Each is refused
		// before anything is stored, so the period stays -1.
		for (int rejected : new int[] { 300, 700, 3900 }) {
			assertInstanceOf(PluginIllegalArgumentException.class, error(h -> node.setPowerSamplingPeriod(h, rejected)));
			assertEquals(-1, node.currentSamplingPeriod);
		}
		// accepted, then refused for want of a connection
		assertInstanceOf(PluginCommunicationException.class, error(h -> node.setPowerSamplingPeriod(h, 3600)));
		// The accepted value is kept even though the job itself failed.
		assertEquals(3600, node.currentSamplingPeriod);
		IbmCmmConfig.EnforceAveragePeriodCheck = false;
		// With the check off, 700 is not refused but stored as 600, so the node adjusts a period
		// instead of rejecting it; the job still fails, and error only asserts that some error
		// came.
		error(h -> node.setPowerSamplingPeriod(h, 700));
		assertEquals(600, node.currentSamplingPeriod);
	}

	@Test
	void powerMeasurement() throws Exception {
		BrivaNixImpl node = connected();
		// Setting a 600 s period makes the measurement cover two 5-minute samples, so the expected
		// 3500 depends on the last two powerSamples values in the test chassis file.
		result(h -> node.setPowerSamplingPeriod(h, 600));
		PowerMeasurementData power = (PowerMeasurementData) result(node::getNodePowerMeasurement);
		// the newest two 5-minute samples
		assertEquals(3500, power.avgValue);
	}

	@Test
	void thermalMeasurement() throws Exception {
		assertEquals(22, ((ThermalMeasurementData) result(connected()::getNodeThermalMeasurement)).currentValue);
		port = startCmm("ambientTemperature");
		assertEquals(30, ((ThermalMeasurementData) result(connected()::getNodeThermalMeasurement)).currentValue);
	}

	@Test
	void bladesInChassis() throws Exception {
		GroupedNode group = (GroupedNode) result(connected()::getNodesInGroup);
		assertEquals(3, group.enclosureBladeInfo.slotNumberinChassis);
		BladeInfo blade = group.enclosureBladeInfo.blades[0];
		assertEquals(1, group.enclosureBladeInfo.blades.length);
		assertEquals("testnode", blade.slotName);
		assertEquals("IBM Flex System x440", blade.model);
		assertArrayEquals(new Integer[] { 2, 3 }, blade.slotNumber);
	}

	@Test
	void getPowerCap() throws Exception {
		assertEquals(4200, ((ControlPolicy) result(connected()::getNodePowerControlPolicy)).getLimit());
	}

	@Test
	void setPowerCap() throws Exception {
		BrivaNixImpl node = connected();
		assertNull(result(h -> node.setNodePowerControlPolicyEx(h, new ControlPolicy(3000), StatisticsDomainId.ENTIRE_PLATFORM)));
		assertEquals(3000, node.currentControlPolicy.getLimit());
		assertEquals(3000, ((ControlPolicy) result(node::getNodePowerControlPolicy)).getLimit());
	}

	@Test
	void removePowerCap() throws Exception {
		BrivaNixImpl node = connected();
		assertNull(result(node::removeNodePowerControlPolicy));
		assertEquals(-1, ((ControlPolicy) result(node::getNodePowerControlPolicy)).getLimit());
	}

	@Test
	void powerDrawRange() throws Exception {
		PowerDrawRange range = (PowerDrawRange) result(h -> connected().getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
		assertEquals(2000, range.minPowerDraw);
		assertEquals(5000, range.maxPowerDraw);
	}

	@Test
	void healthData() throws Exception {
		EntityHealthData[] health = (EntityHealthData[]) result(connected()::getHealthData);
		// system, mm, blower and power
		assertEquals(4, health.length);
		for (EntityHealthData data : health)
			assertEquals(data.getComponentname().matches("FAN|SYSTEM") ? "ERROR" : "NORMAL", data.getStatus());
	}

	@Test
	void disconnect() throws Exception {
		BrivaNixImpl node = connected();
		assertEquals(true, result(node::disconnect));
		assertInstanceOf(PluginCommunicationException.class, error(node::getNodeSysInfo));
	}

	@Test
	void connectErrors() throws Exception {
		BrivaNixImpl noAddress = node(port, "SSH_ADDRESS", "");
		// An empty address throws from connect itself rather than arriving through the handler, so
		// assertThrows catches it directly.
		assertThrows(PluginInitializationException.class, () -> noAddress.connect((result, error) -> { }));

		BrivaNixImpl node = connected();
		// Connecting a node that is already connected is reported through the handler as a
		// PluginOperationFailedException.
		assertInstanceOf(PluginOperationFailedException.class, error(node::connect));

		assertTrue(error(node(port, "SSH_PASSWORD", "wrong")::connect).getMessage().contains("Auth fail"));
		// the stand-in's host key is in no known_hosts
		assertTrue(error(node(port, "AUTHENTICATE_ENTITY", "true")::connect).getMessage().contains("HostKey"));

		Throwable notCmm = error(node(startCmm("cmmBays"))::connect);
		assertEquals("not IBM CMM enclosure", notCmm.getMessage());
	}

	@Test
	void jobBeforeConnect() throws Exception {
		assertInstanceOf(PluginCommunicationException.class, error(node(port)::getNodePowerMeasurement));
	}

	@Test
	void unsupportedCalls() throws Exception {
		BrivaNixImpl node = connected();
		assertInstanceOf(PluginUnsupportedOperationException.class, error(node::getNodeAirflowMeasurement));
		assertInstanceOf(PluginUnsupportedOperationException.class,
				error(h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.CPU_SUBSYSTEM)));
	}

	@Test
	void powerCapOutsideRange() throws Exception {
		BrivaNixImpl node = connected();
		Throwable refused = error(h -> node.setNodePowerControlPolicyEx(h, new ControlPolicy(9000), StatisticsDomainId.ENTIRE_PLATFORM));
		assertTrue(refused.getMessage().contains("valid range 2000-5000 W"));
		assertEquals(4200, ((ControlPolicy) result(node::getNodePowerControlPolicy)).getLimit());
	}
}
