package com.welrator.vantage;

import com.thoughtworks.xstream.XStream;
import com.welrator.eib.CtrlIface;
import com.welrator.eib.EibObj;
import com.welrator.eib.ObjId;

/**
 * A lighting-system link definition of the project. Model only.
 */
public class VanDef extends EibObj implements CtrlIface {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String descr;

	public VanDef(String name, String descr) {
		super(ObjId.genId());
		this.name = name;
		this.descr = descr;
		postInit();
	}

	/**
	 * Adds the save names of this package to the project's XStream.
	 */
	public static XStream configXStream(XStream xstream) {
		xstream.alias("VanDef", VanDef.class);
		return xstream;
	}

	public String getName() {
		return name;
	}

	public void onCtrl(long hint, int event, Object data, int ttl) {
	}

	public boolean onIdle() {
		return false;
	}

	@Override
	public String getDisplayName() {
		return name;
	}
}
