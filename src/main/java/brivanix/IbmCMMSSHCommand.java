/*
 * Builds command lines for the CMM's command-line interface from a command and a target, runs them
 * over SSH exec channels with JSch, and reports each reply to a listener. setAuth must run before
 * asynConnect, because the connect job uses the session it creates. asynExec needs an already-open
 * session when it is called. All jobs run one at a time, in submission order, on a single daemon
 * worker thread, and they share the volatile session field.
 */
package brivanix;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

/**
 * SSH connection to one IBM CMM. Every call returns at once; one worker
 * thread runs the work in order and hands the reply to the listener.
 */
public class IbmCMMSSHCommand {

	public enum AllCmd {
		INFO,
		GET_AVG_POWER,
		GET_POWER_CAP,
		SET_POWER_CAP,
		REMOVE_POWER_CAP,
		GET_HEALTH,
		GET_MT_TEMP,
		GET_MT_TEMP2
	}

	public enum AllTargetType {
		ALL,
		MT,
		BLADE
	}

	/**
	 * Seconds; each instance copies it into timeout when constructed, so later changes only affect
	 * new instances.
	 */
	public static int defaulttimeout = 50;

	public String address = "";
	public String port = "";
	public String user = "";
	public String password = "";
	public boolean enableAuth;
	/** seconds */
	public int timeout = defaulttimeout;
	public String deviceModel = "";
	public String serviceTag = "";

	/**
	 * Only changed through setConnected; connecting or disconnecting here does not update it.
	 */
	private volatile boolean connected;
	private volatile Session session;
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "IbmCMMSSHCommand");
		t.setDaemon(true);
		return t;
	});

	private interface Work {
		String run() throws Exception;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Prepares the next login. With enableAuth the CMM's host key must be
	 * known in the user's known_hosts; without it any host key is taken.
	 */
	public void setAuth() throws JSchException {
		JSch jsch = new JSch();
		if (enableAuth)
			jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
		// A port that is not numeric makes this throw NumberFormatException.
		Session s = jsch.getSession(user, address, Integer.parseInt(port.trim()));
		s.setPassword(password);
		s.setConfig("StrictHostKeyChecking", enableAuth ? "yes" : "no");
		session = s;
	}

	public void asynConnect(SSH2ResponseListener listener, Object userObj) {
		submit(listener, userObj, 1, () -> {
			// Timeout is in seconds, so the default 50 becomes 50000 ms.
			session.connect(timeout * 1000);
			return "";
		});
	}

	public void asynDisconnect(SSH2ResponseListener listener, Object userObj) {
		submit(listener, userObj, 1, () -> {
			Session s = session;
			// Clearing the field before disconnecting makes any later asynExec fail at once with
			// IOException.
			session = null;
			if (s != null)
				s.disconnect();
			return "";
		});
	}

	public void asynExec(AllCmd cmd, AllTargetType targetType, int targetIndex, Object param,
			SSH2ResponseListener listener, Object userObj, int tries) throws IOException {
		// The session is read once, so the open check and the queued job use the same session even
		// if a disconnect clears the field meanwhile.
		Session s = session;
		if (s == null || !s.isConnected())
			throw new IOException("SSH session to " + address + " is not open");
		String command = getCommand(cmd, getTarget(targetType, targetIndex), param);
		submit(listener, userObj, tries, () -> exec(s, command));
	}

	public void beginKeepAlive() {
		// The keep-alive interval equals the timeout in milliseconds; endKeepAlive sets 0 to turn
		// it off.
		setServerAliveInterval(timeout * 1000);
	}

	public void endKeepAlive() {
		setServerAliveInterval(0);
	}

	private void setServerAliveInterval(int interval) {
		Session s = session;
		try {
			if (s != null)
				s.setServerAliveInterval(interval);
		} catch (JSchException e) {
			// the session is gone; nothing to keep alive
		}
	}

	static String getTarget(AllTargetType targetType, int targetIndex) {
		switch (targetType) {
		case MT:
			return "mt[" + targetIndex + "]";
		case BLADE:
			return "blade[" + targetIndex + "]";
		default:
			return "system";
		}
	}

	/**
	 * param is joined by string conversion. For example, SET_POWER_CAP on BLADE 3 with param 200
	 * gives "fuelg -T blade[3] -pme static -spl 200".
	 */
	static String getCommand(AllCmd cmd, String target, Object param) {
		switch (cmd) {
		case INFO:
			return "info -T " + target;
		case GET_AVG_POWER:
			return "fuelg -T " + target + " -pt 1";
		case SET_POWER_CAP:
			return "fuelg -T " + target + " -pme static -spl " + param;
		case REMOVE_POWER_CAP:
			return "fuelg -T " + target + " -pme none";
		case GET_HEALTH:
			return "health -T " + target + " -l 2";
		case GET_MT_TEMP:
			return "temps -T " + target;
		default: // GET_POWER_CAP, GET_MT_TEMP2
			return "fuelg -T " + target;
		}
	}

	private String exec(Session s, String command) throws Exception {
		ChannelExec channel = (ChannelExec) s.openChannel("exec");
		try {
			channel.setCommand(command);
			// The stream is taken before connecting, so the command's output is captured from its
			// start.
			InputStream in = channel.getInputStream();
			channel.connect(timeout * 1000);
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until end of stream, which comes when the remote side closes its output; there
			// is no read timeout here.
			for (int n; (n = in.read(buffer)) != -1;)
				reply.write(buffer, 0, n);
			return new String(reply.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			// Only the channel is closed; the session stays open for later commands.
			channel.disconnect();
		}
	}

	private void submit(SSH2ResponseListener listener, Object userObj, int tries, Work work) {
		worker.execute(() -> {
			SSH2TransmitCtx ctx = new SSH2TransmitCtx();
			ctx.userObj = userObj;
			String reply = "";
			// A tries value below 1 still runs once. With tries 3, two failures followed by a
			// success leave error null. If all three fail, the reply is "" and error holds the
			// last exception.
			for (int i = 0; i < Math.max(tries, 1); i++) {
				try {
					reply = work.run();
					ctx.error = null;
					break;
				} catch (Exception e) {
					ctx.error = e;
				}
			}
			// Runs on the worker thread, exactly once per submitted job.
			listener.onResponse(reply, ctx);
		});
	}
}
