/*
 * Tests Ets4Import by writing small .knxproj archives to temp files and importing installation 0.
 * The first test checks the topology (areas, lines, devices) and the group tree with datapoint
 * types decoded to codes. The second test shows that bad types and duplicate device addresses are
 * skipped while the rest is still imported. The third test covers the errors for a missing
 * installation and an archive without a project.
 */
package com.welrator.eib.ets4;

import static org.junit.Assert.*;

import com.welrator.eib.Area;
import com.welrator.eib.Line;
import com.welrator.eib.MainGroup;
import com.welrator.eib.MidGroup;
import com.welrator.eib.Project;
import com.welrator.eib.SubGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class Ets4ImportTest
{
	/** A .knxproj in /tmp holding the given entries (name, content, name, content ...). */
	private static File zip(String... entries) throws IOException
	{
		File f = File.createTempFile("ets", ".knxproj");
		f.deleteOnExit();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		// Entries come in name/content pairs. An odd count would fail when reading entries[i + 1].
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8"));
		}
		out.close();
		return f;
	}

	/** A project "Test" with one installation. */
	private static Project load(String installation) throws IOException
	{
		// The namespace and the Project Id match the P-0001 folder used for the entry names below.
		String knx = "<KNX xmlns=\"http://knx.org/xml/project/14\"><Project Id=\"P-0001\">";
		// project.xml supplies the project name, and 0.xml holds the installations, of which index
		// 0 is loaded.
		return new Ets4Import(zip("knx_master.xml", "<KNX/>",
				"P-0001/project.xml", knx + "<ProjectInformation Name=\"Test\"/></Project></KNX>",
				"P-0001/0.xml", knx + "<Installations>" + installation + "</Installations></Project></KNX>")).loadInstallation(0);
	}

	private static SubGroup sub(Project prj, int main, int mid, int sub)
	{
		// Walks main, mid and sub addresses in turn. A missing level makes the next call fail on
		// null.
		return prj.getGroupByAddr(main).getGroupByAddr(mid).getGroupByAddr(sub);
	}

	@Test
	public void importBuildsTopologyAndGroups() throws IOException
	{
		Project prj = load("<Installation Name=\"\"><Topology>"
				+ "<Area Name=\"Ground\" Address=\"1\" Description=\"street level\">"
				+ "<Line Name=\"Main\" Address=\"0\"><DeviceInstance Name=\"Switch\" Address=\"1\" Description=\"kitchen\"/>"
				+ "<Segment><DeviceInstance Name=\"Dimmer\" Address=\"2\"/></Segment></Line>"
				+ "<Line Name=\"Blinds\" Address=\"1\"/></Area>"
				+ "<Area Name=\"First\" Address=\"2\"/><UnassignedDevices><DeviceInstance Name=\"Spare\"/></UnassignedDevices>"
				+ "</Topology><GroupAddresses><GroupRanges>"
				+ "<GroupRange Name=\"Light\" RangeStart=\"0\" RangeEnd=\"2047\"><GroupRange Name=\"Floor\" RangeStart=\"256\" RangeEnd=\"511\">"
				+ "<GroupAddress Name=\"Lamp\" Address=\"257\" DatapointType=\"DPST-1-1\" Description=\"on/off\"/>"
				+ "<GroupAddress Name=\"Temp\" Address=\"258\" DatapointType=\"DPST-9-1 DPST-9-2\"/></GroupRange></GroupRange>"
				+ "<GroupRange Name=\"Heat\" RangeStart=\"2048\" RangeEnd=\"4095\">"
				+ "<GroupAddress Name=\"Valve\" Address=\"2560\" DatapointType=\"DPT-5\"/>"
				+ "<GroupAddress Name=\"Spare\" Address=\"2561\"/></GroupRange>"
				+ "</GroupRanges></GroupAddresses></Installation>");
		assertEquals("Test", prj.getName());

		Area ground = prj.getAreaByAddr(1);
		assertEquals("Ground", ground.getName());
		assertEquals("street level", ground.getDescr());
		assertEquals("First", prj.getAreaByAddr(2).getName());
		Line main = ground.getLineByAddr(0);
		assertEquals("Main", main.getName());
		assertEquals("Blinds", ground.getLineByAddr(1).getName());
		assertEquals("kitchen", main.getDeviceByAddr(1).getDescr());
		assertEquals("1.0.1", main.getDeviceByAddr(1).getAddress().toShortString());
		assertEquals("Dimmer", main.getDeviceByAddr(2).getName());
		int devices = 0;
		for (java.util.Iterator it = main.getDevices(); it.hasNext(); it.next()) devices++;
		// Both the Switch placed directly in the line and the Dimmer inside a Segment count. The
		// unassigned Spare belongs to no line.
		assertEquals(2, devices);

		MainGroup light = prj.getGroupByAddr(0);
		MidGroup floor = light.getGroupByAddr(1);
		assertEquals("Light", light.getName());
		assertEquals("Floor", floor.getName());
		SubGroup lamp = floor.getGroupByAddr(1);
		assertEquals("Lamp", lamp.getName());
		assertEquals("on/off", lamp.getDescr());
		// Address 257 is split into main 257>>11 = 0, mid (257>>8)&7 = 1 and sub 257&0xFF = 1,
		// giving 0/1/1.
		assertEquals("0/1/1", lamp.getGroupAddress().toShortString());
		assertEquals(0x0101, lamp.getEibTypeCode());
		// With two types listed, the first one, DPST-9-1, gives 0x0901.
		assertEquals(0x0901, sub(prj, 0, 1, 2).getEibTypeCode());
		assertEquals("Temp", sub(prj, 0, 1, 2).getEibTypeDef().getName());
		assertEquals("Heat", prj.getGroupByAddr(1).getName());
		// Address 2560 = 2048+512 lies in mid group 1/2, which has no GroupRange of its own, so
		// that group has an empty name.
		assertEquals("", prj.getGroupByAddr(1).getGroupByAddr(2).getName());
		// DPT-5 gives only a main type, so the sub part is 0xFF. The next assert shows that an
		// address without a DatapointType gets -1.
		assertEquals(0x05FF, sub(prj, 1, 2, 0).getEibTypeCode());
		assertEquals(-1, sub(prj, 1, 2, 1).getEibTypeCode());
	}

	@Test
	public void badEntriesAreSkippedWithoutStoppingTheImport() throws IOException
	{
		String[] types = { "DPST-3-x", "DPST-999-1", "DPT-200", "Switch", "DPST-1-1" };
		StringBuilder gas = new StringBuilder();
		for (int i = 0; i < types.length; i++)
			gas.append("<GroupAddress Name=\"G" + i + "\" Address=\"" + (i + 1) + "\" DatapointType=\"" + types[i] + "\"/>");
		Project prj = load("<Installation><Topology><Area Name=\"A\" Address=\"1\"><Line Name=\"L\" Address=\"1\">"
				+ "<DeviceInstance Name=\"D1\" Address=\"5\"/><DeviceInstance Name=\"Twin\" Address=\"5\"/>"
				+ "<DeviceInstance Name=\"D2\" Address=\"6\"/></Line></Area></Topology>"
				+ "<GroupAddresses><GroupRanges>" + gas + "</GroupRanges></GroupAddresses></Installation>");
		for (int i = 0; i < 4; i++) {
			// Each of the first four types cannot be decoded (a non-numeric sub, an unknown main,
			// a bad DPT, no DPT form). Each still creates its group with code -1 and no type
			// definition.
			assertEquals(types[i], -1, sub(prj, 0, 0, i + 1).getEibTypeCode());
			assertNull(sub(prj, 0, 0, i + 1).getEibTypeDef());
		}
		// The valid fifth type is still decoded after the four bad ones.
		assertEquals(0x0101, sub(prj, 0, 0, 5).getEibTypeCode());
		Line line = prj.getAreaByAddr(1).getLineByAddr(1);
		// Of the two devices at address 5, the first one (D1) is kept and Twin is dropped. D2
		// after them is still imported.
		assertEquals("D1", line.getDeviceByAddr(5).getName());
		assertEquals("D2", line.getDeviceByAddr(6).getName());
	}

	@Test
	public void missingInstallationAndNoProjectRefused() throws IOException
	{
		try {
			// The archive opens without knx_master.xml, but it holds only installation 0, so index
			// 1 is refused with a message naming it.
			new Ets4Import(zip("P-0001/project.xml", "<KNX/>", "P-0001/0.xml", "<KNX><Installation/></KNX>")).loadInstallation(1);
			fail("installation 1 imported");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Installation 1"));
		}
		try {
			// The archive has no project folder entry, only a nested .zip entry, so the
			// constructor itself refuses it.
			new Ets4Import(zip("knx_master.xml", "<KNX/>", "P-0001.zip", "encrypted"));
			fail("file without project opened");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("holds no ETS project"));
		}
	}
}
