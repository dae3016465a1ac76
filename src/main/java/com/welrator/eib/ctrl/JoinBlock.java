/*
 * Joins several inputs into a single output: each Input stores what it receives and sets the
 * shared output producer with the same hint and data, so the latest value from any input is what
 * goes out. The number of inputs comes from the stored "inputs" value, is clamped to 2..16, and a
 * change resets the definitions so that populateIoDefs builds them again.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;

//##########################################################################
public class JoinBlock extends CtrlComponentImpl {

    // Init Logger
    protected static final Logger log = Logger.getLogger(JoinBlock.class);

    /**
     * index is 1-based, because populateIoDefs passes i+1.
     */
    protected class Input extends VarHelper {
	int index;
	Input(int _index, EibVirtualDevice _vdev) {
	    super(VarDef.ANY, _vdev);
	    index = _index;
	}
	protected void onData(long hint, Object data) {
	    set(hint, data);
	    JoinBlock.this.output.set(hint, data);
	}
    }

    protected int inputs = 2;
    protected Input in[] = null;
    protected ProducerHelper output =
	new ProducerHelper(VarDef.ANY, this, false);

    /**
     * New Input objects are created on every call, even when the array is kept. Each input's id
     * and names get its 1-based number appended, so input 3 uses the join.in texts followed by 3.
     */
    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
	if (in == null)
	    in = new Input[inputs];
	for (int i = 0; i < inputs; i++)
	    in[i] = new Input(i+1, this);
	EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"),str("grp.receive.desc"));
	for (int i = 0; i < inputs; i++)
	    grpReceive.addIODef(new EibVirtualDevice.IODef(str("join.in.id") + Integer.toString(i+1),
		str("join.in.name") + Integer.toString(i+1),
		str("join.in.sname") + Integer.toString(i+1),
		str("join.in.desc"),
		18, in[i], null));
	defs.addIOGroup(grpReceive);

	EibVirtualDevice.IOGroup grpTransmit =
	    new EibVirtualDevice.IOGroup(str("grp.transmit.name"),
			str("grp.transmit.desc"));
	grpTransmit.addIODef(def("join.out",
		4, null, output));
	defs.addIOGroup(grpTransmit);
    }

    /**
     * The type name ends with the input count, so a block with 4 inputs shows the join.name text
     * followed by 4.
     */
    public String getDevTypeName() {
	return str("join.name") + Integer.toString(inputs);
    }

    /**
     * A missing or non-numeric value gives 2; 20 is clamped to 16 and 1 is raised to 2. in is
     * cleared so that populateIoDefs allocates a new array sized by inputs.
     */
    public synchronized void onLoad(HashMap storage) {
	// Use Number type since it is base for all numeric wrapper types.
	Object obj = storage.get("inputs");
	int ins = 2;
	if (obj instanceof Number)
	    ins = ((Number)obj).intValue();
	if (ins < 2)
	    ins = 2;
	else if (ins > 16)
	    ins = 16;
	if (inputs != ins) {
	    in = null;
	    resetDefinitions();
	    inputs = ins;
	}
    }

    public void onSave(HashMap storage) {
	// Stored as an Integer, which onLoad reads back through Number.
	storage.put("inputs", new Integer(inputs));
    }

}
//##########################################################################
