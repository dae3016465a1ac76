/*
 * Base for virtual devices. It looks up display strings in a resource bundle and substitutes
 * "{key}" when a key is absent. Every input/output query is delegated to the definitions supplied
 * by the subclass through getDefinitions. Control events arriving through onCtrl(hint, event,
 * data, ttl) are limited by a hop count and dropped unless their hint is newer. Accepted events go
 * first to the subclass's onCtrl(event, data) sink and then to every producer and consumer of the
 * device. It also holds the device name, id and project, and gives default no-op lifecycle hooks.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualConsumerEx;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualDeviceEx;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.ObjId;
import com.welrator.eib.Project;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class AbstractDevice implements
        EibVirtualDeviceEx {
    protected static final Logger log = Logger.getLogger(AbstractDevice.class);
    /**
     * "no-name" works as a marker: getDevName treats it, in any letter case, the same as null and
     * builds a name instead.
     */
    protected String name = "no-name";
    protected ObjId id = null;
    protected Project project = null;

    protected static ResourceBundle getResourcesS() {
        return ResourceBundle.getBundle("com.welrator.eib.ctrl.Resources");
    }

    /**
     * A missing key returns a placeholder instead of throwing, e.g. key "foo" gives "{foo}", so an
     * absent text shows its key.
     */
    protected static String strS(String key) {
        try {
            return getResourcesS().getString(key);
        } catch (MissingResourceException mre) {
            log.error("Key='" + key + "' is missing in resource bundle!");
        } catch (ClassCastException cce) {
            log.error("Key='' cannot be casted to String!", cce);
        }
        return "{" + key + "}";
    }


    /**
     * str resolves keys through this method, so a subclass that overrides it changes where every
     * instance-level text comes from.
     */
    protected ResourceBundle getResources() {
        return getResourcesS();
    }

    protected String str(String key) {
        try {
            return getResources().getString(key);
        } catch (MissingResourceException mre) {
            log.error("Key='" + key + "' is missing in resource bundle!");
        } catch (ClassCastException cce) {
            log.error("Key='' cannot be casted to String!", cce);
        }
        return "{" + key + "}";
    }

    /**
     * Builds the definition from four keys that share a prefix: "dropequaldata" reads
     * "dropequaldata.id", ".name", ".sname" and ".desc".
     */
    protected EibVirtualDevice.IODef def(String key,
                         int flags,
                         EibVirtualConsumerEx consumer,
                         EibVirtualProducer producer){
        return new EibVirtualDevice.IODef(str(key+".id"),
                        str(key+".name"),
                        str(key+".sname"),
                        str(key+".desc"),
                        flags,
                        consumer,
                        producer);
    }

    /**
     * Each IO group, definition, producer and consumer query in this class is answered from the
     * object returned here.
     */
    protected abstract EibVirtualDevice.IODefs getDefinitions();

    public abstract String getDevTypeName();

    public String getDevTypeShortName() {
        return getDevTypeName();
    }

    public String getDevName(){
        if (name == null || "no-name".equalsIgnoreCase(name)) {
            if (getId() != null){
                // Math.abs drops the id's sign, e.g. a short type name "AND" and id value -7 give
                // "AND-7".
                return getDevTypeShortName()+"-"+Integer.toString(Math.abs(getId().getValue()));
            } else {
                return "no-name";
            }
        }
        return name;
    }

    public void setDevName(String newName){
        name = newName;
    }
    
    public int getIOGroupsCount() {
        return getDefinitions().getIOGroupsCount();
    }

    public Iterator getIOGroupsIterator() {
        return getDefinitions().getIOGroupsIterator();
    }

    public EibVirtualDevice.IOGroup getIOGroup(int index) {
        return getDefinitions().getIOGroup(index);
    }

    public Iterator getIODefsIterator() {
        return getDefinitions().getIODefsIterator();
    }

    public int getIODefsCount() {
       return getDefinitions().getIODefsCount();
    }

    public EibVirtualDevice.IODef getIODef(String name) {
        return getDefinitions().getIODef(name);
    }

    public EibVirtualDevice.IODef getIODef(int index) {
        return getDefinitions().getIODef(index);
    }

    public EibVirtualProducer getProducer(String name) {
        return getDefinitions().getProducer(name);
     }

    public EibVirtualConsumer getConsumer(String name) {
        return getDefinitions().getConsumer(name);
     }

    public EibVirtualProducer getProducer(int index){
        return getDefinitions().getProducer(index);
    }

    public EibVirtualConsumer getConsumer(int index){
        return getDefinitions().getConsumer(index);
    }

    /**
     * Starts at -1 so that the first event with a hint of 0 or more is accepted; being transient,
     * it is not serialized with the device.
     */
    private transient long prevEventHint = -1;
    
    /**
     * Forwards event to device event sink and then
     * to all producers and consumers of the device.
     */
    public void onCtrl(long hint, int event, Object data, int ttl){
        // The count is decremented before the test: ttl 1 stops here, and ttl 3 is handled and
        // forwarded with 2, so every hop lowers it.
        if (--ttl <= 0)
            return; // limited propagation
        // The check and the update happen under one lock so two threads cannot both accept the
        // same hint. A hint must be strictly greater than the last accepted one, which also drops
        // an event that comes back to this device through its producers or consumers.
        synchronized(this){
            if (hint <= prevEventHint)
                return; // duplicated event
            prevEventHint = hint;
        }
        // The device's own sink runs before the event reaches its producers and consumers.
        onCtrl(event, data); // component event sink
        Iterator iter = getIODefsIterator();
        while(iter.hasNext()){
            EibVirtualDevice.IODef def = (EibVirtualDevice.IODef) iter.next();
            if (def.isProducer()){
                def.getProducer().onCtrl(hint, event, data, ttl);
            }
            if (def.isConsumer()){
                def.getConsumer().onCtrl(hint, event, data, ttl);
            }
        }
    }
    
    /**
     * Define device direct event sink behavior.
     * Use this event sink to implement device
     * direct control and passive response facilities.
     * @param event
     * @param data
     * @see onCtrl
     */
    protected abstract void onCtrl(int event, Object data);

    /**
     * By default there is no idle work to report, so this returns false.
     */
    public boolean onIdle(){
        return false;
    }

    public void onLoad(HashMap storage){
    }

    public void onSave(HashMap storage){
    }

    public void onInit(){
    }

    public ObjId getId(){
        return id;
    }

    public void setId(ObjId newId){
        id = newId;
    }

    public Project getProject(){
        return project;
    }

    public void setProject(Project project){
        this.project = project;
    }

    public boolean isProjectRunning(){
        if (project != null){
            return project.isRunning();
        }
        return false;
    }

}
