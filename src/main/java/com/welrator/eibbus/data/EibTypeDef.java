package com.welrator.eibbus.data;

import com.welrator.eibbus.data.conv.ETDAccess32Bit;
import com.welrator.eibbus.data.conv.ETDBoolean1Bit;
import com.welrator.eibbus.data.conv.ETDCharacter8Bit;
import com.welrator.eibbus.data.conv.ETDControlled1Bit;
import com.welrator.eibbus.data.conv.ETDControlled3Bit;
import com.welrator.eibbus.data.conv.ETDDate24Bit;
import com.welrator.eibbus.data.conv.ETDDateTime64Bit;
import com.welrator.eibbus.data.conv.ETDFloat16Bit;
import com.welrator.eibbus.data.conv.ETDFloat32Bit;
import com.welrator.eibbus.data.conv.ETDScene;
import com.welrator.eibbus.data.conv.ETDSigned16Bit;
import com.welrator.eibbus.data.conv.ETDSigned32Bit;
import com.welrator.eibbus.data.conv.ETDSigned8Bit;
import com.welrator.eibbus.data.conv.ETDString112Bit;
import com.welrator.eibbus.data.conv.ETDTime24Bit;
import com.welrator.eibbus.data.conv.ETDUnsigned16Bit;
import com.welrator.eibbus.data.conv.ETDUnsigned32Bit;
import com.welrator.eibbus.data.conv.ETDUnsigned8Bit;
import com.welrator.eibbus.data.conv.ETDUnsigned8BitEnum;
import com.welrator.eibbus.data.conv.ETDUnsigned8BitSet;
import com.welrator.eibbus.data.conv.EibTypeDefImpl;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Class for representing EIB Native Datapoint type definition.
 */
public interface EibTypeDef extends EibType
{
    // ******************************************************************************** //
    // *** ACCESSOR INTERFACE API
    // ******************************************************************************** //

    /* returns programmatic name of the datapoint */ 
    String getName();
    
    /* returns datapoint units */
    String getUnits();
    
    /* returns display name for the datapoint */
    String getDisplayName();
    
    /* returns long display name for the datapoint */
    String getLongDisplayName();
    
    /* returns super-type, if any */
    EibTypeDef getSuperEibTypeDef();
    
    /* returns subtypes, if any */
    List getSubEibTypeDefs();

    /* returns type for java native data */
    Class getNativeJavaType();

    /* returns object for minimum value */
    Number getMinimum();
    
    /* returns object for maximum value */
    Number getMaximum();

    /* checks whether given Java Class is acceptable for EibDataRawTyped construction */
    boolean canMakeEibData(Class nativeType);
    
    /* checks whether given Java PrimitiveWrapper is acceptable for EibDataRawTyped construction */
    boolean canMakeEibData(Object nativeData); /* is either primitive or primitive-wrapper */
    
    // ******************************************************************************** //
    // *** INSTANCE HELPER API
    // ******************************************************************************** //
    
    /* creates EibDataRawTyped of corresponding type */
    EibDataRawTyped makeEibData();

    /* creates EibDataRawTyped of corresponding type, initializing with data */
    EibDataRawTyped makeEibData(Object nativeData);
    
    /* returns native data from EibDataRawTyped */
    Object makeNativeJavaData(EibDataRawTyped eibData);
    
    // ******************************************************************************** //
    // *** STATIC HELPER API
    // ******************************************************************************** //
    
    public final static class Helper 
    {
        /**
         * Both fields stay null until the first call to initRootTypes (registerType only needs
         * initRegistry). Every public helper calls one of them first, so callers never see them unset.
         */
        private static LinkedList rootTypes = null;
        /**
         * Indexed as [main type][subtype], each 0..255. A row is allocated only when a type with
         * that main type is registered.
         */
        private static EibTypeDef[][] typesRegistry = null;
        
