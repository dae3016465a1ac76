package com.welrator.eib.ets4;

import com.welrator.eib.Area;
import com.welrator.eib.Device;
import com.welrator.eib.EibException;
import com.welrator.eib.Line;
import com.welrator.eib.MainGroup;
import com.welrator.eib.MidGroup;
import com.welrator.eib.Project;
import com.welrator.eib.SubGroup;
import com.welrator.eibbus.data.EibTypeDef;
import com.welrator.tp.comp.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports an ETS project export (.knxproj). The file is a zip of XML files: the folder P-xxxx of the
 * project holds project.xml (its name) and the installation files 0.xml, 1.xml ..., whose
 * Installation elements carry the topology (Area, Line, DeviceInstance) and the group addresses
 * (GroupRange, GroupAddress).
 */
public class Ets4Import {
	private static Logger log = Logger.getLogger(Ets4Import.class);

	private String projectName;
	private List installations = new ArrayList();

	/**
	 * Reads the project name and the installations of the file; throws IOException when the file is
	 * no ETS project export.
	 */
	public Ets4Import(File file) throws IOException {
		String folder = null;
		TreeMap instFiles = new TreeMap();
		ZipFile zip = new ZipFile(file);
		try {
			Enumeration entries = zip.entries();
			while (entries.hasMoreElements()) {
				String name = ((ZipEntry) entries.nextElement()).getName();
				if (name.matches("P-[^/]*/project\\.xml"))
					folder = name.substring(0, name.indexOf('/') + 1);
			}
			if (folder == null)
				throw new IOException(file + " holds no ETS project");
			entries = zip.entries();
			while (entries.hasMoreElements()) {
				String name = ((ZipEntry) entries.nextElement()).getName();
				if (name.startsWith(folder) && name.substring(folder.length()).matches("[0-9]+\\.xml"))
					instFiles.put(Integer.valueOf(name.substring(folder.length(), name.length() - 4)), name);
			}
			Element info = first(parse(zip, folder + "project.xml").getDocumentElement(), "ProjectInformation");
			projectName = (info != null) ? info.getAttribute("Name") : file.getName();
			Iterator iter = instFiles.values().iterator();
			while (iter.hasNext()) {
				NodeList list = parse(zip, (String) iter.next()).getElementsByTagName("Installation");
				for (int i = 0; i < list.getLength(); i++)
					installations.add(list.item(i));
			}
		} finally {
			zip.close();
		}
	}

