/*
 * Builds on Amp with the constructor argument -1.0 and describes one receive input and one
 * transmit output for the device.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;

//##########################################################################
public class Inverter extends Amp {

    public Inverter() { super(-1.0); }

    /**
     * The input and output consumers bound here are inherited, since this class declares none.
     */
    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
	EibVirtualDevice.IOGroup grpReceive =
	    new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
	grpReceive.addIODef(def("inv.in", 18, input, null));
	defs.addIOGroup(grpReceive);

	EibVirtualDevice.IOGroup grpTransmit =
	    new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
	grpTransmit.addIODef(def("inv.out", 4, null, output));
	defs.addIOGroup(grpTransmit);
    }

    public String getDevTypeName() {
	return str("inv.name");
    }

}
//##########################################################################
