/*
 * Stand-in for the IBM Chassis Management Module (CMM): not a CMM, only an SSH server on
 * 127.0.0.1 (Apache MINA SSHD) that answers the CLI commands brivanix sends, computed from a
 * chassis file (see stubs/chassis.properties). The power cap that it is given is kept in memory.
 *
 * java -cp stubs/target/brivanix-stubs-1.0.0.jar brivanix.stubs.IbmCMMStandIn PORT CHASSIS_FILE USER PASSWORD
 */
package brivanix.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class IbmCMMStandIn {
	private static final String ROW_END = "\r\n";
	private static final Pattern TARGET = Pattern.compile("-T (system|mt\\[(\\d+)\\]|blade\\[(\\d+)\\])");

	private final Properties chassis = new Properties();
	private final SshServer sshd = SshServer.setUpDefaultServer();
	/** the static power cap in W, null for none */
	private Integer powerCap;

	public IbmCMMStandIn(Path chassisFile, String user, String password) throws IOException {
		try (Reader in = Files.newBufferedReader(chassisFile, StandardCharsets.UTF_8)) {
			chassis.load(in);
		}
		String cap = chassis.getProperty("powerCap", "").trim();
		powerCap = cap.isEmpty() ? null : Integer.valueOf(cap);
		sshd.setHost("127.0.0.1");
		// The host key is generated in memory for each IbmCMMStandIn and not saved, so it changes
		// from one start to the next, unlike a real CMM, which keeps its host key.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only the one user and password given are accepted, whereas a real CMM keeps a list of
		// user accounts.
		sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		sshd.setCommandFactory((channel, command) -> new CliCommand(command));
	}

	/** starts listening; port 0 takes a free one. Returns the port. */
	public int start(int port) throws IOException {
		sshd.setPort(port);
		sshd.start();
		return sshd.getPort();
	}

	public void stop() throws IOException {
		sshd.stop(true);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: IbmCMMStandIn PORT CHASSIS_FILE USER PASSWORD");
			System.exit(2);
		}
		IbmCMMStandIn cmm = new IbmCMMStandIn(Paths.get(args[1]), args[2], args[3]);
		int port = cmm.start(Integer.parseInt(args[0]));
		System.out.println("CMM stand-in on 127.0.0.1:" + port + " answering from " + args[1]);
		Thread.currentThread().join();
	}

	/** the reply to one CLI command line */
	synchronized String answer(String command) {
		// Only the command and target pairs checked below get answers; other commands that a real
		// CMM CLI supports get an error line here instead.
		Matcher target = TARGET.matcher(command);
		String verb = command.trim().split(" +")[0];
		if (!target.find())
			return "Error: unknown command or target: " + command + ROW_END;
		boolean system = target.group(1).equals("system");
		boolean mt1 = "1".equals(target.group(2));
		String blade = target.group(3);
		if (verb.equals("info") && system)
			return systemInfo();
		if (verb.equals("info") && blade != null)
			return bladeInfo(Integer.parseInt(blade));
		if (verb.equals("temps") && mt1)
			return line("Current Temperature: ", chassis.getProperty("currentTemperature"));
		if (verb.equals("fuelg") && mt1)
			return line("Chassis Ambient   ", chassis.getProperty("ambientTemperature"));
		if (verb.equals("health") && system)
			return health(command.matches(".* -l 2\\s*"));
		if (verb.equals("fuelg") && system)
			return fuelg(command);
		return "Error: unknown command or target: " + command + ROW_END;
	}

	private String systemInfo() {
		return line("Manufacturer: ", chassis.getProperty("manufacturer"))
				+ line("Mach type/model: ", chassis.getProperty("machineTypeModel"))
				+ line("Mach serial number: ", chassis.getProperty("serialNumber"))
				+ line("UUID: ", chassis.getProperty("uuid"))
				+ line("CMM bays: ", chassis.getProperty("cmmBays"))
				+ line("Blade bays: ", chassis.getProperty("bladeBays"));
	}

	private String bladeInfo(int bay) {
		int bays = Integer.parseInt(chassis.getProperty("bladeBays", "0").trim());
		if (bay < 1 || bay > bays)
			return "Error: blade[" + bay + "] is not a bay of this chassis" + ROW_END;
		String key = "blade." + bay + ".";
		if (chassis.getProperty(key + "uuid") == null)
			return "blade[" + bay + "]: no compute node in this bay" + ROW_END;
		return line("Name: ", chassis.getProperty(key + "name"))
				+ line("UUID: ", chassis.getProperty(key + "uuid"))
				+ line("Slots: ", chassis.getProperty(key + "slots"))
				+ line("Mach serial number: ", chassis.getProperty(key + "serial"))
				+ line("Product Name: ", chassis.getProperty(key + "productName"));
	}

	/** the system line, and with depth 2 one line a part */
	private String health(boolean parts) {
		StringBuilder lines = new StringBuilder();
		String system = "OK";
		for (String key : new TreeSet<String>(chassis.stringPropertyNames())) {
			if (!key.startsWith("health."))
				continue;
			String status = chassis.getProperty(key).trim();
			if (!status.equals("OK") && system.equals("OK"))
				system = status;
			lines.append("   ").append(key.substring("health.".length())).append(": ").append(status).append(ROW_END);
		}
		return "system: " + system + ROW_END + (parts ? lines : "");
	}

	private String fuelg(String command) {
		String[] words = command.trim().split(" +");
		if (words.length == 3)
			return powerCap == null ? "-pme  none" + ROW_END
					: "-pme  static" + ROW_END + "-spl  limit: " + powerCap + " W" + ROW_END;
		if (words.length == 5 && words[3].equals("-pt"))
			return powerTrend();
		if (words.length == 5 && words[3].equals("-pme") && words[4].equals("none")) {
			powerCap = null;
			return "OK" + ROW_END;
		}
		if (words.length == 7 && words[3].equals("-pme") && words[4].equals("static") && words[5].equals("-spl")) {
			int min = Integer.parseInt(chassis.getProperty("powerCapMin").trim());
			int max = Integer.parseInt(chassis.getProperty("powerCapMax").trim());
			int limit = words[6].matches("\\d+") ? Integer.parseInt(words[6]) : -1;
			if (limit < min || limit > max)
				return "Invalid static power limit, valid range " + min + "-" + max + " W" + ROW_END;
			powerCap = limit;
			return "OK" + ROW_END;
		}
		return "Error: unknown fuelg options: " + command + ROW_END;
	}

	/** one line a 5-minute sample, oldest first, the last one ending now */
	private String powerTrend() {
		String[] samples = chassis.getProperty("powerSamples", "").trim().split("[ ,]+");
		StringBuilder trend = new StringBuilder("Power trending (5 minute samples)" + ROW_END
				+ "Date     Time      Avg Pwr" + ROW_END + "-------- --------  -------" + ROW_END);
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		long step = 5 * 60 * 1000L;
		long last = System.currentTimeMillis() / step * step;
		for (int i = 0; i < samples.length; i++) {
			if (!samples[i].isEmpty())
				trend.append(format.format(new Date(last - (samples.length - 1 - i) * step)))
						.append(" ").append(samples[i]).append(ROW_END);
		}
		return trend.toString();
	}

	/** the line, or nothing when the chassis file has no such value */
	private static String line(String name, String value) {
		return value == null || value.trim().isEmpty() ? "" : name + value.trim() + ROW_END;
	}

	/** one exec channel: prints the reply and exits */
	private class CliCommand implements Command {
		private final String command;
		private OutputStream out;
		private ExitCallback exit;

		CliCommand(String command) {
			this.command = command;
		}

		@Override
		public void start(ChannelSession channel, Environment env) throws IOException {
			out.write(answer(command).getBytes(StandardCharsets.UTF_8));
			out.flush();
			exit.onExit(0);
		}

		@Override
		public void destroy(ChannelSession channel) {
		}

		/**
		 * Input is ignored: each exec channel answers one command and exits, and there is no
		 * interactive CLI session such as a real CMM offers over SSH.
		 */
		@Override
		public void setInputStream(InputStream in) {
		}

		@Override
		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void setErrorStream(OutputStream err) {
		}

		@Override
		public void setExitCallback(ExitCallback callback) {
			this.exit = callback;
		}
	}
}
