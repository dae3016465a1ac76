// Stand-in for the controller device that RemoteEIBDevice reaches over SSH: an SSH server on 127.0.0.1
// that interprets the device's commands inside its own folder. It runs nothing on this machine.
package tpdevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Device paths such as /etc/tp-device.conf map into the folder. tpctrl.sh keeps the running project;
 * date reads and sets the device's own clock (an offset to this machine's clock, which is never
 * changed); cat reads files and "cat > file" stores its input (SchSession transfers files so); rm
 * deletes; the firmware install and reboot commands are only logged. Every command is logged to the
 * console and to var/log/tpdevice.log in the folder. Logins: the password given (default
 * "<password>") or a key listed in etc/authorized_keys.
 */
public class TpDevice {

	public static final String PASSWORD = "<password>";
	public static final String VERSION = "tpdevice stand-in 1.0";
	private static final List<String> LOGGED_ONLY = Arrays.asList("tar", "chmod", "cd", "install.sh", "mount", "reboot");

	private final Path root;
	private final SshServer sshd = SshServer.setUpDefaultServer();
	private volatile String running = null;
	private volatile long offset = 0;

	public TpDevice(int port, File folder, final String password) throws IOException {
		root = folder.getCanonicalFile().toPath();
		for (String dir : new String[] { "etc", "tpinstaller/projects", "var/log", "var/tmp" })
			Files.createDirectories(root.resolve(dir));
		seed("etc/tp-device.conf-default", "DEVICE_NAME=\"tpdevice\"\nDHCP=\"yes\"\nKNX_ADDRESS=1.1.250\n");
		seed("etc/tp-device.conf", "DEVICE_NAME=\"office\"\n");
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("etc/ssh_host_key")));
		sshd.setPasswordAuthenticator((user, pw, session) -> password.equals(pw));
		sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(root.resolve("etc/authorized_keys")));
		sshd.setCommandFactory((channel, command) -> new Cmd(command));
	}

	public void start() throws IOException {
		sshd.start();
	}

	public void stop() throws IOException {
		sshd.stop(true);
	}

	public int getPort() {
		return sshd.getPort();
	}

	private void seed(String name, String text) throws IOException {
		if (!Files.exists(root.resolve(name)))
			Files.write(root.resolve(name), text.getBytes());
	}

	private synchronized void log(String msg) {
		System.out.println("tpdevice: " + msg);
		try {
			Files.write(root.resolve("var/log/tpdevice.log"), (msg + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A device path, inside the folder. */
	private Path path(String name) throws IOException {
		Path p = root.resolve(name.replaceFirst("^/+", "")).normalize();
		if (!p.startsWith(root))
			throw new IOException(name + ": outside the device folder");
		return p;
	}

	private int execute(List<String> a, InputStream in, PrintStream out, PrintStream err) throws IOException {
		String cmd = a.get(0).substring(a.get(0).lastIndexOf('/') + 1);
		if (cmd.equals("tpctrl.sh")) {
			String op = (a.size() > 1) ? a.get(1) : "";
			if ((op.equals("start") || op.equals("restart")) && a.size() > 2) {
				running = a.get(2);
				out.println(op + "ed " + running);
				return 0;
			}
			if (op.equals("stop")) {
				running = null;
				out.println("stopped");
				return 0;
			}
			if (op.equals("status")) {
				out.println((running != null) ? "running " + running : "stopped");
				return 0;
			}
			if (op.equals("version")) {
				out.println(VERSION);
				return 0;
			}
			err.println("usage: tpctrl.sh start|restart <project.zip> | stop | status | version");
			return 1;
		}
		if (cmd.equals("date")) {
			if (a.size() > 1) {
				try {
					// SimpleDateFormat is lenient by default, so an out-of-range field such as
					// month 13 rolls over into the next year instead of failing as it does with
					// the date command.
					offset = new SimpleDateFormat("MMddHHmmyyyy").parse(a.get(1)).getTime() - System.currentTimeMillis();
				} catch (ParseException e) {
					err.println("date: invalid date '" + a.get(1) + "'");
					return 1;
				}
			}
			out.println(new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.US).format(new Date(System.currentTimeMillis() + offset)));
			return 0;
		}
		// Only "cat > file", with spaces around >, is taken as a redirect; a POSIX shell also
		// accepts "cat >file", which here is treated as a name to print.
		if (cmd.equals("cat") && a.size() == 3 && a.get(1).equals(">")) {
			try {
				Files.copy(in, path(a.get(2)), StandardCopyOption.REPLACE_EXISTING);
			} catch (NoSuchFileException e) {
				err.println("cat: " + a.get(2) + ": No such file or directory");
				return 1;
			}
			return 0;
		}
		int exit = 0;
		if (cmd.equals("cat")) {
			for (String name : a.subList(1, a.size())) {
				if (Files.isRegularFile(path(name))) {
					Files.copy(path(name), out);
				} else {
					err.println("cat: " + name + ": No such file or directory");
					exit = 1;
				}
			}
			return exit;
		}
		if (cmd.equals("rm")) {
			for (String name : a.subList(1, a.size())) {
				if (name.startsWith("-"))
					continue;
				if (Files.exists(path(name))) {
					try (Stream<Path> s = Files.walk(path(name))) {
						s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
					}
				} else if (!a.get(1).contains("f")) {
					err.println("rm: cannot remove '" + name + "': No such file or directory");
					exit = 1;
				}
			}
			return exit;
		}
		if (LOGGED_ONLY.contains(cmd))
			return 0; // logged by Cmd.run, not run
		err.println(a.get(0) + ": not found");
		return 127;
	}

	/** Splits a command line as the shell does for plain words, '...' and \x. */
	static List<String> split(String line) {
		// A POSIX shell strips double quotes and treats ;, &&, | and > as operators. This split
		// keeps double quotes in the word and makes those operators plain arguments, so a joined
		// line reaches execute as one argument list, and only its first command is interpreted.
		List<String> a = new ArrayList<String>();
		StringBuilder b = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '\'')
					quoted = false;
				else
					b.append(c);
				continue;
			}
			if (Character.isWhitespace(c)) {
				if (b != null)
					a.add(b.toString());
				b = null;
				continue;
			}
			if (b == null)
				b = new StringBuilder();
			if (c == '\'')
				quoted = true;
			else if (c == '\\' && i + 1 < line.length())
				b.append(line.charAt(++i));
			else
				b.append(c);
		}
		if (b != null)
			a.add(b.toString());
		return a;
	}

	private class Cmd extends AbstractCommandSupport {

		Cmd(String command) {
			super(command, null);
		}

		public void run() {
			PrintStream out = new PrintStream(getOutputStream(), true);
			PrintStream err = new PrintStream(getErrorStream(), true);
			log(getCommand());
			int exit;
			try {
				exit = execute(split(getCommand()), getInputStream(), out, err);
			} catch (Exception e) {
				err.println(e);
				exit = 1;
			}
			out.flush();
			err.flush();
			onExit(exit);
		}
	}

	/**
	 * Arguments: port, folder [, password].
	 */
	public static void main(String[] args) throws Exception {
		TpDevice device = new TpDevice(Integer.parseInt(args[0]), new File(args[1]), (args.length > 2) ? args[2] : PASSWORD);
		device.start();
		System.out.println("tpdevice: listening on 127.0.0.1:" + device.getPort() + ", folder " + device.root);
		Thread.currentThread().join();
	}
}
