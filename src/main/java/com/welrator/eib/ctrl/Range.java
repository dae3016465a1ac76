/*
 * Clamps incoming numbers between two configurable bounds and sends the result to its output.
 * Input values are converted to double and passed to process, which limits them to the range and
 * calls set on the output. The dropEqual parameter is copied onto the output at init, so repeated
 * equal results are sent once.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.VarDef;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

public class Range extends CtrlComponentImpl {

	protected static final Logger log = Logger.getLogger(Range.class);

	/**
	 * The defaults span the whole double range, so until the bounds are changed values pass
	 * unchanged.
	 */
	private VarDouble from = new VarDouble(this, -Double.MAX_VALUE);
	private VarDouble to = new VarDouble(this, Double.MAX_VALUE);
	private VarBoolean dropEqual = new VarBoolean(this, true);

	/**
	 * Values that cannot be turned into a double are ignored and produce no output.
	 */
	private ConsumerHelper input = new ConsumerHelper(this) {
		protected void onData(long hint, Object data) {
			Double tmp = NativeTypeConverter.makeDouble(data); 
			if (tmp != null) {
				process(tmp.doubleValue());
			}
		}
		public VarDef getInDef() {
			return VarDef.FLOAT;
		}
	};
	
	private ProducerHelper output = new ProducerHelper(VarDef.ANY, this);
	
	
	public Range() {
	}

	/**
	 * The bounds are stored in ascending order whatever order they are passed in.
	 */
	public Range(double _from, double _to) {
		if (_from < _to) {
			from.setValue(-1, _from);
			to.setValue(-1, _to);
		} else {
			from.setValue(-1, _to);
			to.setValue(-1, _from);
		}
	}
	
	
	/**
	 * The output's drop setting follows the parameter only as set at init.
	 */
	public void onInit() {
		super.onInit();
		output.setDropEqualData(dropEqual.getValue());
	}

	
	public EibVirtualConsumer getInput() {
		return input;
	}
	
	public EibVirtualProducer getOutput() {
		return output;
	}

	private void process(double in) {
		// The bounds can still be set in reverse through parameters, so both orders are handled;
		// with from 10 and to 0, an input of -5 gives 0 and 12 gives 10.
		if (from.getValue() <= to.getValue()) {
			if (in < from.getValue()) {
				in = from.getValue();
			} else if (in > to.getValue()) {
				in = to.getValue();
			}
		} else {
			if (in < to.getValue()) {
				in = to.getValue();
			} else if (in > from.getValue()) {
				in = from.getValue();
			}
		}
		output.set(new Double(in));
	}

	protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
		EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"),
				str("grp.receive.desc"));
		grpReceive.addIODef(def("range.in", 18, input, null));
		defs.addIOGroup(grpReceive);

		EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"),
				str("grp.transmit.desc"));
		grpTransmit.addIODef(def("range.out", 4, null, output));
		defs.addIOGroup(grpTransmit);

		EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"),
				str("grp.params.desc"));
		grpParams.addIODef(def("range.from", 1, from, from));
		grpParams.addIODef(def("range.to", 1, to, to));
		grpParams.addIODef(def("dropequaldata", 1, dropEqual, dropEqual));
		defs.addIOGroup(grpParams);
	}

	public String getDevTypeName() {
		return str("range.name");
	}

}
