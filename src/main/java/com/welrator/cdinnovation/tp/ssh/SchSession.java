package com.welrator.cdinnovation.tp.ssh;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.welrator.tp.comp.Logger;

/**
 * One SSH session to a device, over JSch. Commands run on exec channels; files are transferred by
 * "cat" on the device (upload: stdin to "cat > file", download: output of "cat file").
 * <p>
 * The device is on the installer's own network, so its host key is accepted without checking.
 * The system property tpdevice.address (host:port) replaces the host and port 22 given here.
 */
public class SchSession {

	public static final String ADDRESS_PROPERTY = "tpdevice.address";

	private static Logger log = Logger.getLogger(SchSession.class);

	private String user;
	private String host;
	private JSch jsch = new JSch();
	private Session session = null;

	public SchSession(String user, String host) {
		this.user = user;
		this.host = host;
	}

	public void connect(String password) throws JSchException {
		connect(null, null, null, password);
	}

	public void connect(byte[] pri, byte[] pub, String passphrase) throws JSchException {
		connect(pri, pub, passphrase, null);
	}

	/**
	 * Offers the key (when pri is not null) and then the password (when not null).
	 */
	public void connect(byte[] pri, byte[] pub, String passphrase, String password) throws JSchException {
		if (pri != null)
			jsch.addIdentity(user, pri, pub, (passphrase != null) ? passphrase.getBytes() : null);
		String address = System.getProperty(ADDRESS_PROPERTY, host + ":22");
		int i = address.lastIndexOf(':');
		session = jsch.getSession(user, address.substring(0, i), Integer.parseInt(address.substring(i + 1)));
		session.setConfig("StrictHostKeyChecking", "no");
		if (password != null)
			session.setPassword(password.getBytes());
		log.debug("Connecting " + user + "@" + address);
		session.connect();
	}

	public boolean isConnected() {
		return (session != null) && session.isConnected();
	}

	public void close() {
		if (session != null)
			session.disconnect();
		session = null;
	}

	/**
	 * Runs the command and returns its output followed by its error text.
	 */
	public String executeCommandWait(String command) throws IOException, InterruptedException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		run(command, null, out, err);
		return out.toString() + err.toString();
	}

	/**
	 * Runs the command and returns its exit status; its output is only logged.
	 */
	public int execSimple(String command) throws IOException, InterruptedException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int exit = run(command, null, out, out);
		log.debug(command + " -> " + exit + " " + out);
		return exit;
	}

	/**
	 * Uploads the local file to remoteName. true when the device stored it (exit status 0).
	 */
	public boolean saveFile(String remoteName, File local, final TransferProgressHandler handler) throws IOException, InterruptedException {
		final long total = local.length();
		InputStream in = new FilterInputStream(new FileInputStream(local)) {
			long done = 0;

			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0) {
					done += n;
					if (handler != null)
						handler.progress(done, total);
				}
				return n;
			}
		};
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		int exit = run("cat > " + RemoteEIBDevice.shellQuote(remoteName), in, new ByteArrayOutputStream(), err);
		if (exit != 0)
			log.error("Upload of " + remoteName + " failed: " + err);
		return exit == 0;
	}

	/**
	 * Downloads remoteName into the local file; an IOException carries the device's error text.
	 */
	public void readFile(String remoteName, File local, final TransferProgressHandler handler) throws IOException, InterruptedException {
		OutputStream out = new FilterOutputStream(new FileOutputStream(local)) {
			long done = 0;

			public void write(byte[] b, int off, int len) throws IOException {
				this.out.write(b, off, len);
				done += len;
				if (handler != null)
					handler.progress(done, -1);
			}
		};
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		int exit = run("cat " + RemoteEIBDevice.shellQuote(remoteName), null, out, err);
		if (exit != 0)
			throw new IOException("Download of " + remoteName + " failed: " + err);
	}

	/**
	 * Runs the command on an exec channel until the device closes it; JSch closes the streams
	 * when done.
	 */
	private int run(String command, InputStream in, OutputStream out, OutputStream err) throws IOException, InterruptedException {
		ChannelExec channel;
		try {
			channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			channel.setInputStream(in);
			channel.setOutputStream(out);
			channel.setErrStream(err);
			channel.connect();
		} catch (JSchException e) {
			throw new IOException("Unable to run " + command, e);
		}
		try {
			while (!channel.isClosed())
				Thread.sleep(10);
		} finally {
			channel.disconnect();
		}
		return channel.getExitStatus();
	}
}
