/*
 * Describes how one project object is exposed as a BACnet object: instance number, object type,
 * name, units, texts, limits, initial value, flags, and the id of the exported object. The
 * exported object and its kind are transient; a typed constructor sets them, or link sets them by
 * looking the stored id up in a project. The typed getters return an object only when the kind
 * matches. Variable, producer and consumer lookups go through the variable of a ModbusDevIO,
 * MqttCliIO or SerialCommIO, while a SubGroup acts as its own producer and consumer. Object-type
 * predicates sort the BACnet type into binary, numeric, input or output, and the input and output
 * checks override the stored commandable flag.
 */
package com.welrator.eib;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;

public class BacExp {
	// BACnet object declaration in respect to variable definition

	public static enum ExportedType {
		ET_SubGroup,
		ET_ModbusDevIO,
		ET_MqttCliIO,
		ET_SerialCommIO,
		ET_Variable
	} 
	private int 		instanceNumber = 0;		// BACnet objectInstanceNumber
	private ObjectType	objectType     = null;	// BACnet
	private String		name;
	private String      desc;
	private EngineeringUnits units;
	/**
	 * Fallback id that getExportedId reads only when exportedId is null; setExportedId clears it.
	 */
	private transient ObjId	subGroupId;
	private ObjId		exportedId;
	private String      activeText     = null; // only for binary* 
	private String      inactiveText   = null; // only for binary*
	private Number      minValue       = null; // only for analog*
	private Number      maxValue       = null; // only for analog*
	private Encodable	initValue      = null;
	private boolean		pollOnStartup  = false;
	private boolean		commandable    = true;

	private long		createTimestamp = 0;
	private long		modifyTimestamp = 0;

	/**
	 * The no-argument constructor leaves these null, and link sets the object and kind from the
	 * exported id.
	 */
	private transient ExportedType exportedType = null;
	private transient EibObj exportedObj = null;
	private transient boolean skipRelinquish = false;

	public BacExp() {
		
	}
	
	public BacExp(SubGroup subGroup) {
		exportedObj = subGroup;
		exportedId = subGroup.getId();
		exportedType = ExportedType.ET_SubGroup;
	}

	public BacExp(ModbusDevIO modbusDevIO) {
		exportedObj = modbusDevIO;
		exportedId = modbusDevIO.getId();
		exportedType = ExportedType.ET_ModbusDevIO;
	}

	public BacExp(MqttCliIO mqttCliIO) {
		exportedObj = mqttCliIO;
		exportedId = mqttCliIO.getId();
		exportedType = ExportedType.ET_MqttCliIO;
	}

	public BacExp(SerialCommIO serialCommIO) {
		exportedObj = serialCommIO;
		exportedId = serialCommIO.getId();
		exportedType = ExportedType.ET_SerialCommIO;
	}

	public BacExp(Variable variable) {
		exportedObj = variable;
		exportedId = variable.getId();
		exportedType = ExportedType.ET_Variable;
	}
	
	
	/**
	 * Stores the lookup result even when it is null; in that case the kind keeps its previous
	 * value. An object of any kind outside the five throws.
	 */
	public void link(Project prj) {
		EibObj o = prj.get(getExportedId());
		exportedObj = o;
		
		if (o == null) return;
		
		if (o instanceof SubGroup) {
			exportedType = ExportedType.ET_SubGroup;
		} else if (o instanceof ModbusDevIO) {
			exportedType = ExportedType.ET_ModbusDevIO;
		} else if (o instanceof MqttCliIO) {
			exportedType = ExportedType.ET_MqttCliIO;
		} else if (o instanceof SerialCommIO) {
			exportedType = ExportedType.ET_SerialCommIO;
		} else if (o instanceof Variable) {
			exportedType = ExportedType.ET_Variable;
		} else {
			throw new RuntimeException("BUG! BUG! BUG! Unsupported type!!! " + o.getClass().getSimpleName());
		}
	}
	
	public ExportedType getExportedType() {
		return exportedType;
	}

	// returns true if the BACnet object type is a binary type
	public boolean isBinary() {
		return (ObjectType.binaryInput.equals(objectType) ||
				ObjectType.binaryOutput.equals(objectType) ||
				ObjectType.binaryValue.equals(objectType));
	}

	/**
	 * Numeric types include the integer and large analog types. Multi-state types count as neither
	 * numeric nor binary.
	 */
	public boolean isNumber() {
		return (ObjectType.analogValue.equals(objectType) ||
				ObjectType.analogInput.equals(objectType) ||
				ObjectType.analogOutput.equals(objectType) ||
				ObjectType.integerValue.equals(objectType) ||
				ObjectType.positiveIntegerValue.equals(objectType) ||
				ObjectType.largeAnalogValue.equals(objectType));
	}

	public boolean isInput() {
		return (ObjectType.binaryInput.equals(objectType) ||
				ObjectType.analogInput.equals(objectType) ||
				ObjectType.multiStateInput.equals(objectType));
	}

	public boolean isOutput() {
		return (ObjectType.binaryOutput.equals(objectType) ||
				ObjectType.analogOutput.equals(objectType) ||
				ObjectType.multiStateOutput.equals(objectType));
	}
	
