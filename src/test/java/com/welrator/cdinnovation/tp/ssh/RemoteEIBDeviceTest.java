package com.welrator.cdinnovation.tp.ssh;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import tpdevice.TpDevice;

/**
 * Drives RemoteEIBDevice against the device stand-in on a free loopback port.
 */
public class RemoteEIBDeviceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TpDevice device;
	private static File root;

	@BeforeClass
	public static void startDevice() throws Exception {
		root = tmp.newFolder("device");
		// Port 0 lets the device choose a free port, which is read back with getPort.
		device = new TpDevice(0, root, TpDevice.PASSWORD);
		device.start();
		System.setProperty(SchSession.ADDRESS_PROPERTY, "127.0.0.1:" + device.getPort());
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		System.clearProperty(SchSession.ADDRESS_PROPERTY);
		device.stop();
	}

	/**
	 * Fails the test at once if the login does not succeed.
	 */
	private static RemoteEIBDevice connected() {
		RemoteEIBDevice eib = new RemoteEIBDevice("root", "192.0.2.1", TpDevice.PASSWORD);
		assertTrue(eib.connect());
		return eib;
	}

	@Test
	public void projectNameQuotedAndVersion() {
		RemoteEIBDevice eib = connected();
		// A project name containing a single quote must reach the device intact, so the status
		// shows the path ending in it's.zip.
		assertTrue(eib.restart("it's"));
		assertEquals("running /tpinstaller/projects/it's.zip", eib.readStatus());
		assertTrue(eib.readFirmwareVersion().contains(TpDevice.VERSION));
		eib.disconnect();
		assertFalse(eib.isConnected());
	}

	@Test
	public void mainConnectsBeforeEachCommand() {
		// main makes its own connection for each command. Given only "start", it runs Project_1,
		// as the status read on a separate connection shows.
		RemoteEIBDevice.main(new String[] { "start" });
		RemoteEIBDevice eib = connected();
		assertEquals("running /tpinstaller/projects/Project_1.zip", eib.readStatus());
		RemoteEIBDevice.main(new String[] { "stop" });
		assertEquals("stopped", eib.readStatus());
		eib.disconnect();
	}

	@Test
	public void copyToAndFromDeviceAndDelete() throws Exception {
		File local = tmp.newFile();
		byte[] data = new byte[100000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		Files.write(local.toPath(), data);
		// Holds the latest done and total values reported by the progress handler; after the
		// upload both must equal the file size, 100000.
		final long[] last = new long[2];
		TransferProgressHandler handler = new TransferProgressHandler() {
			public void progress(long done, long total) {
				last[0] = done;
				last[1] = total;
			}
		};
		RemoteEIBDevice eib = connected();
		assertTrue(eib.copy(local.getPath(), "/tpinstaller/projects/P.zip", handler));
		File onDevice = new File(root, "tpinstaller/projects/P.zip");
		assertArrayEquals(data, Files.readAllBytes(onDevice.toPath()));
		assertArrayEquals(new long[] { data.length, data.length }, last);

		File back = new File(tmp.getRoot(), "back.zip");
		assertTrue(eib.copyFromDevice(back.getPath(), "/tpinstaller/projects/P.zip", handler));
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
		assertEquals(data.length, last[0]);

		assertTrue(eib.delete("/tpinstaller/projects/P.zip"));
		assertFalse(onDevice.exists());
		// Once the file is deleted, the download returns false. A null progress handler is
		// accepted.
		assertFalse(eib.copyFromDevice(back.getPath(), "/tpinstaller/projects/P.zip", null));
		assertFalse(eib.copy(local.getPath(), "/tpinstaller/no-such-folder/P.zip", null));	// the device cannot store it
		eib.disconnect();
	}

	@Test
	public void deviceClockReadAndSet() {
		RemoteEIBDevice eib = connected();
		Calendar c = Calendar.getInstance();
		c.set(2031, Calendar.JUNE, 15, 10, 20, 0);
		// The check below matches only the hour and tens of minutes, so a few minutes passing
		// between set and read still passes.
		assertTrue(eib.setLocalDate(c.getTime()));
		String time = eib.readLocalTime();
		assertTrue(time, time.contains("Jun 15 10:2") && time.trim().endsWith("2031"));
		eib.disconnect();
	}

	@Test
	public void propertiesMergedAndParsed() throws Exception {
		RemoteEIBDevice eib = connected();
		Properties prop = new Properties();
		eib.readPropertiesFile("/etc/tp-device.conf-default", prop);
		// readPropertiesFile merges into the Properties it is given and returns that same object.
		assertSame(prop, eib.readPropertiesFile("/etc/tp-device.conf", prop));
		assertEquals("office", prop.get("DEVICE_NAME"));
		assertEquals("yes", prop.get("DHCP"));

		// Keys are upper-cased and values lose their quotes and surrounding spaces. The line with
		// a second = and the line with an empty value are both dropped, leaving one entry.
		Files.write(new File(root, "etc/custom.conf").toPath(), "lower=\" q \"\nB=x=y\nC=\n".getBytes());
		prop = eib.readPropertiesFile("/etc/custom.conf", null);
		assertEquals(1, prop.size());
		assertEquals("q", prop.get("LOWER"));

		// A missing file gives null, even when a Properties object is passed.
		assertNull(eib.readPropertiesFile("/etc/missing.conf", new Properties()));
		eib.disconnect();
	}

	@Test
	public void loginByKeyOrPasswordAndNothingWithoutConnection() throws Exception {
		// With a wrong password connect fails, and each command then returns false, an empty
		// string or null instead of throwing.
		RemoteEIBDevice eib = new RemoteEIBDevice("root", "192.0.2.1", "wrong");
		assertFalse(eib.connect());
		assertFalse(eib.start("Project_1"));
		assertFalse(eib.stop());
		assertFalse(eib.copy("x", "y", null));
		assertFalse(eib.setLocalDate(new java.util.Date()));
		assertEquals("", eib.readStatus());
		assertEquals("", eib.readLocalTime());
		assertNull(eib.readPropertiesFile("/etc/tp-device.conf", null));

		// An ECDSA key whose public half is written to the device's authorized_keys lets the same
		// object log in through setIdentity, even though it still holds the wrong password.
		KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
		ByteArrayOutputStream pri = new ByteArrayOutputStream();
		ByteArrayOutputStream pub = new ByteArrayOutputStream();
		key.writePrivateKey(pri);
		key.writePublicKey(pub, "test");
		Files.write(new File(root, "etc/authorized_keys").toPath(), pub.toByteArray());
		eib.setIdentity(pri.toByteArray(), pub.toByteArray());
		assertTrue(eib.connect());
		eib.disconnect();
	}
}
