/*
 * Builds an RTI driver package from a group-address project. The three-argument export copies
 * template files from the "sdk" classpath folder into a working folder and fills placeholders in
 * the manifest and the script. It also writes variable and event XML from the group tree, runs the
 * bundled packaging executable in that folder, and copies its output to the destination.
 * generateSystemVariablesXml walks main, mid and sub groups in address order and writes three
 * outputs in step, one entry per sub group in each under a shared variable name. The two-argument
 * export creates a temporary folder around that call and removes the files afterwards.
 */
package com.welrator.eib.rtiexport;

import com.welrator.eib.MainGroup;
import com.welrator.eib.MidGroup;
import com.welrator.eib.Project;
import com.welrator.eib.SubGroup;
import com.welrator.eibbus.EibAddr;
import com.welrator.eibbus.data.EibTypeDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The RTI Export exports all addresses in RTi format.
 *
 */
public class RtiExport {
	/**
	 * Callback for forEachSubGroup; its boolean result decides whether the item counts toward the
	 * returned total.
	 */
	interface Visitor<T> {
		/** Visit the specified item.
		 * 
		 * @param item
		 * @return true if visited, false if not
		 */
		boolean visit(T item);
	}
	
	/**
	 * Gets a unique name by creating a temp file, deletes that file, and creates a folder at the
	 * same path plus ".d"; if mkdir returns false, an IOException is thrown instead of a folder
	 * being returned.
	 */
	private File createTempDir() throws IOException {
		File temp = File.createTempFile("temp", Long.toString(System.currentTimeMillis()));
		File dir  = new File(temp.getPath() + ".d");
		temp.delete();
		if (!dir.mkdir())
			throw new IOException("Cannot create temporary folder: " + dir.getPath());
		return dir;
	}
	
	/**
	 * Three-way comparison used by the comparators below; unlike returning i1 - i2, it cannot
	 * overflow when the values are far apart.
	 */
	private static int compareInt(int i1, int i2) {
		if (i1 > i2) return 1;
		if (i2 > i1) return -1;
		return 0;
	}

	/**
	 * These comparators sort each group level by ascending address, so categories and variables
	 * come out in address order.
	 */
	private static final Comparator<MainGroup> compMainGroup = new Comparator<MainGroup>() {
		@Override public int compare(MainGroup o1, MainGroup o2) {
			return compareInt(o1.getAddr(), o2.getAddr());
		}
	};

	private static final Comparator<MidGroup> compMidGroup = new Comparator<MidGroup>() {
		@Override public int compare(MidGroup o1, MidGroup o2) {
			return compareInt(o1.getAddr(), o2.getAddr());
		}
	};

	private static final Comparator<SubGroup> compSubGroup = new Comparator<SubGroup>() {
		@Override public int compare(SubGroup o1, SubGroup o2) {
			return compareInt(o1.getAddr(), o2.getAddr());
		}
	};

	
	/** Check if a process is alive
	 * 
	 * @param proc
	 * @return true if alive
	 */
	private static boolean isAlive(Process proc) {
		if (proc == null)
			return false;
		try {
			// exitValue throws IllegalThreadStateException while the process is still running,
			// which is the only case reported as alive; a finished process or any other throwable
			// gives false.
			proc.exitValue();
		} catch (Throwable t) {
			if (t instanceof IllegalThreadStateException)
				return true;
		}
		return false;
	}
	
