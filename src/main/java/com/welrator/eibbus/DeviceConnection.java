package com.welrator.eibbus;

/**
 * A connection to one device (individual address) on the bus.
 */
public interface DeviceConnection
{
}
