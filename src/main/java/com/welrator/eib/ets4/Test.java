/*
 * Builds an Ets4Import over one fixed .knxproj file and calls loadInstallation with 0; any
 * IOException escapes main.
 */
package com.welrator.eib.ets4;

import java.io.File;
import java.io.IOException;

public class Test {
	public static void main(String[] args) throws IOException {
		Ets4Import imp = new Ets4Import(new File("/home/exampleuser/eibprj/ets5_bad_dt3.knxproj"));
		imp.loadInstallation(0);
	}
}