	/** Generate the system variables
	 * 
	 * @param prj
	 * @param vars
	 * @param jsVarsMap JavaScript map of the variables to their group addresses
	 * @param events
	 */
	protected void generateSystemVariablesXml(Project prj, PrintStream vars, StringBuilder jsVarsMap, PrintStream events)
	{
		// Header
		vars.println("<variables>");
		// All three outputs are opened here and closed at the end of the method, and each sub
		// group adds one entry to each of them in the same order.
		jsVarsMap.append("var knxVars = {\n");
		events.println("<events>");
		vars.println("  <category name=\"Status\">");
		vars.println("    <variable name=\"Maestro OK\" sysvar=\"projectrunning_1\" type=\"boolean\" sample=\"1\" />");
		vars.println("  </category>");
		
		// Walk over the project's groups
		Iterator<MainGroup> mainIt = prj.getGroups(compMainGroup);
		while (mainIt.hasNext()) {
			MainGroup maing = mainIt.next();
			Iterator<MidGroup> midIt = maing.groups(compMidGroup);
			while (midIt.hasNext()) {
				MidGroup midg = midIt.next();
				Iterator<SubGroup> subIt = midg.groups(compSubGroup);
				// Mid groups without sub groups are skipped, so neither XML file gets an empty
				// category.
				if (!subIt.hasNext())
					continue;
				vars.println("  <category name=\"" + maing.getAddr() + "/" + midg.getAddr() + "/* " + escapeAttr(maing.getName()) + "/" + escapeAttr(midg.getName()) + "\">");
				events.println("  <category name=\"" + maing.getAddr() + "/" + midg.getAddr() + "/* " + escapeAttr(maing.getName()) + "/" + escapeAttr(midg.getName()) + "\">");
				while (subIt.hasNext()) {
					SubGroup sg = subIt.next();
					EibAddr addr = sg.getGroupAddress();
					
					// Generate system variable
					String systemVarName = "knx_" + ((maing.getAddr() << 11) + (midg.getAddr() << 8) + sg.getAddr());
					String systemVarType = "integer";
					Number systemVarMin = null;
					Number systemVarMax = null;
					String systemVarSample = "1";
					String typeSuffix = "";
					int multiplyFactor = 1;
					String format = null;
					// The defaults (integer, sample "1", factor 1, no format) stay in force when
					// there is no type definition or when its native type matches none of the
					// branches.
					EibTypeDef td = sg.getEibTypeDef();
					if (td != null) {
						typeSuffix = ": " + td.getDisplayName();
						Class nt = td.getNativeJavaType();
						if (nt == Boolean.class || nt == boolean.class) {
							systemVarType = "boolean";
							systemVarSample = "1";
						} else if (nt == Character.class || nt == char.class) {
							systemVarType = "integer";
							systemVarSample = "64";
						} else if (nt == Byte.class || nt == byte.class || 
								   nt == Short.class || nt == short.class ||
								   nt == Integer.class || nt == int.class ||
								   nt == Long.class || nt == long.class) {
							systemVarType = "integer";
							systemVarMin  = td.getMinimum();
							systemVarMax  = td.getMaximum();
							systemVarSample = "123";
						} else if (nt == Float.class || nt == float.class ||
								   nt == Double.class || nt == double.class) {
							// Floating values are carried as scaled integers: type 2559 uses
							// factor 10 and one decimal, all others factor 100 and two decimals,
							// so 21.5 would be 2150 with factor 100.
							if (td.getEibType() == 2559) {
								multiplyFactor = 10;
								format = "F:10:%.1f";
								systemVarSample = "1234";
							} else {
								multiplyFactor = 100;
								format = "F:100:%.2f";
								systemVarSample = "1234";
							}
							systemVarType = "integer";
							systemVarMin = td.getMinimum();
							systemVarMax = td.getMaximum();
							if (systemVarMin != null) {
								// The bounds are scaled the same way, rounded and clamped to the int
								// range, so a minimum of -273.15 becomes -27315.
								long l = Math.round(systemVarMin.doubleValue() * multiplyFactor);
								if (l < Integer.MIN_VALUE)
									l = Integer.MIN_VALUE;
								if (l > Integer.MAX_VALUE)
									l = Integer.MAX_VALUE;
								systemVarMin = (int)l;
							}
							if (systemVarMax != null) {
								long l = Math.round(systemVarMax.doubleValue() * multiplyFactor);
								if (l < Integer.MIN_VALUE)
									l = Integer.MIN_VALUE;
								if (l > Integer.MAX_VALUE)
									l = Integer.MAX_VALUE;
								systemVarMax = (int)l;
							}
						} else if (nt == String.class) {
							systemVarType = "string";
							systemVarSample = "ABCD";
						}
					}
					
					// The variable and event elements are both left open here and closed together
					// below; the optional format attribute must be printed before the closing
					// "/>".
					vars.print("    <variable type=\"" + systemVarType + "\"");
					vars.print(" sysvar=\"" + systemVarName + "\"");
					vars.print(" sample=\"" + systemVarSample + "\"");
					vars.print(" name=\"");
					vars.print(escapeAttr(sg.getDisplayName() + typeSuffix) + "\"");
					if (format != null) {
						vars.print(" format=\"" + format + "\"");
					}
					
					events.print("    <event tag=\"" + systemVarName + "\"");
					events.print(" name=\"");
					events.print(escapeAttr(sg.getDisplayName() + typeSuffix) + "\"");
					
					vars.println("/>");
					events.println("/>");
					// The JS entry maps the variable name to its type and to addr.toShortString();
					// "m" is added only when the factor exceeds 1, which happens only for floating
					// types, and every entry ends with a comma.
					jsVarsMap.append("  \"").append(systemVarName).append("\": { t:\"").append(systemVarType).append("\", a:\"").append(addr.toShortString()).append("\"");
					if (multiplyFactor > 1) {
						jsVarsMap.append(", m:").append(multiplyFactor);
					}
					jsVarsMap.append(" },\n");
				} // for each sub group
				vars.println("  </category>");
				events.println("  </category>");
			} // for each mid group
		} // for each main group

		// End of file
		vars.println("</variables>");
		events.println("</events>");
		jsVarsMap.append("};\n");
	}
	
