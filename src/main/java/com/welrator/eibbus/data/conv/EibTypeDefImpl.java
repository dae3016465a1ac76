/*
 * Holds one data type definition: a numeric code whose low byte is the sub-type, with 0xFF meaning
 * none, plus a name, units, a Java type and an optional range. Constructors that take a super type
 * append the new definition to the parent's sub-type list, and every constructor passes it to
 * Helper.registerType. Type comparisons and display names are derived from the code, while data
 * creation and conversion go to EibDataFactory and NativeTypeConverter.
 */
package com.welrator.eibbus.data.conv;

import com.welrator.eibbus.data.EibDataFactory;
import com.welrator.eibbus.data.EibDataRawTyped;
import com.welrator.eibbus.data.EibType;
import com.welrator.eibbus.data.EibTypeDef;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EibTypeDefImpl implements EibTypeDef
{
	protected int eibType;
	protected String name;
	protected String units;
	protected EibTypeDef superType = null;
	protected LinkedList subTypes = null;
	protected Class nativeType;
	protected Number minimum = null;
	protected Number maximum = null;

	public EibTypeDefImpl(int _eibType, String _name, String _units, Class _nativeType)
	{
		eibType = _eibType;
		name = _name;
		units = _units;
		nativeType = _nativeType;
		Helper.registerType(this);
	}

	protected EibTypeDefImpl(int _eibType, int _eibSubType, String _name, String _units, Class _nativeType)
	{
		// A positive sub-type code replaces the main code; zero or negative keeps the main code,
		// as the roots pass -1.
		if (_eibSubType > 0)
			eibType = _eibSubType;
		else
			eibType = _eibType;
		name = _name;
		units = _units;
		nativeType = _nativeType;
		Helper.registerType(this);
	}

	protected EibTypeDefImpl(EibTypeDefImpl _superType, int _eibType, String _name, String _units, Class _nativeType)
	{
		superType = _superType;
		eibType = _eibType;
		name = _name;
		units = _units;
		nativeType = _nativeType;
		if (_superType != null) {
			// The first child creates the list, so a parent without children keeps null.
			if (_superType.subTypes == null) {
				_superType.subTypes = new LinkedList();
			} 
			_superType.subTypes.addLast(this);
		}
		Helper.registerType(this);
	}

	protected EibTypeDefImpl(EibTypeDefImpl _superType, int _eibType, int _eibSubType, String _name, String _units, Class _nativeType)
	{
		superType = _superType;
		if (_eibSubType > 0)
			eibType = _eibSubType;
		else
			eibType = _eibType;
		name = _name;
		units = _units;
		nativeType = _nativeType;
		if (_superType != null) {
			if (_superType.subTypes == null) {
				_superType.subTypes = new LinkedList();
			} 
			_superType.subTypes.addLast(this);
		}

		Helper.registerType(this);
	}

	public final int getRawType()
	{
		return EibType.Helper.getDataRawType(eibType);
	}

	public final int getEibType()
	{
		// Forces the low byte to 0xFF so every sub-type maps to its main type: 5121 | 0xFF = 5375.
		return eibType | 0xFF;
	}

	public final int getEibSubType()
	{
		// A low byte of 0xFF marks a root and is reported as -1; otherwise the full code is
		// returned, e.g. 5121 rather than 1.
		if ((eibType & 0xFF) != 0xFF)
			return eibType;
		else
			return -1;
	}

	public final EibTypeDef getEibTypeDef()
	{
		return this;
	}

	public final boolean isCompatibleEibType(EibType other)
	{
		if (other == null)
			return false;
		else
			return getEibType() == other.getEibType();

	}

	public final boolean isEqualEibType(EibType other)
	{
		// Needs the same main type first and then the same sub-type, so two roots of one main type
		// (both -1) count as equal.
		if (isCompatibleEibType(other)) {
			return getEibSubType() == other.getEibSubType();
		} else
			return false;
	}

	public String getName()
	{
		return name;
	}

	public String getUnits()
	{
		return units;
	}

	public EibTypeDef getSuperEibTypeDef()
	{
		return superType;
	}

	public List getSubEibTypeDefs()
	{
		// An absent or empty list yields null rather than an empty list, so callers must check for
		// null.
		if (subTypes == null || subTypes.size() == 0)
			return null;
		else
			return Collections.unmodifiableList(subTypes);
	}

	public Class getNativeJavaType()
	{
		return nativeType;
	}

	public Number getMinimum()
	{
		return minimum;
	}

	public Number getMaximum()
	{
		return maximum;
	}

	public boolean canMakeEibData(Class dataType)
	{
		throw new NullPointerException("Not Implemented Yet!");
	}

	public boolean canMakeEibData(Object data)
	{
		// True when the factory returns data for this value, so the data is built just to answer
		// the test.
		return EibDataFactory.makeData(getEibTypeDef(), data) != null;
	}

	public EibDataRawTyped makeEibData()
	{
		return EibDataFactory.makeData(getEibTypeDef());
	}

	public EibDataRawTyped makeEibData(Object data)
	{
		return EibDataFactory.makeData(getEibTypeDef(), data);
	}

	public Object makeNativeJavaData(EibDataRawTyped data)
	{
		return NativeTypeConverter.make(getNativeJavaType(), data);
	}

	private static final DecimalFormat formatter = new DecimalFormat("000");

	protected String displayName = null;

	public String getDisplayName()
	{
		// Built once and cached; e.g. code 5121 gives "20.001 SCLOMode" and the root 5375 gives
		// "20.*** 8Bit Enum", the low byte padded to three digits.
		if (displayName == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(getEibType() >> 8);
			sb.append('.');
			if (getEibSubType() >= 0) {
				sb.append(formatter.format(getEibSubType()&0xFF));
			} else {
				sb.append("***");
			}
			sb.append(' ');
			sb.append(name);
			displayName = sb.toString();
		}
		return displayName;
	}

	protected String longDisplayName = null;

	public String getLongDisplayName()
	{
		// Adds the parent name and the units when present; the units part ends with a trailing
		// space.
		if (longDisplayName == null) {
			StringBuilder sb = new StringBuilder(getDisplayName());
			if (superType != null) {
				sb.append(" (");
				sb.append(superType.getName());
				sb.append(')');
			}
			if (units != null) {
				sb.append(" [");
				sb.append(units);
				sb.append("] ");
			}
			longDisplayName = sb.toString();
		}
		return longDisplayName;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("EibTypeDef[ ");
		sb.append(getLongDisplayName());
		sb.append(" native=");
		sb.append(nativeType.getName());
		// The range is shown when either bound is set, and a missing bound prints as null.
		if (minimum != null || maximum != null) {
			sb.append(" range={");
			sb.append(minimum);
			sb.append(';');
			sb.append(maximum);
			sb.append('}');
		}
		sb.append(" ]");
		return sb.toString();
	}


}
