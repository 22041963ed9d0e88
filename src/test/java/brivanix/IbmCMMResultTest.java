/*
 * Unit tests that feed literal CMM reply texts, with CRLF line ends like those IbmCMMStandIn
 * sends, to the static IbmCMMResult readers and check what they extract.
 */
package brivanix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intel.dcm.intf.plugin.helpers.EntityHealthData;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The readers of CMM replies that the jobs rest on.
 */
public class IbmCMMResultTest {

	@Test
	void healthWithOneFailingPart() {
		Map<String, EntityHealthData> health = new HashMap<String, EntityHealthData>();
		// Parts are grouped into one entry per kind, so the two blade lines give a single BLADE
		// entry; keying the map by component name relies on that.
		for (EntityHealthData data : IbmCMMResult.getHealth("system: Warning\r\n   mm[1]: OK\r\n"
				+ "   blade[1]: OK\r\n   blade[2]: Critical\r\n   power[1]: OK\r\n"))
			health.put(data.getComponentname(), data);
		assertEquals(4, health.size());
		assertEquals("ERROR", health.get("BLADE").getStatus());
		// Only failing parts appear in a description, each as name:status followed by a semicolon
		// and a space; a kind whose parts are all OK, such as POWER_SUPPLY, gets an empty
		// description.
		assertEquals("blade[2]:Critical; ", health.get("BLADE").getDesc());
		assertEquals("NORMAL", health.get("MANAGEMENT_MODULE").getStatus());
		assertEquals("", health.get("POWER_SUPPLY").getDesc());
		assertEquals("DESC: Not OK, SOURCE: SSH", health.get("SYSTEM").getDesc());
	}

	@Test
	void bladePowerNewestFirst() {
		String trend = "Power trending\r\nDate     Time      Avg Pwr\r\n-------- --------  -------\r\n"
				+ "12/10/26 18:00:00 3810\r\n12/10/26 18:05:00 3790\r\n12/10/26 18:10:00 3850\r\n";
		// Rows come back newest first, the reverse of the reply's order; a reply with no data rows
		// gives an empty array.
		assertArrayEquals(new String[] { "3850", "3790", "3810" }, IbmCMMResult.getBladePower(trend));
		assertEquals(0, IbmCMMResult.getBladePower("OK\r\n").length);
	}

	@Test
	void bladeThermal() {
		assertEquals("26.5", IbmCMMResult.getBladeThermal("Current Temperature: 26.5\r\n"));
		assertEquals("25", IbmCMMResult.getBladeThermal("Average Temperature: 25\r\n"));
		assertEquals("", IbmCMMResult.getBladeThermal("Error: unknown command\r\n"));
	}

	@Test
	void powerLimitRange() {
		String range = IbmCMMResult.getSimpleStringRange("Invalid static power limit, valid range 2500-6000 W\r\n");
		assertEquals("2500-6000 W", range);
		assertEquals("2500", IbmCMMResult.getFirstNumber(range));
		// Skipping the first four characters drops 2500, so the first number left is the upper
		// bound; text with no digits gives an empty string.
		assertEquals("6000", IbmCMMResult.getFirstNumber(range.substring(4)));
		assertEquals("", IbmCMMResult.getFirstNumber("W"));
	}

	@Test
	void resultOfOneLine() {
		String info = "Manufacturer: IBM\r\nMach type/model: 8721HC1\r\nName: node01\r\nProduct Name: x240 compute node\r\n";
		assertEquals("8721HC1", IbmCMMResult.getResult(info, "Mach type/model:"));
		assertEquals("node01", IbmCMMResult.getResult(info, "Name: "));
		// A label absent from the reply gives an empty string, not null.
		assertEquals("", IbmCMMResult.getResult(info, "UUID:"));
	}
}