	/** Export the project as RTI driver
	 * 
	 * @param prj
	 * @param destFile
	 * @param tmpDir
	 * @return true if successfully exported
	 */
	public boolean export(Project prj, File destFile, File tmpDir)
	{
		// The order matters: the variable generation must run before KnxDriver.js is written,
		// because that file's "$(vars)" placeholder is filled from the map it builds.
		System.out.println("Temporary Folder: " + tmpDir.getPath());
		
		try {
			InputStream in;
			File dst;
			String str;
			
			// DriverManifest.xml
			in = getClass().getResourceAsStream("sdk/DriverManifest.xml");
			str = readTextFile(in);
			// The project name is escaped with escapeAttr before substitution, so quotes and
			// non-ASCII characters become numeric references.
			str = str.replace("$(uuid)", prj.getProjectUUID());
			str = str.replace("$(name)", escapeAttr(prj.getName()));
			dst = new File(tmpDir, "DriverManifest.xml");
			writeTextFile(str, dst);


			// KnxConfigSettings.xml
			in = getClass().getResourceAsStream("sdk/KnxConfigSettings.xml");
			dst = new File(tmpDir, "KnxConfigSettings.xml");
			// These templates are copied byte for byte without any placeholder substitution.
			copyFile(in, dst);

			// KnxSystemFunctions.xml
			in = getClass().getResourceAsStream("sdk/KnxSystemFunctions.xml");
			dst = new File(tmpDir, "KnxSystemFunctions.xml");
			copyFile(in, dst);


			// KnxSystemVariables.xml & KnxSystemEvents.xml & KnxDriver.js
			StringBuilder jsVars = new StringBuilder();
			File vdst = new File(tmpDir, "KnxSystemVariables.xml");
			File edst = new File(tmpDir, "KnxSystemEvents.xml");
			PrintStream pvout = new PrintStream(vdst);
			PrintStream peout = new PrintStream(edst);
			// Closing in finally makes sure both XML files are complete on disk before the
			// packager reads them, even if generation throws.
			try {
				generateSystemVariablesXml(prj, pvout, jsVars, peout);
				pvout.flush();
				peout.flush();
			} finally {
				pvout.close();
				peout.close();
			}
			
			// KnxDriver.js
			in  = getClass().getResourceAsStream("sdk/KnxDriver.js");
			str = readTextFile(in);
			str = str.replace("$(vars)", jsVars.toString());
			dst = new File(tmpDir, "KnxDriver.js");
			writeTextFile(str, dst);


			// PackageDriver.exe
			in = getClass().getResourceAsStream("sdk/PackageDriver.exe");
			dst = new File(tmpDir, "PackageDriver.exe");
			copyFile(in, dst);
			// The packager must be executable to be started below; the DLL only needs to be
			// readable.
			dst.setReadable(true);
			dst.setExecutable(true);

			// MSVCR71.dll
			in = getClass().getResourceAsStream("sdk/MSVCR71.dll");
			dst = new File(tmpDir, "MSVCR71.dll");
			copyFile(in, dst);
			dst.setReadable(true);
		}
		catch (IOException ioe) {
			System.err.println("Unable to copy SDK files: " + ioe.getMessage());
			// After a copy failure only the two binaries are removed here; the text files are left
			// for the caller, and the two-argument export deletes them.
			new File(tmpDir, "PackageDriver.exe").delete();
			new File(tmpDir, "MSVCR71.dll").delete();
			return false;
		}
		
		try
		{
			// Execute PackageDriver.exe
			String[] args = {
					new File(tmpDir, "PackageDriver.exe").getAbsolutePath(),
					"-m", "DriverManifest.xml",
					"-o", "knxmaestro.rtidriver"
			};
			// The working folder is tmpDir, so the relative manifest and output names resolve
			// there.
			// Its error output joins the output read below, so a full error pipe cannot stall it.
			Process proc = new ProcessBuilder(args).directory(tmpDir).redirectErrorStream(true).start();
			
			// Polls every 100 ms and reads only what available() reports, so read does not block
			// while the process keeps running.
			byte[] buf = new byte[256];
			while (isAlive(proc)) {
				Thread.sleep(100);
				int avail = proc.getInputStream().available();
				if (avail > 0) {
					int n = proc.getInputStream().read(buf);
					if (n > 0)
						System.out.print(new String(buf, 0, n));
				}
			}
			
			// Only exit code zero counts as success; the package is copied only then, and only
			// when destFile is not null.
			final boolean res = (proc.waitFor() == 0);
			if (res && destFile != null) {
				copyFile(new File(tmpDir, "knxmaestro.rtidriver"), destFile);
			}
			return res;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			// Restores the interrupt flag and falls through to return false once the finally block
			// has run.
			Thread.currentThread().interrupt();
		} finally {
			// Delete some temporary files
			new File(tmpDir, "PackageDriver.exe").delete();
			new File(tmpDir, "MSVCR71.dll").delete();
		}
		return false;
	}

