// KNX driver for RTI: RtiExport replaces the line below with knxVars, the map of each system
// variable to its type t, its group address a and, for scaled floats, its factor m.
$(vars)
// Current value of each system variable, as the processor shows it.
var knxState = {};

// Address "m/i/s" of a system variable, or null if the driver does not know it.
function knxAddr(sysvar) {
	var v = knxVars[sysvar];
	return v ? v.a : null;
}

// A group value arrived from the bus: store it in the variable of that address.
// Scaled variables hold the value times m, so 21.5 with m:100 shows as 2150.
function onGroupValue(addr, value) {
	for (var name in knxVars) {
		var v = knxVars[name];
		if (v.a != addr)
			continue;
		if (v.t == "boolean")
			knxState[name] = value ? 1 : 0;
		else if (v.t == "integer")
			knxState[name] = v.m ? Math.round(value * v.m) : Math.round(value);
		else
			knxState[name] = String(value);
		return name;
	}
	return null;
}

// System function "Write Group Value": the telegram "a=value" to send, scaled back by m.
function writeGroup(sysvar, value) {
	var v = knxVars[sysvar];
	if (!v)
		return null;
	knxState[sysvar] = value;
	return v.a + "=" + (v.m ? value / v.m : value);
}

// System function "Read Group Value": the telegram "a?" that asks the bus for the value.
function readGroup(sysvar) {
	var a = knxAddr(sysvar);
	return a ? a + "?" : null;
}