	public int getInstanceNumber() {
		return instanceNumber;
	}

	public void setInstanceNumber(int instanceNumber) {
		this.instanceNumber = instanceNumber;
	}

	public ObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public EngineeringUnits getUnits() {
		return units;
	}

	public void setUnits(EngineeringUnits units) {
		this.units = units;
	}

	@Deprecated
	public ObjId getSubGroupId() {
		// Only a SubGroup export reports an id here; every other kind returns null even when an id
		// is set.
		if (exportedType == ExportedType.ET_SubGroup) return getExportedId();
		return null;
	}

	@Deprecated
	public void setSubGroupId(ObjId subGroupId) {
		// Goes through setExportedId, so the transient subGroupId is cleared and the value is
		// stored in exportedId.
		setExportedId(subGroupId);
	}

	public ObjId getExportedId() {
		if (exportedId != null) return exportedId;
		return subGroupId;
	}
	
	public void setExportedId(ObjId exportedId) { 
		subGroupId = null;
		this.exportedId = exportedId; 
	}

	public EibObj getExportedObj() { return exportedObj; }

	public String getActiveText() {
		return activeText;
	}

	public void setActiveText(String activeText) {
		this.activeText = activeText;
	}

	public String getInactiveText() {
		return inactiveText;
	}

	public void setInactiveText(String inactiveText) {
		this.inactiveText = inactiveText;
	}

	public Number getMinValue() {
		return minValue;
	}

	public void setMinValue(Number minValue) {
		this.minValue = minValue;
	}

	public Number getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(Number maxValue) {
		this.maxValue = maxValue;
	}

	
	public SubGroup getSubGroup() {
		if (exportedType == ExportedType.ET_SubGroup) return (SubGroup) exportedObj;
		return null;
	}

	public ModbusDevIO getModbusDevIO() {
		if (exportedType == ExportedType.ET_ModbusDevIO) return (ModbusDevIO) exportedObj;
		return null;
	}

	public MqttCliIO getMqttCliIO() {
		if (exportedType == ExportedType.ET_MqttCliIO) return (MqttCliIO) exportedObj;
		return null;
	}

	public SerialCommIO getSerialCommIO() {
		if (exportedType == ExportedType.ET_SerialCommIO) return (SerialCommIO) exportedObj;
		return null;
	}

	/**
	 * Needs exportedType to have been set by a typed constructor or by link. For the three IO
	 * kinds, the matching typed accessor is dereferenced, so the stored object must be of that
	 * kind. SubGroup exports have no variable.
	 */
	public Variable getVariable() {
		switch(exportedType) {
		case ET_SubGroup: return null;
		
		case ET_ModbusDevIO: return getModbusDevIO().getVariable();
		case ET_MqttCliIO: return getMqttCliIO().getVariable();
		case ET_SerialCommIO: return getSerialCommIO().getVariable();
		case ET_Variable: return (Variable) exportedObj;
		}
		throw new RuntimeException("NOT IMPLEMENTED!");
	}
	
	/**
	 * A SubGroup is returned as its own producer; every other kind yields its variable.
	 */
	public EibVirtualProducer getVirtualProducer() {
		switch(exportedType) {
		case ET_SubGroup: return getSubGroup();
		
		case ET_ModbusDevIO: return getModbusDevIO().getVariable();
		case ET_MqttCliIO: return getMqttCliIO().getVariable();
		case ET_SerialCommIO: return getSerialCommIO().getVariable();
		case ET_Variable: return getVariable();
		}
		throw new RuntimeException("NOT IMPLEMENTED!");
	}
	
	public EibVirtualConsumer getVirtualConsumer() {
		switch(exportedType) {
		case ET_SubGroup: return getSubGroup();
		
		case ET_ModbusDevIO: return getModbusDevIO().getVariable();
		case ET_MqttCliIO: return getMqttCliIO().getVariable();
		case ET_SerialCommIO: return getSerialCommIO().getVariable();
		case ET_Variable: return getVariable();
		}
		throw new RuntimeException("NOT IMPLEMENTED!");
	}
	
	public Encodable getInitValue() {
		return initValue;
	}

	public void setInitValue(Encodable initValue) {
		this.initValue = initValue;
	}

	public boolean isPollOnStartup() {
		return pollOnStartup;
	}

	public void setPollOnStartup(boolean pollOnStartup) {
		this.pollOnStartup = pollOnStartup;
	}

	public boolean isSkipRelinquish() {
		return skipRelinquish;
	}

	public void setSkipRelinquish(boolean skipRelinquish) {
		this.skipRelinquish = skipRelinquish;
	}

	/**
	 * The object type takes precedence: input types always give false and output types always give
	 * true. The stored flag applies only to other types, such as analogValue or binaryValue.
	 */
	public boolean isCommandable() { 
		if (isInput()) return false;
		if (isOutput()) return true;
		return commandable;
	}

	public void setCommandable(boolean commandable) { this.commandable = commandable; }

	
	public long getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp(long createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	public long getModifyTimestamp() {
		return modifyTimestamp;
	}

	public void setModifyTimestamp(long modifyTimestamp) {
		this.modifyTimestamp = modifyTimestamp;
	}
}
