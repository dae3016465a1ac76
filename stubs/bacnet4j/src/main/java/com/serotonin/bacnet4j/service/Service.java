// Stand-in for the BACnet4J library: a request or an acknowledgement.
package com.serotonin.bacnet4j.service;

public abstract class Service {
}
