/*
 * Exposes an on/off load definition as one BACnet binary object, picking a writable value object,
 * else an output object, else an input object. The load type chooses the state texts, and every
 * object gets the description and COV reporting. Client writes to the value or output object reach
 * the load through sendTestLoad as 1 for active and 0 otherwise. onProjectData maps any non-zero
 * project number to active and zero to inactive.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.Polarity;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.welrator.eib.LoadDef;

public class LD2BinaryObject extends LD2BACnetObject {

    /**
     * At most one of these is set, following the value, output, input priority; none is set when
     * the instance number is not positive.
     */
    protected com.serotonin.bacnet4j.obj.BinaryInputObject in = null;
    protected BinaryOutputObject out = null;
    protected BinaryValueObject val = null;

    public LD2BinaryObject(final LocalDevice device, final LoadDef loadDef) {
        super(device, loadDef);

        int oid = getBACnetInstanceNumber();
        if (oid <= 0) return;

        // state texts depend on the load type
        String on, off;
        // Types 1 and 13, 2 and 12, 6 and 9, 5 and 10, and 7 and 11 each use one pair of words,
        // swapped between the two, so type 13 shows active as Off; any other type gets On/Off.
        switch (loadDef.getType()) {
        case 1:
            on = "On";
            off = "Off";
            break;
        case 13:
            on = "Off";
            off = "On";
            break;
        case 2:
            on = "Up";
            off = "Down";
            break;
        case 12:
            on = "Down";
            off = "Up";
            break;
        case 6:
            on = "Open";
            off = "Close";
            break;
        case 9:
            on = "Close";
            off = "Open";
            break;
        case 5:
            on = "Start";
            off = "Stop";
            break;
        case 10:
            on = "Stop";
            off = "Start";
            break;
        case 7:
            on = "Enable";
            off = "Disable";
            break;
        case 11:
            on = "Disable";
            off = "Enable";
            break;
        default:
            on = "On";
            off = "Off";
            break;
        }

        try {

            if (isBACnetValue()) {

                // Starts active; a client write of active sends 1 to the load, and anything else,
                // inactive included, sends 0, with load errors logged rather than returned.
                val = new BinaryValueObject(device, oid, loadDef.getName(), BinaryPV.active, false) {
                    @Override
                    public <T extends Encodable> void presentValueWritten(Address from, T value) {
                        BinaryPV v = (BinaryPV) value;
                        try {
                            LD2BinaryObject.this.loadDef.sendTestLoad(BinaryPV.active.equals(v) ? 1 : 0);
                        } catch (Throwable t) {
                            BacNetServer.log.fatal("propertyWritten!: exception=" + t.getMessage(), t);
                        }
                    }
                };

                final String description = loadDef.getLongDisplayName();
                if (description != null) {
                    val.writePropertyInternal(PropertyIdentifier.description, new CharacterString(description));
                }

                // The off text is passed before the on text, the same way for all three kinds.
                val.supportStateText(off, on);
                val.setDeletable(false);

                // No increment is given, since a binary state has no size of change.
                val.supportCovReporting();

                val.supportWritable();

            }

            // Checking val stops a load flagged for both value and output from making two objects
            // with one instance number.
            if (val == null && isBACnetOutput()) {

                out = new BinaryOutputObject(device, oid, loadDef.getName(), BinaryPV.active, false) {
                    @Override
                    public <T extends Encodable> void presentValueWritten(Address from, T value) {
                        BinaryPV v = (BinaryPV) value;
                        try {
                            LD2BinaryObject.this.loadDef.sendTestLoad(BinaryPV.active.equals(v) ? 1 : 0);
                        } catch (Throwable t) {
                            BacNetServer.log.fatal("propertyWritten!: exception=" + t.getMessage(), t);
                        }
                    }
                };

                final String description = loadDef.getLongDisplayName();
                if (description != null) {
                    out.writePropertyInternal(PropertyIdentifier.description, new CharacterString(description));
                }

                out.supportStateText(off, on);

                out.setDeletable(false);

                out.supportCovReporting();

            }

            // Created with normal polarity and no write handler, so it only mirrors project data.
            if (val == null && out == null && isBACnetInput()) {

                in = new com.serotonin.bacnet4j.obj.BinaryInputObject(device, oid, loadDef.getName(), BinaryPV.active, false, Polarity.normal);

                final String description = loadDef.getLongDisplayName();
                if (description != null) {
                    in.writePropertyInternal(PropertyIdentifier.description, new CharacterString(description));
                }


                in.supportStateText(off, on);
                in.setDeletable(false);

                in.supportCovReporting();

            }

        } catch (BACnetServiceException bse) {
            // The failure is printed, and any object already assigned stays in place.
            bse.printStackTrace(System.err);
            return;
        }
    }

    @Override
    protected void onProjectData(Number data, Number prevData) {
        // Null data leaves the state unchanged; prevData is not consulted.
        if (data == null) return;
        try {
            if (in != null) {
                // intValue truncates, so 0.7 maps to inactive while 1.2 or -1 maps to active.
                in.writePropertyInternal(PropertyIdentifier.presentValue, data.intValue() != 0 ? BinaryPV.active : BinaryPV.inactive);
            }
            if (out != null) {
                out.writePropertyInternal(PropertyIdentifier.presentValue, data.intValue() != 0 ? BinaryPV.active : BinaryPV.inactive);
            }
            if (val != null) {
                val.writePropertyInternal(PropertyIdentifier.presentValue, data.intValue() != 0 ? BinaryPV.active : BinaryPV.inactive);
            }
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            return;
        }
    }


}
