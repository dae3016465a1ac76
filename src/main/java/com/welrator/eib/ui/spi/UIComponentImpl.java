package com.welrator.eib.ui.spi;

import com.welrator.eib.PersistentStorage;
import com.welrator.eib.ctrl.CtrlComponentImpl;
import com.welrator.eib.ui.HndState;
import com.welrator.eib.ui.HndUI;
import com.welrator.eib.ui.UIComponent;
import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Logger;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Base of the UI components: a control block with a state and a text. Changes are told to the
 * client handlers and to the project (Project.onChangeState/onChangeText); the state is kept in
 * the project's storage under the component's id, so it can be restored after a restart.
 */
public abstract class UIComponentImpl extends CtrlComponentImpl implements UIComponent {

	protected static final Logger log = Logger.getLogger(UIComponentImpl.class);

	public static final String KEY_STATE = "ui.state";

	private int state = 0;
	private String text = "";
	private transient Vector hndStates = new Vector();
	private transient boolean loading = false;

	/**
	 * The properties are read by the subclass that needs them.
	 */
	public UIComponentImpl(Properties initProperties) {
	}

	public void onInit() {
		super.onInit();
		loadState();
	}

	/**
	 * The project's storage opens after the project is loaded, so the component loads again when
	 * the project starts.
	 */
	protected void onCtrl(int event, Object data) {
		if (event == CTRL_Start)
			loadState();
	}

	/**
	 * Loads the component from the project's storage; the state changes made while loading are
	 * not stored back.
	 */
	private void loadState() {
		if (getProject() != null) {
			loading = true;
			try {
				onLoad(getProject());
			} finally {
				loading = false;
			}
		}
	}

	/**
	 * A client starts showing this component: its handler is told the current state and text.
	 */
	public void onInit(HndUI handler) {
		if (handler instanceof HndState) {
			addHndState((HndState)handler);
			try {
				((HndState)handler).onState(getState());
				((HndState)handler).onText(getText());
			} catch (RemoteException re) {
				log.error("Client handler failed: " + re.getMessage(), re);
			}
		}
	}

	protected void onLoad(PersistentStorage st) {
	}

	/**
	 * Sets the state stored by the last run, if any.
	 */
	protected void loadLastState(PersistentStorage st) {
		if (st == null || getId() == null)
			return;
		Object o = st.storageGet(getId(), KEY_STATE);
		if (o instanceof Number)
			setState(((Number)o).intValue());
	}

	public int getState() {
		return state;
	}

	public String getText() {
		return text;
	}

	protected void setState(int newState) {
		setState(null, newState);
	}

	/**
	 * The handler that caused the change (or null) is not told back.
	 */
	protected void setState(HndUI origin, int newState) {
		int oldState;
		synchronized (this) {
			oldState = state;
			state = newState;
		}
		if (oldState == newState)
			return;
		if (!loading && getProject() != null && getId() != null)
			getProject().storageSet(getId(), KEY_STATE, new Integer(newState));
		Iterator iter = new Vector(hndStates).iterator();
		while (iter.hasNext()) {
			HndState h = (HndState)iter.next();
			if (h == origin)
				continue;
			try {
				h.onState(newState);
			} catch (RemoteException re) {
				log.error("Client handler failed, removed: " + re.getMessage(), re);
				hndStates.remove(h);
			}
		}
		if (getProject() != null)
			getProject().onChangeState(this, oldState, newState);
	}

	protected void setText(String newText) {
		String oldText;
		synchronized (this) {
			oldText = text;
			text = newText;
		}
		Iterator iter = new Vector(hndStates).iterator();
		while (iter.hasNext()) {
			HndState h = (HndState)iter.next();
			try {
				h.onText(newText);
			} catch (RemoteException re) {
				log.error("Client handler failed, removed: " + re.getMessage(), re);
				hndStates.remove(h);
			}
		}
		if (getProject() != null)
			getProject().onChangeText(this, oldText, newText);
	}

	protected void addHndState(HndState handler) {
		if (handler != null && !hndStates.contains(handler))
			hndStates.add(handler);
	}

	/**
	 * A null handler means the component itself is removed: every handler is dropped.
	 */
	public void onDestroy(HndUI handler) throws RemoteException {
		if (handler == null)
			hndStates.clear();
		else
			hndStates.remove(handler);
	}
}
