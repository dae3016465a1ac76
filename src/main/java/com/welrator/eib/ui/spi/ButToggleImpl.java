/*
 * Handles a two-state toggle button with state 0 for off and 1 for on. A boolean input sets the
 * state directly without sending anything. A click sends valOn from state 0 or valOff from state
 * 1, and it switches the state only when activate is true. A text input sets the button label. On
 * load the state starts from init and is replaced by the stored state when initMode is 0. Long and
 * ultra-long clicks are ignored.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarBooleanHelper;
import com.welrator.eib.ctrl.VarInteger;
import com.welrator.eib.ctrl.VarObject;
import com.welrator.eib.ctrl.VarStringHelper;
import com.welrator.eib.ui.ButToggle;
import com.welrator.eib.ui.Hnd2State;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButToggleImpl extends UIComponentImpl implements ButToggle {

  protected static final Logger log = Logger.getLogger(ButToggleImpl.class);

  /**
   * Input 
   */  
  protected VarBooleanHelper input = new VarBooleanHelper(this,false,false){
    // True maps to state 1 and false to state 0. The value is then stored with the hint.
    protected void onData(long hint,boolean newVal){
      if (newVal) setState(1);
      else setState(0);
      // The state is changed before the value and hint are stored.
      setValue(hint,newVal);
    }
  };
      
  /**
   * Button text 
   */  
  protected VarStringHelper text = new VarStringHelper(this,"") {
    protected void onData(long hint,String newVal){
      // Only passes the text to setText; setValue is not called here.
      setText(newVal);
    }
  };

  /**
   * Output 
   */  
  protected ProducerHelper output = new ProducerHelper(VarDef.ANY,this,false);
      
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
   * Values for on and off
   */  
  protected VarObject valOn = new VarObject(this,Boolean.TRUE);
  /**
   * The defaults are Boolean TRUE and FALSE, and populateIoDefs exposes both as editable type-7
   * parameters.
   */
  protected VarObject valOff = new VarObject(this,Boolean.FALSE);
      
  /**
   * Constructor
   */  
  public ButToggleImpl(Properties initProperties){
    super(initProperties);
  }

  public ButToggleImpl(){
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

  /**
   * input and text are given only in the first variable slot and output only in the second; each
   * parameter fills both slots.
   */
  protected void populateIoDefs(EibVirtualDevice.IODefs defs){
    EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"),str("grp.receive.desc"));
    grpReceive.addIODef(def("toggle.in",18,input,null));
    grpReceive.addIODef(def("toggle.text",2,text,null));
    defs.addIOGroup(grpReceive);

    EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"),str("grp.transmit.desc"));
    grpTransmit.addIODef(def("toggle.out",4,null,output));
    defs.addIOGroup(grpTransmit);

    EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"),str("grp.params.desc"));
    grpParams.addIODef(def("toggle.init",1,init,init));
    grpParams.addIODef(def("initmode",1,initMode,initMode));
    grpParams.addIODef(def("toggle.valon",7,valOn,valOn));
    grpParams.addIODef(def("toggle.valoff",7,valOff,valOff));
    defs.addIOGroup(grpParams);
  }

  public String getDevTypeName(){
    return str("toggle.name");
  }

  public String getDevTypeShortName(){
    return str("toggle.sname");
  }
      
  public void onClick(HndUI handler,int state,boolean activate){
    // Works from the state passed in, not from a stored field. State 0 with activate true moves to
    // 1 and sends valOn. State 0 with activate false sends valOn and stays at 0. Any state other
    // than 0 or 1 does nothing.
    switch(state){
    case 0:
      if (activate) setState(handler,1);
      output.set(valOn.getData());
      break;
    case 1:
      if (activate) setState(handler,0);
      output.set(valOff.getData());
      break;
    default:
      break;
    }
  }

  public void onLongClick(HndUI handler,int state,boolean activate){
    //do nothing
  }

  public void onUltraLongClick(HndUI handler,int state,boolean activate){
    //do nothing
  }

  public void addHndState(Hnd2State handler){
    super.addHndState(handler);
  }
      
  public Class getComponentClass(){
    return ButToggle.class;
  }
}
