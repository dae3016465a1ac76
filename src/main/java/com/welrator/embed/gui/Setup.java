// Stand-in for the controller's settings store: values live in a properties file named by the system
// property "welrator.setup" (default ~/.welrator/setup.properties). It holds no licence data.
package com.welrator.embed.gui;

import com.welrator.rmi.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Device settings (e.g. LOCALE_LATITUDE), read and written by key. A missing key reads as null.
 * The file is read on every call, so a change of the file or of its system property is seen at once.
 */
public class Setup {
	public static final String FILE_PROPERTY = "welrator.setup";

	private static final Setup instance = new Setup();

	public static Setup getInstance() {
		return instance;
	}

	/**
	 * @return true when running on an Android runtime: android.util.Log is there and works (off
	 * Android its native methods are missing), as LoggerFactoryAndroid.initialize() decides.
	 */
	public static boolean isAndroid() {
		try {
			android.util.Log.isLoggable("Setup", android.util.Log.DEBUG);
			return true;
		}
		catch (Throwable th) {
			return false;
		}
	}

	private static File file() {
		return new File(System.getProperty(FILE_PROPERTY,
				System.getProperty("user.home")+File.separator+".welrator"+File.separator+"setup.properties"));
	}

	private synchronized Properties load() throws RemoteException {
		Properties p = new Properties();
		File f = file();
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
			catch (IOException ex) {
				throw new RemoteException("Unable to read "+f+": "+ex.getMessage(), ex);
			}
		}
		return p;
	}

	public String getString(String key) throws RemoteException {
		return load().getProperty(key);
	}

	public Double getDouble(String key) throws RemoteException {
		String s = getString(key);
		try {
			return s==null ? null : Double.valueOf(s.trim());
		}
		catch (NumberFormatException ex) {
			throw new RemoteException(key+" is not a number: "+s, ex);
		}
	}

	public Long getLong(String key) throws RemoteException {
		String s = getString(key);
		try {
			return s==null ? null : Long.valueOf(s.trim());
		}
		catch (NumberFormatException ex) {
			throw new RemoteException(key+" is not a number: "+s, ex);
		}
	}

	public synchronized void setString(String key, String value) throws RemoteException {
		Properties p = load();
		p.setProperty(key, value);
		File f = file();
		if (f.getParentFile()!=null) {
			f.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
		catch (IOException ex) {
			throw new RemoteException("Unable to write "+f+": "+ex.getMessage(), ex);
		}
	}
}