	private static Document parse(ZipFile zip, String name) throws IOException {
		InputStream in = zip.getInputStream(zip.getEntry(name));
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IOException("Cannot read " + name + ": " + e.getMessage(), e);
		} finally {
			in.close();
		}
	}

	/** The first descendant element with that tag, or null. */
	private static Element first(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return (list.getLength() > 0) ? (Element) list.item(0) : null;
	}

	/** The child elements with that tag. */
	private static List children(Element parent, String tag) {
		List res = new ArrayList();
		if (parent == null) return res;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if ((n instanceof Element) && tag.equals(((Element) n).getTagName()))
				res.add(n);
		return res;
	}

	/**
	 * The datapoint code of an ETS type ("DPST-9-1" gives 0x0901, "DPT-9" the main type 0x09FF; of
	 * a list the first), or -1 when it is missing, or (logged) malformed or of a main type that the
	 * EibTypeDef catalogue lacks.
	 */
	static int datapointType(String dpt) {
		if (dpt.trim().length() == 0) return -1;
		String[] p = dpt.trim().split("\\s+")[0].split("-");
		int code;
		try {
			if (p[0].equals("DPST") && p.length == 3)
				code = (Integer.parseInt(p[1]) << 8) | Integer.parseInt(p[2]);
			else if (p[0].equals("DPT") && p.length == 2)
				code = (Integer.parseInt(p[1]) << 8) | 0xFF;
			else
				code = -1;
		} catch (NumberFormatException e) {
			code = -1;
		}
		if (code >= 0 && code <= 0xFFFF) {
			Iterator iter = EibTypeDef.Helper.getRootTypes().iterator();
			while (iter.hasNext())
				if ((((EibTypeDef) iter.next()).getEibType() >> 8) == (code >> 8)) return code;
		}
		log.warn("Unknown datapoint type '" + dpt + "': the group stays untyped");
		return -1;
	}

	/**
	 * Builds a new Project from installation n: areas, lines and devices of its topology, main, mid
	 * and sub groups of its group addresses with names, descriptions and datapoint types. An entry
	 * that cannot be added (duplicate address) is logged and skipped.
	 */
	public Project loadInstallation(int n) throws IOException {
		if (n < 0 || n >= installations.size())
			throw new IOException("Installation " + n + " not found (" + installations.size() + " in project)");
		Element inst = (Element) installations.get(n);
		Project prj = new Project(projectName);
		int areas = 0, lines = 0, devices = 0, mains = 0, mids = 0, subs = 0, untyped = 0;

		Iterator areaIt = children(first(inst, "Topology"), "Area").iterator();
		while (areaIt.hasNext()) {
			Element ae = (Element) areaIt.next();
			try {
				Area area = new Area(ae.getAttribute("Name"), ae.getAttribute("Description"), Integer.parseInt(ae.getAttribute("Address")));
				prj.addArea(area);
				areas++;
				Iterator lineIt = children(ae, "Line").iterator();
				while (lineIt.hasNext()) {
					Element le = (Element) lineIt.next();
					Line line = new Line(le.getAttribute("Name"), le.getAttribute("Description"), Integer.parseInt(le.getAttribute("Address")));
					area.addLine(line);
					lines++;
					// Devices sit in the line, or in its segments.
					NodeList devs = le.getElementsByTagName("DeviceInstance");
					for (int i = 0; i < devs.getLength(); i++) {
						Element de = (Element) devs.item(i);
						if (de.getAttribute("Address").length() == 0) {
							log.info("Device '" + de.getAttribute("Name") + "' has no address: skipped");
							continue;
						}
						try {
							line.addDevice(new Device(de.getAttribute("Name"), de.getAttribute("Description"), Integer.parseInt(de.getAttribute("Address"))));
							devices++;
						} catch (EibException e) {
							log.warn("Device skipped: " + e.getMessage());
						}
					}
				}
			} catch (EibException e) {
				log.warn("Topology entry skipped: " + e.getMessage());
			}
		}

		NodeList gas = inst.getElementsByTagName("GroupAddress");
		for (int i = 0; i < gas.getLength(); i++) {
			Element ge = (Element) gas.item(i);
			int addr = Integer.parseInt(ge.getAttribute("Address"));
			// The enclosing group ranges name the main and the mid group.
			List ranges = new ArrayList();
			for (Node p = ge.getParentNode(); p instanceof Element && ((Element) p).getTagName().equals("GroupRange"); p = p.getParentNode())
				ranges.add(0, p);
			try {
				MainGroup main = prj.getGroupByAddr((addr >> 11) & 0x1F);
				if (main == null) {
					main = new MainGroup(rangeName(ranges, 0), "", (addr >> 11) & 0x1F);
					prj.addGroup(main);
					mains++;
				}
				MidGroup mid = main.getGroupByAddr((addr >> 8) & 0x07);
				if (mid == null) {
					mid = new MidGroup(rangeName(ranges, 1), "", (addr >> 8) & 0x07);
					main.addGroup(mid);
					mids++;
				}
				SubGroup sub = new SubGroup(ge.getAttribute("Name"), ge.getAttribute("Description"), addr & 0xFF);
				int type = datapointType(ge.getAttribute("DatapointType"));
				if (type < 0) untyped++;
				sub.setEibType(type);
				mid.addGroup(sub);
				subs++;
			} catch (EibException e) {
				log.warn("Group address skipped: " + e.getMessage());
			}
		}

		log.info("Imported installation " + n + " of '" + projectName + "': " + areas + " areas, " + lines + " lines, "
				+ devices + " devices, " + mains + " main groups, " + mids + " mid groups, " + subs + " sub groups ("
				+ untyped + " untyped)");
		return prj;
	}

	private static String rangeName(List ranges, int level) {
		return (ranges.size() > level) ? ((Element) ranges.get(level)).getAttribute("Name") : "";
	}
}
