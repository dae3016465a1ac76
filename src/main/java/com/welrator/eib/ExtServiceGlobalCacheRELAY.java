package com.welrator.eib;

/**
 * The RELAY port "connector" of module "module" on an ExtDeviceGlobalCache. Model only.
 */
public class ExtServiceGlobalCacheRELAY extends ExtService {
	private static final long serialVersionUID = 1L;

	protected int module;
	protected int connector;

	public ExtServiceGlobalCacheRELAY(int module, int connector, String name, String descr) {
		super("RELAY", name, descr);
		this.module = module;
		this.connector = connector;
		postInit();
	}
}
