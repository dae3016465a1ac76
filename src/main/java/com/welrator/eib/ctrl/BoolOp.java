/*
 * Base for boolean logic components with a configurable number of boolean inputs and one output.
 * Each input stores the value it receives, marks itself valid and asks the subclass to recompute
 * through process(hint). The definitions hold three groups: receive (one entry per input),
 * transmit (the output) and params (the drop-equal flag). The input count is saved and restored
 * through the storage map and kept between 2 and 16; a change discards the definitions so they are
 * rebuilt at the new size.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;

/**
 * Bool operation base component
 */
public abstract class BoolOp extends CtrlComponentImpl {
    protected static final Logger log = Logger.getLogger(BoolOp.class);
    
    protected class Input extends VarBooleanHelper {
        protected boolean validData = false; 
        
        Input(EibVirtualDevice vdev){
            super(vdev);
        }
        
        /**
         * The value and the valid flag are set before process runs, so the subclass sees the new
         * input. Inputs not yet received report not valid.
         */
        protected void onData(long hint, boolean data){
            setValue(hint, data);
            validData = true;
            BoolOp.this.process(hint);
        }

        protected boolean getDataValid() {
            return validData;
        }

        protected void setDataValid(boolean valid) {
            validData = valid;
        }

        protected boolean isDataValid() {
            return validData;
        }
        
    }
    
    /**
     * Defaults to 2 and is changed only by onLoad, which keeps it within 2 to 16.
     */
    protected int inputs = 2;
    protected Input[] in = null;
    protected ProducerHelper output =  new ProducerHelper(VarDef.ANY, this, false);
    protected VarBoolean dropEqual = new VarBoolean(this, false);
    
    @Override
    protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
        // The array is allocated only when absent, as after onLoad clears it on a size change, but
        // each call fills every slot with a new Input.
        if (in == null){
            in = new Input[inputs];
        }
        for(int i = 0; i < inputs; i++){
            in[i] = new Input(this);
        }
        EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(
            str("grp.receive.name"),
            str("grp.receive.desc")           
        );
        for(int i = 0; i < inputs; i++){
            // Input ids and names are numbered from 1: slot 0 gets the "boolop.in.id" text
            // followed by "1".
            grpReceive.addIODef(new EibVirtualDevice.IODef(
                str("boolop.in.id")+Integer.toString(i+1),
                str("boolop.in.name")+Integer.toString(i+1),
                str("boolop.in.sname")+Integer.toString(i+1),
                str("boolop.in.desc"),
                18,
                in[i],
                null
            ));
        }
        defs.addIOGroup(grpReceive);
        EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(
            str("grp.transmit.name"),
            str("grp.transmit.desc")
        );
        grpTransmit.addIODef(new EibVirtualDevice.IODef(
            str("boolop.out.id"),
            str("boolop.out.name"),
            str("boolop.out.sname"),
            str("boolop.out.desc"),
            4,
            null,
            output
        ));        
        defs.addIOGroup(grpTransmit);
        EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"), str("grp.params.desc"));
        // The same variable serves as both consumer and producer of the parameter.
        grpParams.addIODef(def("dropequaldata", 1, dropEqual, dropEqual));
        defs.addIOGroup(grpParams);
    }
    
    public abstract String getDevTypeName();    

    protected abstract void process(long hint);

    /**
     * Missing or non-numeric values give 2, and out-of-range values are clamped, e.g. 1 becomes 2
     * and 20 becomes 16.
     */
    public synchronized void onLoad(HashMap storage) {
        Object obj = storage.get("inputs");
        int ins = 2;
        if (obj instanceof Number)
            ins = ((Number) obj).intValue();
        if (ins < 2)
            ins = 2;
        else
        if (ins > 16)
            ins = 16;
        // Clearing the array and the definitions only when the count changes keeps the existing
        // inputs and their values when it is unchanged.
        if (inputs != ins){
            in = null;
            resetDefinitions();
            inputs = ins;
        }
    }
    
    public void onInit(){
        super.onInit();
        // The output's drop-equal behaviour takes the parameter's value at the time of init.
        output.setDropEqualData(dropEqual.getValue());
    }

    public synchronized void onSave(HashMap storage) {
        // Stored as an Integer so that onLoad's Number check reads it back.
        storage.put("inputs", new Integer(inputs));
    }


}
