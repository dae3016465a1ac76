package com.welrator.eib.ets4;

import java.io.File;
import java.io.IOException;

public class Test {
  public static void main(String [] args) throws IOException{
    Ets4Import imp = new Ets4Import(new File("/home/user/t/secknxproj/Sample_Office_V3.knxproj"));
    // Opens the project file given above and loads installation 0 from it.
    imp.loadInstallation(0);
  }
}
