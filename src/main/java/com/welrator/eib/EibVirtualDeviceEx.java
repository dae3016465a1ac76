package com.welrator.eib;

/**
 * A virtual device built by AbstractDevice (ctrl blocks and UI components).
 */
public interface EibVirtualDeviceEx extends EibVirtualDevice {
}
