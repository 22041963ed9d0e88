/*
 * Replacement for ni.ssh2lib, which no registry serves: only the members that brivanix calls.
 * The SSH work itself is done by brivanix.IbmCMMSSHCommand with JSch.
 */
package ni.ssh2lib;

public class SSH2TransmitCtx {
	/** the object handed in with the request */
	public Object userObj;
	/** null on success, else why the request failed */
	public Throwable error;
}
