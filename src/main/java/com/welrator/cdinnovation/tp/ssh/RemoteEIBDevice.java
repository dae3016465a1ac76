/*
 * Controls a remote device through an SchSession: it holds a login, password, optional passphrase
 * and optional key pair, opens a session on demand, and runs fixed shell commands or file
 * transfers through it. Callers must call connect first. Each operation, apart from the raw
 * execSimple, checks isConnected and returns false, "" or null instead of throwing, logging any
 * exception. Every credential or identity setter first closes the live session, so the next
 * connect uses the new values. Key bytes and the session are transient, so a deserialized device
 * keeps its names and secrets but needs setIdentity again.
 */
package com.welrator.cdinnovation.tp.ssh;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class RemoteEIBDevice implements Serializable {

    private static final long serialVersionUID = 6309473749040507497L;

    public static final String ROOTDIR = "/tpinstaller";
    public static final String DATE_CMD = "/bin/date";
    /**
     * START, STOP, STATUS and RESTART are this control script with a subcommand; start and restart
     * also append a quoted project archive path.
     */
    public static final String CTRL_CMD = "/tpinstaller/tpctrl.sh";
    public static final String START_CMD = "/tpinstaller/tpctrl.sh start";
    public static final String STOP_CMD = "/tpinstaller/tpctrl.sh stop";

    public static final String STATUS_CMD = "/tpinstaller/tpctrl.sh status";
    public static final String RESTART_CMD = "/tpinstaller/tpctrl.sh restart";
    
    private static final String GET_FIRMWARE_VERSION_CMD = "/tpinstaller/tpctrl.sh version";
    
    /**
     * The pattern yields twelve digits with no separators: month, day, hour, minute, then a
     * four-digit year.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmyyyy");
    private final static Logger log = Logger.getLogger(RemoteEIBDevice.class);
    
    protected String loginName;
    protected String hostAddress;
    protected String password;
    protected String passphrase;
    /**
     * Key material as raw bytes. When pri is non-null, getRemoteSession authenticates with the key
     * pair instead of the password alone.
     */
    protected transient byte[] pri=null;
    protected transient byte[] pub=null;
    protected transient SchSession sch=null;

    public RemoteEIBDevice(String loginName, String hostAddress, String password) {
        this.loginName = loginName;
        this.hostAddress = hostAddress;
        this.password = password;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getPassword() {
        return password;
    }
    
    public void setLoginName(String loginName) {
        disconnect();
        this.loginName = loginName;
    }

    public void setHostAddress(String hostAddress) {
        disconnect();
        this.hostAddress = hostAddress;
    }

    public void setPassword(String password) {
        disconnect();
        this.password = password;
    }

    public void setPassphrase(String passphrase) {
        disconnect();
        this.passphrase = passphrase;
    }

    /**
     * Passing null for pri makes the next connect fall back to password login.
     */
    public void setIdentity(byte[] pri, byte[] pub) {
        disconnect();
        this.pri=pri;
        this.pub=pub;
    }

    /**
     * The strings become bytes in the platform default charset, and a null stays null.
     */
    public void setIdentity(String pri, String pub) {
        setIdentity((pri != null) ? pri.getBytes() : null, (pub != null) ? pub.getBytes() : null);
    }

    /**
     * Returns true at once when a live session exists. Otherwise a session that came back
     * unconnected is closed and dropped, so sch is null whenever this returns false.
     */
    public synchronized boolean connect() {
        if (isConnected())
            return true;
        sch=getRemoteSession();
        if (sch != null) {
            if (sch.isConnected())
                return true;
            sch.close();
            sch=null;
        }
        return false;
    }

    /**
     * Returns without action when isConnected is false, which lets every setter call it before
     * changing a field.
     */
    public synchronized void disconnect() {
        if (!isConnected())
            return;
        sch.close();
        sch=null;
    }

    public synchronized boolean isConnected() {
        return (sch != null) && (sch.isConnected());
    }

    // With a key, try the "designer" account first, then fall back to "root".
    protected SchSession getRemoteSession() {
        SchSession sch=null;
        if (pri != null) {
            try {
                sch=new SchSession("designer", hostAddress);
                // The designer attempt passes both the passphrase and the password. A failed or
                // throwing attempt here is closed silently, so the root attempt always follows.
                sch.connect(pri, pub, passphrase, password);
                if (sch.isConnected())
                    return sch;
                sch.close();
                sch=null;
            } catch (Exception e) {
                if (sch != null) 
                    sch.close();
                sch=null;
            }
        }
        try {
            sch=new SchSession("root", hostAddress);
            // Root uses the key pair without the password when a key is set, and the password
            // alone otherwise.
            if (pri != null)
                sch.connect(pri, pub, passphrase);
            else
                sch.connect(password);
            if (sch.isConnected())
                return sch;
            sch.close();
            sch=null;
        } catch (Exception e) {
            // Only a failure of the root attempt is logged. The method returns null both here and
            // after the close above, since sch is set to null there.
            log.error("Unable to connect to the remote host!", e);
            if (sch != null)
                sch.close();
            return null;
        }
        return sch;
    }

    /**
     * A true result only reports that executeCommandWait returned without throwing, since the
     * output of rm is not inspected.
     */
    public boolean delete(String remoteName) {
        log.debug("delete() is called!");
        if (!isConnected())
            return false;
        try {
            // shellQuote keeps spaces and shell metacharacters in the path together as one
            // argument to rm.
            sch.executeCommandWait("/bin/rm "+shellQuote(remoteName));
        } catch (Exception e) {
            log.error("Unable to execute Remote EIB /bin/rm command!", e);
            return false;
        }
        return true;
    }

    /**
     * true means the device stored the file (saveFile's result).
     */
    public boolean copy(String localName, String remoteName, TransferProgressHandler handler) {
        log.debug("copy() is called!");
        if (!isConnected())
            return false;
        try {
            // A false from saveFile and a thrown exception both lead to a false return.
            boolean exitCode = sch.saveFile(remoteName, new File(localName), handler);

            log.debug("copy (exit:"+exitCode + ")");
            if (!exitCode)
                return false;
        } catch (Exception e) {
            log.error("Unable to execute Remote EIB copy program!", e);
            return false;
        }
        return true;
    }
    
    /**
     * Unlike copy, there is no result to test here, so true means only that readFile returned
     * without throwing.
     */
    public boolean copyFromDevice(String localName, String remoteName, TransferProgressHandler handler) {
        log.debug("copy() is called!");
        if (!isConnected())
            return false;
        try {
            sch.readFile(remoteName, new File(localName), handler);

            log.debug("copy from device finished!");
        } catch (Exception e) {
            log.error("Unable to execute Remote EIB copy program!", e);
            return false;
        }
        return true;
    }

    public boolean start(String projectName) {
        log.debug("start() is called!");
        if (!isConnected())
            return false;
        try {
            // For project "Project_1" this builds "/tpinstaller/tpctrl.sh start
            // '/tpinstaller/projects/Project_1.zip'". The exit code is only logged, so true means
            // the command ran, not that it succeeded.
            String command=START_CMD+" "+shellQuote(ROOTDIR+"/projects/"+projectName+".zip");
            int exitCode = sch.execSimple(command);
            log.debug(command + " (exit:"+exitCode + ")");
        } catch (Exception e) {
            log.error("Unable to execute Remote EIB start program", e);
            return false;
        }
        return true;
    }

    /**
     * Returns the raw output of the date command, or "" both when not connected and when the
     * command throws.
     */
    public String readLocalTime() {
        if (!isConnected())
            return "";
        try {
            String result= sch.executeCommandWait(DATE_CMD);
            log.debug(DATE_CMD+" returns "+result);
            return result;
        } catch (Exception e) {
            log.error("Unable to execute Remote EIB start program", e);
            return "";
        }
    }

    public boolean setLocalDate(Date date) {
        if (!isConnected())
            return false;
        try {
            String command;
            // SimpleDateFormat is not thread-safe, and all devices share this one.
            synchronized (dateFormat) {
                // This yields "/bin/date " followed by the twelve pattern digits, the argument
                // form date takes to set the clock.
                command=DATE_CMD+" "+dateFormat.format(date);
            }
            int exitCode=sch.execSimple(command);
            log.debug(command+" (exit:"+exitCode+")");
        } catch (Exception e) {
            log.error("Unable to execute Remote EIB start program", e);
            return false;
        }
        return true;
    }

    public String readStatus() {
        log.debug("readProperties() is called!");
        if (!isConnected())
            return "";
        try {
            String result = sch.executeCommandWait(STATUS_CMD);
            log.debug(STATUS_CMD + " (returns :"+result + ")");
            // Status output is trimmed here, while readFirmwareVersion returns its output as
            // received.
            return result.trim();
        } catch (Exception e) {
            log.error("Unable to execute Remote EIB start program", e);
            return "";
        }
    }

    public String readFirmwareVersion() {
        log.debug("readFirmwareVersion() is called!");
        if (!isConnected())
            return "";
        try {
            return sch.executeCommandWait(GET_FIRMWARE_VERSION_CMD);
        } catch (Exception e) {
            log.error("Unable to execute Remote readFirmwareVersion()", e);
            return "";
        }
    }

    /**
     * Merges into prop so calls can be layered, with later files overriding earlier keys, as main
     * does with a default file and then the device file. Returns null when not connected or when
     * the cat output reports a missing file, even if prop was given. After an exception it returns
     * prop as filled so far, which is null if none was passed and none had been created yet.
     */
    public Properties readPropertiesFile(String propertyFilename,Properties prop) {
        log.debug("readPropertiesFile() is called!");
        if (!isConnected())
            return null;
        try {
            String result = sch.executeCommandWait("/bin/cat " + shellQuote(propertyFilename));
            if (result.contains("No such file or directory")) {
                return null;
            }
            if (prop==null)
                prop=new Properties();
            String[] lines=result.split("\n");
            for (int i=0;i<lines.length;i++) {
                // Each line must split into exactly two parts. "KEY=\"0\"" gives KEY and 0, and
                // "key=1" gives KEY. "a=b=c" gives three parts and "A=" gives one, because split
                // drops trailing empty strings, so both are logged as invalid. Names are
                // upper-cased but not trimmed.
                String[] param=lines[i].split("=");
                if (param.length==2) {
                    String name=param[0].toUpperCase();
                    String value=param[1].trim();
                    // strip quotation marks around values, e.g. KEY="0"
                    value=value.replace('"', ' ').trim();
                    prop.put(name,value);
                    if (log.isDebugEnabled())
                        log.debug("Recognized token: "+name+"='"+value+"'");
                } else {
                    log.error("Invalid line in properties file! line='"+lines[i]+"'");
                }
            }
        } catch (Exception e) {
            log.error("Unable to execute Remote readPropertiesFile()", e);
        }
        return prop;
    }
    
    /**
     * Builds the same command shape as start, using the restart subcommand; the exit status is
     * only logged.
     */
    public boolean restart(String projectName) {
        log.debug("restart() is called!");
        if (!isConnected())
            return false;
        try {
            String command=RESTART_CMD+" "+shellQuote(ROOTDIR+"/projects/"+projectName+".zip");
            int exitCode = sch.execSimple(command);
            log.debug(command + " (exit:"+exitCode + ")");
        } catch (Exception e) {
            log.error("Unable to execute Remote EIB restart program", e);
            return false;
        }
        return true;
    }

    public boolean stop() {
        log.debug("stop() is called!");
        if (!isConnected())
            return false;
        try {
            String command=STOP_CMD;
            int exitCode = sch.execSimple(command);
            log.debug(command + " (exit:"+exitCode + ")");
        } catch (Exception e) {
            log.error("Unable to execute Remote EIB stop program!", e);
            return false;
        }
        return true;
    }

    public boolean updateFirmare() {
        log.debug("Updatefirmware() called!");
        if (!isConnected())
            return false;
        try {
            // Steps run in this order, each as its own execSimple call, and their exit codes are
            // only logged. A thrown exception stops the sequence at that step and returns false.
            // The archive must already be at /var/tmp/install.tar.gz on the device.
            int exitCode = sch.execSimple("/bin/tar -xzf /var/tmp/install.tar.gz -C /var/tmp");
            log.debug("Runing command: " + "/bin/tar -xzf /var/tmp/install.tar.gz -C /var/tmp" + " (exit:" + exitCode + ")");

            exitCode = sch.execSimple("/bin/chmod 755 /var/tmp/install/install.sh");
            log.debug("Runing command: " + "/bin/chmod 755 /var/tmp/install/install.sh" + " (exit:" + exitCode + ")");

            exitCode = sch.execSimple("cd /var/tmp/install/");
            log.debug("Runing command: " + "cd /var/tmp/install/" + " (exit:" + exitCode + ")");

            // All installer output, including errors, goes to /var/log/tpinstall.log on the
            // device.
            exitCode = sch.execSimple("/var/tmp/install/install.sh > /var/log/tpinstall.log 2>&1");
            log.debug("Runing command: " + "/var/tmp/install/install.sh" + " (exit:" + exitCode + ")");

            exitCode = sch.execSimple("rm -rf /var/tmp/install");
            log.debug("Runing command: " + "rm -rf /var/tmp/install" + " (exit:" + exitCode + ")");

            exitCode = sch.execSimple("rm -f /var/tmp/install.tar.gz");
            log.debug("Runing command: " + "rm -f /var/tmp/install.tar.gz" + " (exit:" + exitCode + ")");
            
        } catch (Exception e) {
            log.error("Unable to execute Remote EIB install program", e);
            return false;
        }
        return true;
    }

    public boolean rebootDevice() {
        log.debug("Updatefirmware() called!");
        if (!isConnected())
            return false;
        try {
            // Root is remounted read-only before the reboot command. Both exit codes are
            // discarded, so true means only that neither call threw.
            int exitCode = sch.execSimple("/bin/mount -o remount,ro /");
            exitCode = sch.execSimple("/sbin/reboot");
        } catch (Exception e) {
            log.error("Unable to execute Remote EIB reboot device program", e);
            return false;
        }
        return true;
    }

    /**
     * Hands the command straight to the session without a connection check or quoting, so connect
     * must have succeeded first.
     */
    public int execSimple(String command) throws IOException, InterruptedException {
        return sch.execSimple(command);
    }

    /**
     * Wraps the text in single quotes and turns each ' into '\'' so the shell rebuilds the
     * original: ab'c becomes 'ab'\''c'. A null argument becomes the quoted text 'null'.
     */
    static String shellQuote(String s) {
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    /**
     * Manual entry point in which the first argument picks one operation against a fixed host,
     * with "test" used when no argument is given. Each branch connects, runs its operation and
     * disconnects.
     */
    public static void main(String[] args) {
        if (args.length==0)
            args=new String[]{"test"};
        if (args[0].equals("start")) {
            RemoteEIBDevice eib=new RemoteEIBDevice("root","192.168.75.2","<password>");
            if (!eib.connect()) {
                System.out.println("Cannot connect!");
                return;
            }
            eib.start("Project_1");
            eib.readStatus();
            eib.disconnect();
            return;
        }
        if (args[0].equals("stop")) {
            RemoteEIBDevice eib=new RemoteEIBDevice("root","192.168.75.2","<password>");
            if (!eib.connect()) {
                System.out.println("Cannot connect!");
                return;
            }
            eib.stop();
            eib.readStatus();
            eib.disconnect();
            return;
        }
        if (args[0].equals("copy")) {
            RemoteEIBDevice eib=new RemoteEIBDevice("root","192.168.75.2","<password>");
            if (!eib.connect()) {
                System.out.println("Cannot connect!");
                return;
            }
            eib.copy("/home/user/projects/Netbeans/development/tpinstaller/projects/Project_1/dist/Project_1.zip","/tpinstaller/projects/Project_1.zip", null);
            eib.disconnect();
            return;
        }
        if (args[0].equals("getdate")) {
            RemoteEIBDevice eib=new RemoteEIBDevice("root","192.168.75.2","<password>");
            if (!eib.connect()) {
                System.out.println("Cannot connect!");
                return;
            }
            eib.readLocalTime();
            eib.disconnect();
            return;
        }
        if (args[0].equals("setdate")) {
            java.util.Date d=new java.util.Date();
            RemoteEIBDevice eib=new RemoteEIBDevice("root","192.168.75.2","<password>");
            if (!eib.connect()) {
                System.out.println("Cannot connect!");
                return;
            }
            eib.setLocalDate(d);
            eib.disconnect();
            return;
        }
        if (args[0].equals("test")) {
            RemoteEIBDevice eib=new RemoteEIBDevice("root","192.168.20.106","<password>");
            if (!eib.connect()) {
                System.out.println("Cannot connect!");
                return;
            }
            Properties prop=new Properties();
            eib.readPropertiesFile("/etc/tp-device.conf-default", prop);
            // Values from this device file replace same-named keys read from the default file.
            eib.readPropertiesFile("/etc/tp-device.conf", prop);
            System.out.println("Properties="+prop);
            eib.disconnect();
        }
    }

}
