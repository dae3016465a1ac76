// Stand-in for the BACnet4J library: callback for discovered devices.
package com.serotonin.bacnet4j.util.func;

public interface Consumer<T> {

	void accept(T t);
}
