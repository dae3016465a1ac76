/*
 * Builds a definition tree from an XML DOM. parseModbusDef requires a ModbusDef root element.
 * parseNode creates one node per element by tag, applies its attributes through setAttr, and
 * recurses into child elements. The finished root is linked once. An unknown element, an unknown
 * attribute, a child under a node that is not a Nodes, or a malformed number or enum name throws
 * and aborts the parse.
 */
package com.welrator.modbus.def;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Reads a definition file. Elements carry the save names (ModbusDef, RegsBit, RegBit, RegsInt,
 * RegInt, RegBits, ModbusConfig, ParamBool, ParamInt, SelectInt, OptionInt, Exports, ModbusDefIO,
 * ModbusOpS, ModbusOpRead, ModbusOpCheck, ModbusOpSet) and their settings as attributes named
 * like the fields (id, name, desc, type, addr, size, mode, pollInterval, pollIntervalId,
 * forceMultiWrite, bit, bits, value, min, max, depends, reg, ref, param). The result is linked;
 * its link errors list the broken references.
 */
public class ModbusXmlParser
{
    public static ModbusDef parseModbusDef(File file) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // parse throws for malformed XML or an unreadable file.
        Element root = f.newDocumentBuilder().parse(file).getDocumentElement();
        if (!"ModbusDef".equals(root.getTagName()))
            throw new IllegalArgumentException("Not a Modbus definition: <" + root.getTagName() + ">");

        // The cast cannot fail: the tag was checked, and create maps ModbusDef to a ModbusDef.
        ModbusDef def = (ModbusDef)parseNode(root);
        // Linking waits until the whole tree is built, so a reference can resolve to a node that
        // appears later in the file.
        def.link();
        return def;
    }

    private static Node create(String tag)
    {
        switch (tag) {
            case "ModbusDef": return new ModbusDef();
            case "RegsBit": return new RegsBit();
            case "RegBit": return new RegBit();
            case "RegsInt": return new RegsInt();
            case "RegInt": return new RegInt();
            case "RegBits": return new RegBits();
            case "ModbusConfig": return new ConfigParams();
            case "ParamBool": return new ParamBool();
            case "ParamInt": return new ParamInt();
            case "SelectInt": return new ParamMultiInt();
            case "OptionInt": return new ParamMultiItemInt();
            case "Exports": return new Exports();
            case "ModbusDefIO": return new ModbusIO();
            case "ModbusOpS": return new ModbusOpSequence();
            case "ModbusOpRead": return new ModbusOpRead();
            case "ModbusOpCheck": return new ModbusOpCheck();
            case "ModbusOpSet": return new ModbusOpSet();
        }
        // Tags are matched exactly, including case.
        throw new IllegalArgumentException("Unknown element <" + tag + ">");
    }

    private static Node parseNode(Element e)
    {
        Node n = create(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        String paramValue = null;
        // NamedNodeMap gives the attributes in no fixed order, which is why a Param's value is
        // held back until the loop ends.
        for (int i = 0; i < attrs.getLength(); i++) {
            String a = attrs.item(i).getNodeName();
            String v = attrs.item(i).getNodeValue();
            if (a.equals("value") && n instanceof Param)
                paramValue = v;		// set after min and max are known
            else
                setAttr(n, a, v);
        }
        if (paramValue != null)
            ((Param)n).setValue(paramValue);

        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Text, comments and whitespace between elements are skipped, so only element children
            // count.
            if (!(children.item(i) instanceof Element))
                continue;
            // A leaf node may still contain text; only an element child under it is refused.
            if (!(n instanceof Nodes))
                throw new IllegalArgumentException("<" + e.getTagName() + "> takes no children");
            ((Nodes)n).add(parseNode((Element)children.item(i)));
        }
        return n;
    }

    private static void setAttr(Node n, String a, String v)
    {
        // The checks run from general to specific, and the first block that handles an attribute
        // returns, so this order decides which setter gets an attribute when a node matches more
        // than one block.
        switch (a) {
            case "id": n.id = v; return;
            case "name": n.name = v; return;
            case "desc": n.desc = v; return;
        }
        if (n instanceof Regs) {
            Regs r = (Regs)n;
            switch (a) {
                // Enum valueOf throws IllegalArgumentException for any name that is not an exact
                // constant name.
                case "type": r.setType(Regs.Type.valueOf(v)); return;
                case "pollInterval": r.setPollInterval(Long.parseLong(v)); return;
                case "pollIntervalId": r.setPollIntervalId(v); return;
                case "forceMultiWrite": r.setForceMultiWrite(Boolean.parseBoolean(v)); return;
            }
        }
        if (n instanceof Reg) {
            Reg r = (Reg)n;
            switch (a) {
                // Integer.decode accepts decimal, 0x or # hex, and octal with a leading 0, so
                // addr="010" gives 8.
                case "addr": r.setAddr(Integer.decode(v)); return;
                case "size": r.setSize(Integer.decode(v)); return;
                case "mode": r.setMode(Mode.valueOf(v)); return;
            }
        }
        if (n instanceof RegInt && a.equals("type")) {
            ((RegInt)n).setType(v);
            ((RegInt)n).setSize(Math.max(ModbusUtils.getSize(v), 0));
            return;
        }
        if (n instanceof RegBits && a.equals("bit")) {
            ((RegBits)n).bit = Integer.parseInt(v);
            return;
        }
        if (n instanceof RegBits && a.equals("bits")) {
            ((RegBits)n).bits = Integer.parseInt(v);
            return;
        }
        if (n instanceof Param && a.equals("depends")) {
            ((Param)n).setDepends(v);
            return;
        }
        // min and max use Integer.decode, so hex limits such as 0x7F are accepted.
        if (n instanceof ParamInt && (a.equals("min") || a.equals("max"))) {
            if (a.equals("min"))
                ((ParamInt)n).min = Integer.decode(v);
            else
                ((ParamInt)n).max = Integer.decode(v);
            return;
        }
        if (n instanceof ModbusIO && a.equals("reg")) {
            ((ModbusIO)n).reg = v;
            return;
        }
        // ModbusOpCheck and ModbusOpSet inherit ref and value from ModbusOpRead, so this block
        // serves all three.
        if (n instanceof ModbusOpRead && (a.equals("ref") || a.equals("value"))) {
            if (a.equals("ref"))
                ((ModbusOpRead)n).ref = v;
            else
                ((ModbusOpRead)n).value = v;
            return;
        }
        if (n instanceof ModbusOpSet && a.equals("param")) {
            ((ModbusOpSet)n).param = v;
            return;
        }
        // An attribute that no block handled is an error rather than ignored.
        throw new IllegalArgumentException("Unknown attribute " + a + " of " + n.getClass().getSimpleName());
    }
}
