package com.welrator.eib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Children of one EibObj (the owner). Adding attaches the child to the owner (and so registers it
 * when the owner is in a project); removing detaches it. Iterators walk a snapshot, and their
 * remove() removes (and detaches) the last returned child.
 */
public class EibContainer implements Serializable {
	private static final long serialVersionUID = 1L;

	protected ArrayList objects = new ArrayList();

	private transient EibObj owner = null;

	private synchronized ArrayList list() {
		if (objects == null) objects = new ArrayList();
		return objects;
	}

	/**
	 * Returns false when an object with the same id is already here.
	 */
	public boolean add(EibObj obj) {
		EibObj o;
		synchronized (this) {
			if ((obj == null) || (find(obj.getId()) != null)) return false;
			list().add(obj);
			o = owner;
		}
		if (o != null) obj.attach(o);
		return true;
	}

	/**
	 * key is an ObjId, or an EibObj whose id is looked up.
	 */
	public synchronized EibObj get(Object key) {
		if (key instanceof EibObj) key = ((EibObj) key).getId();
		return find(key);
	}

	private EibObj find(Object id) {
		if (id == null) return null;
		ArrayList l = list();
		for (int i = 0; i < l.size(); i++) {
			EibObj cur = (EibObj) l.get(i);
			if (id.equals(cur.getId())) return cur;
		}
		return null;
	}

	/**
	 * Removes the stored object with the same id and detaches it; returns it, or null.
	 */
	public EibObj remove(EibObj obj) {
		EibObj res;
		synchronized (this) {
			res = (obj != null) ? find(obj.getId()) : null;
			if (res == null) return null;
			list().remove(res);
		}
		res.detach();
		return res;
	}

	public synchronized int size() {
		return list().size();
	}

	public Iterator iterator() {
		return new Iter(snapshot());
	}

	public Iterator iterator(Comparator comp) {
		Object[] a = snapshot();
		if (comp != null) Arrays.sort(a, comp);
		return new Iter(a);
	}

	private synchronized Object[] snapshot() {
		return list().toArray();
	}

	private class Iter implements Iterator {
		Object[] items;
		int pos = 0;
		EibObj last = null;

		Iter(Object[] _items) {
			items = _items;
		}

		public boolean hasNext() {
			return pos < items.length;
		}

		public Object next() {
			if (pos >= items.length) throw new NoSuchElementException();
			last = (EibObj) items[pos++];
			return last;
		}

		public void remove() {
			if (last == null) throw new IllegalStateException();
			EibContainer.this.remove(last);
			last = null;
		}
	}

	/**
	 * Sets the owner and runs postInit() on every child (used after loading).
	 */
	protected void onOwnerInit(EibObj _owner) {
		owner = _owner;
		Object[] a = snapshot();
		for (int i = 0; i < a.length; i++) ((EibObj) a[i]).postInit();
	}

	/**
	 * Sets the owner and attaches every child to it.
	 */
	public void onOwnerAttach(EibObj _owner) {
		synchronized (this) {
			owner = _owner;
		}
		Object[] a = snapshot();
		for (int i = 0; i < a.length; i++) ((EibObj) a[i]).attach(_owner);
	}

	public void onOwnerDetach() {
		Object[] a = snapshot();
		for (int i = 0; i < a.length; i++) ((EibObj) a[i]).detach();
	}

	public String toString(String prefix) {
		StringBuilder sb = new StringBuilder();
		Object[] a = snapshot();
		for (int i = 0; i < a.length; i++) {
			if (i > 0) sb.append("\n");
			sb.append(((EibObj) a[i]).toString(prefix));
		}
		return sb.toString();
	}
}