	/**
	 * Every file is deleted in finally, including the generated package, so the result survives
	 * only through destFile; tmpDir.delete succeeds only once the folder is empty.
	 */
	public boolean export(Project prj, File destFile) {
		File tmpDir;
		try {
			 tmpDir = createTempDir();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		try {
			return export(prj, destFile, tmpDir);
		} finally {
			// Remove temporary files
			new File(tmpDir, "DriverManifest.xml").delete();
			new File(tmpDir, "KnxConfigSettings.xml").delete();
			new File(tmpDir, "KnxSystemFunctions.xml").delete();
			new File(tmpDir, "KnxSystemVariables.xml").delete();
			new File(tmpDir, "KnxSystemEvents.xml").delete();
			new File(tmpDir, "KnxDriver.js").delete();
			new File(tmpDir, "knxmaestro.rtidriver").delete();
			tmpDir.delete();
		}
	}
	
	/**
	 * Null becomes "", and the original instance is returned when nothing needs escaping; for
	 * example a"b becomes a&#34;b.
	 */
	protected String escapeAttr(String attr)
	{
		if (attr == null)
			return "";
		boolean changed = false;
		StringBuilder stringBuffer = new StringBuilder();
		for (int i=0; i<attr.length(); i++) {
			// At a high surrogate, codePointAt returns the whole supplementary code point, which
			// is then written as a single reference.
			final int	ch = attr.codePointAt(i);
			if (ch > 0xffff)
				i++;	// a surrogate pair is one character and one reference
			// Control characters, characters above 126 and XML specials become numeric references.
			// For example 'ä' becomes "&#228;", so attribute text stays ASCII whatever the stream
			// charset.
			final boolean controlCharacter = ch < 32;
			final boolean unicodeButNotAscii = ch > 126;
			final boolean characterWithSpecialMeaningInXML = ch=='<' || ch=='&' || ch=='>' || ch=='"' || ch=='\'';
			if( characterWithSpecialMeaningInXML
					|| unicodeButNotAscii
					|| controlCharacter ) {
				stringBuffer.append("&#").append((int)ch).append(";");
				changed = true;
			}
			else {
				stringBuffer.append((char)ch);
			}
		}
		if (!changed)
			return attr;
		return stringBuffer.toString();
	}
	
	/**
	 * Each byte becomes one char with no charset decoding; the stream is closed in finally, so the
	 * caller must not reuse it.
	 */
	protected String readTextFile(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		byte[] buffer = new byte[4096];
		try {
			while (true) {
				int readed = in.read(buffer);
				if (readed < 0)
					break;
				for (int i=0; i<readed; i++)
					sb.append((char)buffer[i]);
			}
		} finally {
			in.close();
		}
		return sb.toString();
	}
	
	protected void writeTextFile(String text, OutputStream out) throws IOException
	{
		// getBytes() encodes with the platform default charset.
		byte[] buffer = text.getBytes();
		out.write(buffer);
		out.flush();
	}
	
	/**
	 * The file stream is closed even if writing fails.
	 */
	protected void writeTextFile(String text, File dst) throws IOException
	{
		OutputStream out = new FileOutputStream(dst);
		try {
			writeTextFile(text, out);
		} finally {
			out.close();
		}
	}
	
	/**
	 * Both the given input stream and the created file stream are closed on every path, so the
	 * caller hands over ownership of in.
	 */
	protected void copyFile(InputStream in, File out) throws IOException
	{
		final int bufferSize = 4096;
		byte[] buffer = new byte[bufferSize];
		OutputStream os = null;
		try {
			os = new FileOutputStream(out);
			while (true) {
				int readed = in.read(buffer);
				if (readed < 0)
					break;
				os.write(buffer, 0, readed);
			}
			os.flush();
		} finally {
			in.close();
			if (os != null)
				os.close();
		}
	}
	
	protected void copyFile(File src, File dst) throws IOException
	{
		// copyFile closes the stream
		copyFile(new FileInputStream(src), dst);
	}
	
	/** Walk over the sub groups and apply the visitor
	 * 
	 * @param prj ETS project
	 * @param v visitor function
	 * @return number of successfully visited items
	 */
	protected int forEachSubGroup(Project prj, Visitor v)
	{
		int count = 0;
		Iterator<MainGroup> mainIt = prj.getGroups();
		while (mainIt.hasNext()) {
			MainGroup maing = mainIt.next();
			Iterator<MidGroup> midIt = maing.groups();
			while (midIt.hasNext()) {
				MidGroup midg = midIt.next();
				Iterator<SubGroup> subIt = midg.groups();
				while (subIt.hasNext()) {
					SubGroup subg = subIt.next();
					if (v.visit(subg))
						count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Loads a fixed project and exports it into ./build/tmpdir with a null destination, so the
	 * generated files and the package stay in that folder.
	 */
	public static void main(String[] args) throws IOException
	{
		RtiExport exp = new RtiExport();

		// Load project
		Project prj = Project.loadProject("/home/user/eibprj/TestRTiBig/tpproject/project.eib");
		File tmpDir = new File("./build/tmpdir");
		tmpDir.mkdirs();
		
		// Try export RTI driver to temporary folder
		if (exp.export(prj, null, tmpDir)) {
			System.out.println("RTI driver generated in: " + tmpDir.getAbsolutePath());
		} else {
			System.out.println("Failed to generate RTI Driver!");
		}
	}
}
