/*
 * Exposes a numeric load definition as one BACnet analog object, chosen by the superclass flags in
 * priority order: a writable value object, else an output object, else an input object. Client
 * writes to the value or output object go to the load through sendTestLoad. onProjectData copies
 * project values into whichever object exists. Description, COV increment, minimum and maximum
 * come from the load definition.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.welrator.eib.LoadDef;

public class LD2AnalogObject extends LD2BACnetObject {

    /**
     * At most one of in, out and val is set; all stay null when the instance number is not
     * positive or creation fails before an assignment.
     */
    protected com.serotonin.bacnet4j.obj.AnalogInputObject in = null;
    protected AnalogOutputObject out = null;
    protected AnalogValueObject val = null;

    public LD2AnalogObject(final LocalDevice device, final LoadDef loadDef) {
        super(device, loadDef);

        int oid = getBACnetInstanceNumber();
        // No object is created for a zero or negative instance number, so the wrapper stays inert
        // and onProjectData writes nothing.
        if (oid <= 0) return;

        try {

            if (isBACnetValue()) {

                // Starts at 0 with no units; a client write arrives as a Real and reaches the load
                // as a float, and load exceptions are logged instead of going back to the BACnet
                // stack.
                val = new AnalogValueObject(device, oid, loadDef.getName(), 0, EngineeringUnits.noUnits, false) {
                    @Override
                    public <T extends Encodable> void presentValueWritten(Address from, T value) {
                        Real v = (Real) value;
                        try {
                            LD2AnalogObject.this.loadDef.sendTestLoad(v.floatValue());
                        } catch (Throwable t) {
                            BacNetServer.log.fatal("propertyWritten: exception=" + t.getMessage(), t);
                        }
                    }
                };

                final String description = loadDef.getLongDisplayName();
                if (description != null) {
                    val.writePropertyInternal(PropertyIdentifier.description, new CharacterString(description));
                }

                val.setDeletable(false);

                // The COV increment is the load's step, or 1 when it has none; for example, a step
                // of 0.5 gives an increment of 0.5.
                final float step = (loadDef.getStep() != null) ? loadDef.getStep().floatValue() : 1;
                val.supportCovReporting(step);

                val.supportWritable();

                // Limits are written only when the load defines them, converted to float.
                if (loadDef.getMin() != null) {
                    val.writePropertyInternal(PropertyIdentifier.minPresValue, new Real(loadDef.getMin().floatValue()));
                }

                if (loadDef.getMax() != null) {
                    val.writePropertyInternal(PropertyIdentifier.maxPresValue, new Real(loadDef.getMax().floatValue()));
                }

            }

            // Checking val keeps a load flagged as both value and output from getting two objects
            // with the same instance number.
            if (val == null && isBACnetOutput()) {

                out = new AnalogOutputObject(device, oid, loadDef.getName(), 0, EngineeringUnits.noUnits, false) {
                    @Override
                    public <T extends Encodable> void presentValueWritten(Address from, T value) {
                        Real v = (Real) value;
                        try {
                            LD2AnalogObject.this.loadDef.sendTestLoad(v.floatValue());
                        } catch (Throwable t) {
                            BacNetServer.log.fatal("propertyWritten!: exception=" + t.getMessage(), t);
                        }
                    }
                };

                final String description = loadDef.getLongDisplayName();
                if (description != null) {
                    out.writePropertyInternal(PropertyIdentifier.description, new CharacterString(description));
                }

                out.setDeletable(false);

                final float step = (loadDef.getStep() != null) ? loadDef.getStep().floatValue() : 1;
                out.supportCovReporting(step);

                if (loadDef.getMin() != null) {
                    out.writePropertyInternal(PropertyIdentifier.minPresValue, new Real(loadDef.getMin().floatValue()));
                }

                if (loadDef.getMax() != null) {
                    out.writePropertyInternal(PropertyIdentifier.maxPresValue, new Real(loadDef.getMax().floatValue()));
                }

            }

            // The input object has no write handler, so it only mirrors project data.
            if (val == null && out == null && isBACnetInput()) {

                in = new com.serotonin.bacnet4j.obj.AnalogInputObject(device, oid, loadDef.getName(), 0, EngineeringUnits.noUnits, false);

                final String description = loadDef.getLongDisplayName();
                if (description != null) {
                    in.writePropertyInternal(PropertyIdentifier.description, new CharacterString(description));
                }

                in.setDeletable(false);

                final float step = (loadDef.getStep() != null) ? loadDef.getStep().floatValue() : 1;
                in.supportCovReporting(step);

                if (loadDef.getMin() != null) {
                    in.writePropertyInternal(PropertyIdentifier.minPresValue, new Real(loadDef.getMin().floatValue()));
                }

                if (loadDef.getMax() != null) {
                    in.writePropertyInternal(PropertyIdentifier.maxPresValue, new Real(loadDef.getMax().floatValue()));
                }

            }

        } catch (BACnetServiceException bse) {
            // A creation failure is printed, and whatever field was already assigned stays, so
            // onProjectData updates only that object.
            bse.printStackTrace(System.err);
            return;
        }
    }

    @Override
    protected void onProjectData(Number data, Number prevData) {
        // A null reading is ignored and the object keeps its last value; prevData is not used.
        if (data == null) return;
        try {
            if (in != null) {
                // Each number is written as a Real, so an Integer 21 becomes 21.0.
                in.writePropertyInternal(PropertyIdentifier.presentValue, new Real(data.floatValue()));
            }
            if (out != null) {
                out.writePropertyInternal(PropertyIdentifier.presentValue, new Real(data.floatValue()));
            }
            if (val != null) {
                val.writePropertyInternal(PropertyIdentifier.presentValue, new Real(data.floatValue()));
            }
        } catch (Throwable t) {
            // A failed write is printed and the update is dropped.
            t.printStackTrace(System.err);
            return;
        }
    }


}
