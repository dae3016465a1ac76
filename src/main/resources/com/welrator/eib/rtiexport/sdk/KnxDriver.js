// KNX driver for RTI: RtiExport replaces the line below with knxVars, the map of each system
// variable to its type t, its group address a and, for scaled floats, its factor m.
$(vars)
