/*
 * Builds a demo heating and cooling control from two blocks. SetPoint keeps a value that boolean
 * up/down input steps within min and max. Thermostat compares a temperature with a set point to
 * drive heat and cool outputs. createControlSystem wraps both blocks in VDevices, adds them to the
 * project and connects them, and any given peripheral objects, with VLinks that name the blocks'
 * inputs and outputs.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibException;
import com.welrator.eib.EibObj;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.Project;
import com.welrator.eib.VDevice;
import com.welrator.eib.VLink;
import com.welrator.eib.VarDef;

import java.util.Iterator;

/**
 * Demo thermostat: a set point stepped up and down by a KNX object, compared with the room
 * temperature; the heater load is on while the room is below the set point, the cooler load
 * while it is above.
 */
public class CtrlDemo {

	/**
	 * A set point that each up/down value steps by the step, kept within [min, max].
	 */
	public static class SetPoint extends CtrlComponentImpl {
		protected VarDouble value = new VarDouble(this, 21.0);
		protected VarDouble step = new VarDouble(this, 0.5);
		protected VarDouble min = new VarDouble(this, 16.0);
		protected VarDouble max = new VarDouble(this, 28.0);

		protected ConsumerHelper upDown = new ConsumerHelper(this) {
			protected void onData(long hint, Object data) {
				// Input that BOOLEAN cannot convert, such as "abc", is ignored; a number counts as
				// true when it is nonzero.
				Object up = VarDef.BOOLEAN.convert(data);
				if (up == null)
					return;
				// With the defaults, value 21.0 plus true gives 21.5; at 28.0, another true gives
				// 28.5, which is clamped back to the max of 28.0.
				double sp = value.getValue() + (((Boolean)up).booleanValue() ? step.getValue() : -step.getValue());
				if (sp > max.getValue())
					sp = max.getValue();
				if (sp < min.getValue())
					sp = min.getValue();
				value.setValue(hint, sp);
			}
			public VarDef getInDef() {
				return VarDef.BOOLEAN;
			}
		};

		protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
			EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"),
					str("grp.receive.desc"));
			grpReceive.addIODef(def("setpoint.updown", 18, upDown, null));
			defs.addIOGroup(grpReceive);

			EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"),
					str("grp.transmit.desc"));
			grpTransmit.addIODef(def("setpoint.value", 7, value, value));
			defs.addIOGroup(grpTransmit);

			EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"),
					str("grp.params.desc"));
			grpParams.addIODef(def("setpoint.step", 1, step, step));
			grpParams.addIODef(def("setpoint.min", 1, min, min));
			grpParams.addIODef(def("setpoint.max", 1, max, max));
			defs.addIOGroup(grpParams);
		}

		public String getDevTypeName() {
			return str("setpoint.name");
		}

		public String getDevTypeShortName() {
			return str("setpoint.sname");
		}
	}

	/**
	 * Compares the temperature with the set point: heat is true below it, cool above it. Until a
	 * set point arrives, the one held by the set point's producer is used.
	 */
	public static class Thermostat extends CtrlComponentImpl {
		/**
		 * Latest temperature and set point; each stays null until a convertible value arrives, and
		 * neither is saved.
		 */
		private transient Double temp = null;
		private transient Double setPoint = null;

		protected ConsumerHelper tempIn = new ConsumerHelper(this) {
			protected void onData(long hint, Object data) {
				Object d = VarDef.FLOAT.convert(data);
				if (d != null) {
					temp = (Double)d;
					process(hint);
				}
			}
			public VarDef getInDef() {
				return VarDef.FLOAT;
			}
		};

		protected ConsumerHelper setPointIn = new ConsumerHelper(this) {
			protected void onData(long hint, Object data) {
				Object d = VarDef.FLOAT.convert(data);
				if (d != null) {
					setPoint = (Double)d;
					process(hint);
				}
			}
			public VarDef getInDef() {
				return VarDef.FLOAT;
			}
		};

		protected ProducerHelper heat = new ProducerHelper(VarDef.BOOLEAN, this, true);
		protected ProducerHelper cool = new ProducerHelper(VarDef.BOOLEAN, this, true);

		private void process(long hint) {
			// Until a set point has arrived, the current data of each producer attached to the set
			// point input is tried in turn, and the first value that converts is taken.
			if (setPoint == null) {
				Iterator iter = setPointIn.getAttachedProducersIterator();
				while (iter.hasNext() && setPoint == null)
					setPoint = (Double)VarDef.FLOAT.convert(((EibVirtualProducer)iter.next()).getData());
			}
			// Nothing is sent until both a temperature and a set point are known.
			if (temp == null || setPoint == null)
				return;
			// At equal values both outputs are false; for example, temp 20.0 with set point 21.0
			// gives heat true and cool false.
			heat.set(hint, Boolean.valueOf(temp.doubleValue() < setPoint.doubleValue()));
			cool.set(hint, Boolean.valueOf(temp.doubleValue() > setPoint.doubleValue()));
		}

		protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
			EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"),
					str("grp.receive.desc"));
			grpReceive.addIODef(def("thermostat.temp", 18, tempIn, null));
			grpReceive.addIODef(def("thermostat.setpoint", 18, setPointIn, null));
			defs.addIOGroup(grpReceive);

			EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"),
					str("grp.transmit.desc"));
			grpTransmit.addIODef(def("thermostat.heat", 4, null, heat));
			grpTransmit.addIODef(def("thermostat.cool", 4, null, cool));
			defs.addIOGroup(grpTransmit);
		}

		public String getDevTypeName() {
			return str("thermostat.name");
		}

		public String getDevTypeShortName() {
			return str("thermostat.sname");
		}
	}

	/**
	 * Builds the thermostat in the project: upDownCtrl -> set point -> thermostat <- roomTemperature;
	 * thermostat heat -> heaterLoad, cool -> coolerLoad. A null argument leaves its link out.
	 */
	public static void createControlSystem(Project project, EibObj upDownCtrl, EibObj roomTemperature,
			EibObj heaterLoad, EibObj coolerLoad) throws EibException {
		// Each block is wrapped in a VDevice, whose id serves as a link end.
		VDevice setPoint = new VDevice(new SetPoint());
		VDevice thermostat = new VDevice(new Thermostat());
		project.addVDevice(setPoint);
		project.addVDevice(thermostat);

		// The node strings name the blocks' outputs and inputs; an end with a null node refers to
		// the other object's own producer or consumer, or a DeviceObject's sending group or
		// consumer, as VLink resolves it.
		project.addVLink(new VLink(setPoint.getId(), "value", thermostat.getId(), "setpoint"));
		if (upDownCtrl != null)
			project.addVLink(new VLink(upDownCtrl.getId(), null, setPoint.getId(), "updown"));
		if (roomTemperature != null)
			project.addVLink(new VLink(roomTemperature.getId(), null, thermostat.getId(), "temp"));
		if (heaterLoad != null)
			project.addVLink(new VLink(thermostat.getId(), "heat", heaterLoad.getId(), null));
		if (coolerLoad != null)
			project.addVLink(new VLink(thermostat.getId(), "cool", coolerLoad.getId(), null));
	}
}
