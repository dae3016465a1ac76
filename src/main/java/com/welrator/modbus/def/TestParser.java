/*
 * Round-trips a parsed Modbus XML description through XStream. main parses a description file,
 * writes the resulting ModbusDef tree to an XML file, reads it back and prints the reloaded tree,
 * its link errors and each config parameter with its dependency check. createXStream supplies one
 * configuration shared by saveXS and loadXS, so the element names written are the ones read back.
 */
package com.welrator.modbus.def;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.TreeMarshallingStrategy;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.welrator.eib.XStreamInetAddress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class TestParser {

	public static void main(String[] args) throws Exception {

		ModbusDef def = ModbusXmlParser.parseModbusDef(new File("/home/user/Documents/C5_V3.xml"));
		
		saveXS("/home/user/Desktop/test.xml", def);
		
		// A null result ends the run; the later cast to ModbusDef assumes the file's root element
		// is one and throws ClassCastException otherwise.
		Node res = (Node)loadXS("/home/user/Desktop/test.xml");
		if (res == null)
			return;
				
		System.out.println(res.dump());
		
		System.out.println("=== Dump Link Errors ===");
		for (String err : res.getRoot().getLinkErrors()) {
			System.out.println("  Err: " + err);
		}
		
		System.out.println("=== Config Parameter Dependencies ===");		
		ConfigParams pars = ((ModbusDef)res).getConfigParams();
		if (pars != null) {
			// Only Param children are printed; other nodes under the config block are skipped.
			for (Node n : pars.nodes) {
				if (!(n instanceof Param))
					continue;
				Param par = (Param)n;
				
				System.out.println(par.getName() + "=" + par.getValue() + " (checkDependencies=" + par.checkDependencies() + ")");
			}
		}
	}
	
	private static XStream createXStream() {
		XStream xstream = new XStream(new Xpp3Driver());
        // NO_REFERENCES writes each occurrence of a shared object in full instead of as a
        // reference, so a cyclic object graph makes marshalling fail.
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.setMarshallingStrategy(new TreeMarshallingStrategy());
        
        // Registered so InetAddress fields inside the tree go through this converter.
        xstream.registerConverter(new XStreamInetAddress());
        
        // Aliases give XML elements short names in place of fully qualified class names; saving
        // and loading only agree because both build their XStream here.
        xstream.alias("ModbusDef", ModbusDef.class);
        
        xstream.alias("RegsBit", RegsBit.class);
        xstream.alias("RegBit", RegBit.class);
        
        xstream.alias("RegsInt", RegsInt.class);
        xstream.alias("RegInt", RegInt.class);
        xstream.alias("RegBits", RegBits.class);
        
        xstream.alias("ModbusConfig", ConfigParams.class);
        xstream.alias("ParamBool", ParamBool.class);
        xstream.alias("ParamInt", ParamInt.class);
        xstream.alias("SelectInt", ParamMultiInt.class);
        xstream.alias("OptionInt", ParamMultiItemInt.class);
        
        xstream.alias("Exports", Exports.class);
        
        xstream.alias("ModbusDefIO", ModbusIO.class);
        
        xstream.alias("ModbusOpS", ModbusOpSequence.class);
        xstream.alias("ModbusOpRead", ModbusOpRead.class);
        xstream.alias("ModbusOpCheck", ModbusOpCheck.class);
        xstream.alias("ModbusOpSet", ModbusOpSet.class);		
        // XStream 1.4.18+ reads only allowed types.
        xstream.allowTypesByWildcard(new String[] { "com.welrator.**" });
		
		return xstream;
	}
	
	public static void saveXS(String filename, Object obj) throws FileNotFoundException, IOException {
		XStream xstream = createXStream();
		
		 OutputStreamWriter fout = null;
	        try {
	            // The UTF-8 writer keeps the output encoding independent of the platform default.
	            fout = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
	            xstream.toXML(obj, fout);		
	        } catch (FileNotFoundException fnfe) {
	            // The catch blocks only rethrow; the finally block still closes the writer on
	            // success or failure.
	            throw fnfe;
	        } catch (IOException ioe) {
	            throw ioe;
	        } finally {
	            // fout stays null if opening the file failed, so there is nothing to close then.
	            if (fout != null)
	                fout.close();
	        } 
	}
	
	public static Object loadXS(String filename) throws FileNotFoundException, IOException  {
		XStream xstream = createXStream();
		
        InputStreamReader fin = null;
        try {
            fin = new InputStreamReader(new FileInputStream(filename), "UTF-8");
            // Passing null as the root makes XStream build a new object from the XML instead of
            // filling an existing one.
            return xstream.fromXML(fin, null);
        } catch (FileNotFoundException fnfe) {
            throw fnfe;
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            if (fin != null)
                fin.close();
        }		
	}
}
