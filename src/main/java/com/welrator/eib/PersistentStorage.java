package com.welrator.eib;

import java.io.IOException;
import java.io.Serializable;

/**
 * Key/value settings kept beside a project; per-object keys are prefixed with the object's id.
 * Setting null removes a key.
 */
public interface PersistentStorage {
	public Object storageGet(String key);
	public Object storageSet(String key, Serializable value);
	public Object storageRemove(String key);

	public Object storageGet(ObjId objId, String key);
	public Object storageSet(ObjId objId, String key, Serializable value);
	public Object storageRemove(ObjId objId, String key);

	public boolean storageIsModified();
	public void storageFlush() throws IOException;
	public void storageFlush(long delayMillis);
}
