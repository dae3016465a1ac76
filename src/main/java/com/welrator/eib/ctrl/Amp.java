/*
 * Scales numeric input by a factor: each input value that converts to a Double is multiplied by
 * the factor's current value and sent from the output producer. The factor is a VarDouble that is
 * registered both as the consumer and as the producer of its parameter definition.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;

/**
 * Multiplies each numeric input by the factor and emits the result as a Double.
 */
public class Amp extends CtrlComponentImpl {

	protected VarDouble factor;

	protected ConsumerHelper input = new ConsumerHelper(this) {
		protected void onData(long hint, Object data) {
			// Input that cannot be made a Double produces no output.
			Double tmp = NativeTypeConverter.makeDouble(data);
			if (tmp != null) {
				// The factor is read on every input, so a changed factor applies from the next
				// value on; for example, input 3 with factor 2.5 sends 7.5.
				output.set(hint, new Double(tmp.doubleValue() * factor.getValue()));
			}
		}
		public VarDef getInDef() {
			return VarDef.FLOAT;
		}
	};

	protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this, false);

	public Amp() {
		this(1.0);
	}

	public Amp(double _factor) {
		factor = new VarDouble(this, _factor);
	}

	protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
		EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"),
				str("grp.receive.desc"));
		grpReceive.addIODef(def("amp.in", 18, input, null));
		defs.addIOGroup(grpReceive);

		EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"),
				str("grp.transmit.desc"));
		grpTransmit.addIODef(def("amp.out", 4, null, output));
		defs.addIOGroup(grpTransmit);

		EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"),
				str("grp.params.desc"));
		grpParams.addIODef(def("amp.factor", 1, factor, factor));
		defs.addIOGroup(grpParams);
	}

	public String getDevTypeName() {
		return str("amp.name");
	}

}
