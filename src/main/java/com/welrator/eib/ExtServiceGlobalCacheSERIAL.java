package com.welrator.eib;

/**
 * The SERIAL port "connector" of module "module" on an ExtDeviceGlobalCache. Model only.
 */
public class ExtServiceGlobalCacheSERIAL extends ExtService {
	private static final long serialVersionUID = 1L;

	protected int module;
	protected int connector;

	public ExtServiceGlobalCacheSERIAL(int module, int connector, String name, String descr) {
		super("SERIAL", name, descr);
		this.module = module;
		this.connector = connector;
		postInit();
	}
}
