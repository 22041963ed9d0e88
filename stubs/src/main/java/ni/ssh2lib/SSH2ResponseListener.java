/*
 * Replacement for ni.ssh2lib, which no registry serves: only the members that brivanix calls.
 * The SSH work itself is done by brivanix.IbmCMMSSHCommand with JSch.
 */
package ni.ssh2lib;

public interface SSH2ResponseListener {
	void onResponse(String response, SSH2TransmitCtx ctx);
}
