/*
 * Handles a button with a configurable number of states, at least 2 and by default 3. State
 * indices are zero-based, while input values are one-based: an input value n from 1 to numStates
 * selects state n-1. onSetState selects a state and sends that state's configured value on the
 * output. populateIoDefs builds the parameter list for the current state count, and a change to
 * numStates calls resetDefinitions. On load the state starts from the init parameter and is
 * replaced by the stored state when initMode is 0.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarInteger;
import com.welrator.eib.ctrl.VarIntegerHelper;
import com.welrator.eib.ctrl.VarObject;
import com.welrator.eib.ui.ButMultiState;
import com.welrator.eib.ui.HndState;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;
import java.util.Vector;

public class ButMultiStateImpl extends UIComponentImpl implements ButMultiState {

  protected static final Logger log = Logger.getLogger(ButMultiStateImpl.class);

  /**
   * Input 
   */  
  protected VarIntegerHelper input = new VarIntegerHelper(this,false){
    protected void onData(long hint,int newVal){
      // With 3 states, an input of 2 gives state 1 and stores 2. Inputs 0 or 4 are ignored, and
      // the value is not stored.
      if (newVal > 0 && newVal <= numStates.getValue()){
        setState(newVal-1);
        setValue(newVal);
      }
    }
  };
      
  /**
   * Output 
   */  
  protected ProducerHelper output = new ProducerHelper(VarDef.ANY,this,false);
      
  /**
   * Num states
   */  
  protected VarIntegerHelper numStates = new VarIntegerHelper(this,3){
    protected void onData(long hint,int newVal){
      // Counts below 2 are ignored. init is clamped to the last valid index: with init 4 and a new
      // count of 3, init becomes 2.
      if (newVal > 1){
        resetDefinitions();
        if (init.getValue() >= newVal) init.setValue(newVal-1);
        setValue(hint,newVal);
      }
    }
  };
      
  /**
   * init mode
   */  
  protected VarInteger initMode = new VarInteger(this,
                                                 new String[]{
                                                   str("initmode.last"),
                                                   str("initmode.initvalue")
                                                 });
      
  /**
   * init value
   */  
  protected VarInteger init = new VarInteger(this,
                                             new String[]{
                                               str("off"),
                                               str("on") 
                                             });
      
  /**
   * Values sent for each state
   */  
  protected Vector valStates = new Vector();
      
  /**
   * Constructor
   */  
  public ButMultiStateImpl(Properties initProperties){
    super(initProperties);
    // Null properties or a missing NumStates key both give "3".
    String nss = (initProperties != null) ? initProperties.getProperty("NumStates","3") : "3";
    int ns = 3;
    try{
      ns = Integer.parseInt(nss);
    }catch(NumberFormatException nfe){
      log.error("Invalid NumStates='"+nss+"' property! Set to 3!",nfe);
    }
    // An unparsable value keeps the default 3. A parsed value below 2, such as "1", is logged and
    // raised to 2.
    if (ns < 2){
      log.error("NumStates="+ns+" is less than 2!!! FixIt!");
      ns = 2;
    }
    numStates.setValue(ns);
  }

  public ButMultiStateImpl(){
    this(null);
  }

  protected void onLoad(PersistentStorage st){
    super.onLoad(st);
    // init is applied first and then replaced by the stored state when initMode is 0, the "last"
    // entry of its enumeration.
    setState(init.getValue());
    if (initMode.getValue() == 0) loadLastState(st);
  }
      
  public void onInit(HndUI handler){
    super.onInit(handler);
  }

  protected void populateIoDefs(EibVirtualDevice.IODefs defs){
    if (log.isDebugEnabled()) log.debug("PopulateIODefs( numStates="+numStates.getValue()+" )");
    EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"),str("grp.receive.desc"));
    grpReceive.addIODef(def("multistate.in",18,input,null));
    defs.addIOGroup(grpReceive);

    EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"),str("grp.transmit.desc"));
    grpTransmit.addIODef(def("multistate.out",4,null,output));
    defs.addIOGroup(grpTransmit);

    EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"),str("grp.params.desc"));
    grpParams.addIODef(def("multistate.numstates",41,numStates,numStates));
    // Replaces init's off/on labels with one label per state, so the enumeration matches the
    // current count.
    String [] initEnum = new String[numStates.getValue()];
    for (int i=0;i<numStates.getValue();i++){
      initEnum[i] = str("state")+" "+(i+1);
    }
    init.setRange(initEnum);
    grpParams.addIODef(def("multistate.init",1,init,init));
    grpParams.addIODef(def("initmode",1,initMode,initMode));
    for(int i=0;i<numStates.getValue();i++){
      // valStates only grows. Entries beyond the current count are kept, so their values come back
      // if the count is raised again. A new entry i defaults to i+1, which matches the one-based
      // input numbering.
      if (valStates.size() <= i) valStates.add(new VarObject(this,new Integer(i+1)));
      final VarObject valState = (VarObject)valStates.get(i);
      grpParams.addIODef(
        new EibVirtualDevice.IODef(
          str("multistate.state.id")+(i+1),
          str("multistate.state.name")+" "+(i+1),
          str("multistate.state.sname")+(i+1),
          str("multistate.state.desc"),
          7,
          valState,
          valState
        )
      );
    }
    defs.addIOGroup(grpParams);
  }

  public String getDevTypeName(){
    return str("multistate.name");
  }

  public String getDevTypeShortName(){
    return str("multistate.sname");
  }

  public void onSetState(HndUI handler,int nstate){
    // Out-of-range indices are ignored. valStates must already hold an entry at nstate, and
    // populateIoDefs creates these.
    if (nstate >= 0 && nstate < numStates.getValue()){
      setState(nstate);
      output.set(((VarObject)valStates.get(nstate)).getData());
    }
  }

  public void addHndState(HndState handler){
    super.addHndState(handler);
  }
      
  public Class getComponentClass(){
    return ButMultiState.class;
  }
}
