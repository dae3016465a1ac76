/*
 * Runs a macro from a button and shows whether it is running: the button state is 1 while the
 * macro runs and 0 otherwise. The macro work is done by one inner Macro subclass instance. The
 * ButMacro start, edit and stop calls and the load methods are passed to that wrapper. setProject,
 * setId and onCtrl go to both the component superclass and the wrapper, so the two share the same
 * project, id and control events. A click stops a running macro or starts an idle one.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.Load;
import com.welrator.eib.ObjId;
import com.welrator.eib.Project;
import com.welrator.eib.ctrl.Macro;
import com.welrator.eib.ctrl.MacroCommand;
import com.welrator.eib.ui.ButMacro;
import com.welrator.eib.ui.Hnd2State;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButMacroImpl extends UIComponentImpl implements ButMacro,MacroCommand {

  protected final static Logger log = Logger.getLogger(ButMacroImpl.class);

  /**
   * Macro that mirrors its running state on the button state.
   */
  private class MacroWrapper extends Macro{
	    /**
	    * IO definitions of the macro.
	    *
	    * @return     definitions for the eTS
	    *
	    */
	    protected EibVirtualDevice.IODefs getDefinitions() {
	     	return super.getDefinitions();
	    }
 	   protected void startMacro(boolean isExec) {
	    	super.startMacro(isExec);
	    	// State 1 is set only if the macro reports running after the start, so a start that
	    	// does not take effect leaves the button state as it was.
	    	if (super.isMacroRunning()) setState(1);
	    }
 	   protected void startEditMacro(boolean isEdit,boolean getStates){
		 super.startEditMacro(isEdit,getStates);
	   }
    	protected void stopMacro(boolean sendStop) {
    		super.stopMacro(sendStop);
    	}
	    protected void doneMacro() {
	    	super.doneMacro();
	    	// State 0 is set only once the macro no longer reports running.
	    	if (!super.isMacroRunning()) setState(0);
	    }
		protected void onStartEditSignal() {
			super.onStartEditSignal();
		}
  }
  /**
   * One wrapper per button, created when the field is initialised; transient excludes it from Java
   * serialization.
   */
  private transient MacroWrapper macroWrapper = new MacroWrapper();
  /**
   * 
   * Button component implementation default constructor
   *
   */
  public ButMacroImpl(){
    this(null);
  }

  /**
   * 
   * Button component implementation constructor
   *
   * @param		initProperties 		initial properties,parsed from config template. 
   *
   */
      
  public ButMacroImpl(Properties initProperties){
    super(initProperties);
  }
    
  
  
  public  void onInit(HndUI handler) {
    super.onInit(handler);
    // Brings the button state in line with the macro's current running status when a UI handler
    // attaches.
    if (isMacroRunning())
    	setState(1);
    else 
    	setState(0);
  }
  public void setProject(Project prj) {
    super.setProject(prj);
    macroWrapper.setProject(prj);
  }
  
/* Macro wrapper stuff follows !*/  
  
    public boolean isMacroRunning() {
    	return macroWrapper.isMacroRunning();
    }
    public Load getLoad(ObjId defId) {
    	return macroWrapper.getLoad(defId);
    }
    public Load addLoad(ObjId loadId) {
    	return macroWrapper.addLoad(loadId);
    }
    public boolean delLoad(ObjId defId) {
    	return macroWrapper.delLoad(defId);
    }
	public Load modifyLoad(Load newLoad) {
		return macroWrapper.modifyLoad(newLoad);
	}
	public boolean sendTestLoad(ObjId defId,Number value) {
		return macroWrapper.sendTestLoad(defId,value);
	}	
	/**
	 * Adds no definitions of its own; the IO definitions are taken from the wrapper by
	 * getDefinitions below.
	 */
	protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
	}
	protected EibVirtualDevice.IODefs getDefinitions() {
		return macroWrapper.getDefinitions();
	}
    
    public String getDevTypeName(){
      return "Macro";
    }
    public String getDevTypeShortName(){
      return "Macro";
    }
    public void setId(ObjId id) {
    	super.setId(id);
    	macroWrapper.setId(id);
    }
	public void onCtrl(long hint,int event,Object data,int ttl) {
		super.onCtrl(hint,event,data,ttl);
		macroWrapper.onCtrl(hint,event,data,ttl);
	}
  public void addHndState(Hnd2State handler){
    super.addHndState(handler);
  }

  //ButMacro interface
  public void startMacro(HndUI ui) {
	  // The ui argument is not used; the wrapper is always started with isExec set to true.
	  macroWrapper.startMacro(true);
  }
  public void startMacro() {
	  startMacro(null);
  }
  public void startEditMacro(HndUI ui,boolean initStates) {
	  // The edit flag is always true, and initStates is passed on as the wrapper's getStates
	  // argument.
	  macroWrapper.startEditMacro(true,initStates);
  }
  public void startEditMacro(boolean initStates) {
	  startEditMacro(null,initStates);
  }
  public void stopMacro(HndUI ui) {
	  macroWrapper.stopMacro(true);
  }
  public void stopMacro() {
	  stopMacro(null);
  }
	
  public void onClick(HndUI ui){
	 // Decides from the wrapper's running flag at the moment of the click.
	 if (isMacroRunning()) stopMacro(ui);
	 else startMacro(ui);
  }

  public void onLongClick(HndUI ui){
	  //do nothing
  }

  public void onUltraLongClick(HndUI ui){
	  //do nothing
  }

  public Class getComponentClass(){
    return ButMacro.class;
  }
  
}
