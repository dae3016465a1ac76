/*
 * Tests RtiExport, which writes a driver archive for a project's group addresses. The first test
 * unzips the output into a name-to-text map. It checks the manifest attributes through a parsed
 * DOM, and it checks that the variables, events and JavaScript files list each sub group under its
 * sysvar with the expected type and address. The second test blocks the packager's output path
 * with a folder and expects export to fail without creating the destination.
 */
package com.welrator.eib.rtiexport;

import static org.junit.Assert.*;

import com.welrator.eib.MainGroup;
import com.welrator.eib.MidGroup;
import com.welrator.eib.Project;
import com.welrator.eib.SubGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

public class RtiExportTest
{
	/**
	 * Expected driver types for the four sub groups, in the order of the codes in project().
	 */
	private static final String[] TYPES = { "boolean", "integer", "string", "integer" };

	/** Main group 1, mid group 0, sub groups 1..4: switch, counter, text and temperature. */
	private static Project project() throws Exception
	{
		// The & and quotes check that the manifest escapes the name. The DOM parse at 733 returns
		// it unescaped only if it was written as valid XML.
		Project prj = new Project("Villa & \"RTI\"");
		MainGroup main = new MainGroup("House", "", 1);
		prj.addGroup(main);
		MidGroup mid = new MidGroup("Living", "", 0);
		main.addGroup(mid);
		String[] names = { "Switch", "Counter", "Text", "Temp" };
		int[] codes = { 0x0101, 0x0701, 0x1000, 0x0901 };
		for (int i = 0; i < names.length; i++) {
			SubGroup sg = new SubGroup(names[i], "", i + 1);
			sg.setEibType(codes[i]);
			mid.addGroup(sg);
		}
		return prj;
	}

	@Test
	public void driverNamesEachSubGroupWithItsType() throws Exception
	{
		Project prj = project();
		File dest = File.createTempFile("rti", ".rtidriver");
		dest.deleteOnExit();
		RtiExport exp = new RtiExport();
		assertTrue(exp.export(prj, dest));

		HashMap<String,String> files = new HashMap<String,String>();
		ZipFile zip = new ZipFile(dest);
		for (ZipEntry e : java.util.Collections.list(zip.entries())) {
			InputStream in = zip.getInputStream(e);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			in.close();
			files.put(e.getName(), b.toString("UTF-8"));
		}
		zip.close();
		org.w3c.dom.Element manifest = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(files.get("DriverManifest.xml").getBytes("UTF-8"))).getDocumentElement();
		assertEquals(prj.getProjectUUID(), manifest.getAttribute("uuid"));
		assertEquals("Villa & \"RTI\"", manifest.getAttribute("name"));
		assertTrue(files.containsKey("KnxConfigSettings.xml"));
		assertTrue(files.containsKey("KnxSystemFunctions.xml"));
		String vars = files.get("KnxSystemVariables.xml");
		String events = files.get("KnxSystemEvents.xml");
		String js = files.get("KnxDriver.js");
		for (int i = 0; i < 4; i++) {
			SubGroup sg = prj.getGroupByAddr(1).getGroupByAddr(0).getGroupByAddr(i + 1);
			// Group 1/0/n as a 16-bit address is 1<<11 | 0<<8 | n, so 1/0/1 becomes knx_2049.
			String sysvar = "knx_" + (2048 + i + 1);
			String name = exp.escapeAttr(sg.getDisplayName() + ": " + sg.getEibTypeDef().getDisplayName());
			assertTrue(vars, vars.contains("type=\"" + TYPES[i] + "\" sysvar=\"" + sysvar + "\""));
			assertTrue(vars, vars.contains("name=\"" + name + "\""));
			assertTrue(events, events.contains("<event tag=\"" + sysvar + "\" name=\"" + name + "\"/>"));
			assertTrue(js, js.contains("\"" + sysvar + "\": { t:\"" + TYPES[i] + "\", a:\"1/0/" + (i + 1) + "\""));
		}
		// The 0x0901 temperature is the only one here given a one-decimal format and a multiplier
		// of 10 in the JavaScript.
		assertTrue(vars, vars.contains("format=\"F:10:%.1f\""));
		assertTrue(js, js.contains("a:\"1/0/4\", m:10 }"));
		// The $(vars) placeholder in the JavaScript template must have been replaced.
		assertFalse(js, js.contains("$(vars)"));
	}

	@Test
	public void failingPackagerFailsTheExport() throws Exception
	{
		File tmpDir = Files.createTempDirectory("rti").toFile();
		// The packager cannot replace a folder by its output file.
		File blocker = new File(tmpDir, "knxmaestro.rtidriver/x");
		blocker.mkdirs();
		File dest = new File(tmpDir, "out.rtidriver");
		// The third argument is the working folder, where the knxmaestro.rtidriver folder already
		// sits.
		assertFalse(new RtiExport().export(project(), dest, tmpDir));
		assertFalse(dest.exists());
		// Folders are deleted innermost first, because File.delete does not remove a folder that
		// still has entries.
		for (File f : tmpDir.listFiles()) f.delete();
		blocker.delete();
		blocker.getParentFile().delete();
		tmpDir.delete();
	}
}
