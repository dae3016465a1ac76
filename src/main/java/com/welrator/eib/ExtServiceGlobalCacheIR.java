package com.welrator.eib;

/**
 * The IR port "connector" of module "module" on an ExtDeviceGlobalCache. Model only.
 */
public class ExtServiceGlobalCacheIR extends ExtService {
	private static final long serialVersionUID = 1L;

	protected int module;
	protected int connector;

	public ExtServiceGlobalCacheIR(int module, int connector, String name, String descr) {
		super("IR", name, descr);
		this.module = module;
		this.connector = connector;
		postInit();
	}
}