        /**
         * Does its work once. The null check makes every later call return at once, including a
         * nested call from the same thread.
         */
        private final static synchronized void initRootTypes()
        {
            if (rootTypes != null) return;

            // Both fields are assigned before any ETD class is touched below. A call back into
            // initRootTypes while those classes load therefore returns early instead of recursing.
            rootTypes = new LinkedList();
            initRegistry();

            // This insertion order is the order getRootTypes returns.
            rootTypes.addLast(ETDBoolean1Bit.RootType);
            rootTypes.addLast(ETDControlled1Bit.RootType);
            rootTypes.addLast(ETDControlled3Bit.RootType);
            rootTypes.addLast(ETDCharacter8Bit.RootType);
            rootTypes.addLast(ETDUnsigned8Bit.RootType);
            rootTypes.addLast(ETDSigned8Bit.RootType);
            rootTypes.addLast(ETDUnsigned16Bit.RootType);
            rootTypes.addLast(ETDSigned16Bit.RootType);
            rootTypes.addLast(ETDFloat16Bit.RootType);
            rootTypes.addLast(ETDTime24Bit.RootType);
            rootTypes.addLast(ETDDate24Bit.RootType);
            rootTypes.addLast(ETDUnsigned32Bit.RootType);
            rootTypes.addLast(ETDSigned32Bit.RootType);
            rootTypes.addLast(ETDFloat32Bit.RootType);
            rootTypes.addLast(ETDAccess32Bit.RootType);
            rootTypes.addLast(ETDString112Bit.RootType);
            rootTypes.addLast(ETDScene.RootType1);
            rootTypes.addLast(ETDScene.RootType2);
            rootTypes.addLast(ETDDateTime64Bit.RootType);
            rootTypes.addLast(ETDUnsigned8BitEnum.RootType);
            rootTypes.addLast(ETDUnsigned8BitSet.RootType);
            // Root types without a dedicated class are built directly from EibTypeDefImpl.
            rootTypes.addLast(new EibTypeDefImpl(0x17FF, "2BitsEnum", "2Bit Enum", Integer.class));
            rootTypes.addLast(new EibTypeDefImpl(0x18FF, "VarStr",    "VarStr",   String.class));
            rootTypes.addLast(new EibTypeDefImpl(0x1AFF, "Scene",     "Scene Info", Integer.class));
            rootTypes.addLast(new EibTypeDefImpl(0x1BFF, "MaskVal",   "Mask2/Val2", Long.class));
            rootTypes.addLast(new EibTypeDefImpl(0x1CFF, "VarUtf8",   "VarStr UTF8", String.class));
            rootTypes.addLast(new EibTypeDefImpl(0x1DFF, "Long",      "64Bit Long", Long.class));
            rootTypes.addLast(new EibTypeDefImpl(0x1EFF, "24BitSet",   "24Bits Set", Integer.class));
            rootTypes.addLast(new EibTypeDefImpl(0x1FFF, "3BitsEnum",  "3Bit Enum", Integer.class));
            rootTypes.addLast(new EibTypeDefImpl(0xE8FF, "3ByteRGB",   "3ByteRGB", Integer.class));
        }

        private final static synchronized void initRegistry()
        {
            if (typesRegistry == null)
                typesRegistry = new EibTypeDef[256][];
        }

        public final static List getRootTypes()
        {
            initRootTypes();
            // Read-only view: changes through it throw UnsupportedOperationException.
            return java.util.Collections.unmodifiableList(rootTypes);
        }

        public final static EibTypeDef getTypeDef(EibType type)
        {
            return getEibTypeDef(type);
        }
        
        /**
         * Stores etd under the high byte of its type and the low byte of its subtype, replacing
         * any earlier entry with the same pair. Example: type 0x09ff with subtype 0x0901 goes to
         * [0x09][0x01], and a subtype of -1 masks to 0xff.
         */
        public final static void registerType(EibTypeDef etd)
        {
            // Only the registry: reading the root types here, while an ETD class is still being
            // initialized, would list its RootType as null.
            initRegistry();
            final int mainType = ((etd.getEibType() >> 8) & 0xff);
            final int subType = (etd.getEibSubType() & 0xff);
            
            // Guards the lazy row allocation, so two registrations for a new main type cannot each
            // create a row and lose the other's entry.
            synchronized (typesRegistry)
            {
                if (typesRegistry[mainType] == null)
                {
                    typesRegistry[mainType] = new EibTypeDef[256];
                }
                typesRegistry[mainType][subType] = etd;
            }
        }
        
        /**
         * Returns null when nothing of that main type has been registered.
         */
        public final static EibTypeDef getEibTypeDef(EibType type)
        {
            initRootTypes();
            final int mainType = ((type.getEibType() >> 8) & 0xff);
            
            if (typesRegistry[mainType] == null)
            {
                return null;
            }
            else
            {
                // Tries the exact subtype, then slot 0x00, then slot 0xff, and the last may still
                // be null. Example: subtype 0x0114, which has no entry, resolves to [0x01][0x00]
                // if set, otherwise [0x01][0xff].
                final int sub = type.getEibSubType() & 0xff;
                
                if (typesRegistry[mainType][sub] != null)
                {
                    return typesRegistry[mainType][sub];
                }
                else
                if (typesRegistry[mainType][0x00] != null)
                {
                    return typesRegistry[mainType][0x00];
                }
                else // *FF = default
                {
                    return typesRegistry[mainType][0xff];
                }
            }
        }
    }
}

/** end of file */
