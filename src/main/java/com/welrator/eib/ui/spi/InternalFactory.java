package com.welrator.eib.ui.spi;

import com.welrator.eib.ui.ButMacro;
import com.welrator.eib.ui.ButMultiState;
import com.welrator.eib.ui.ButToggle;

import java.util.Properties;

/**
 * Creates the implementation of a UI component interface.
 */
public class InternalFactory {

	/**
	 * Returns null for a class that has no implementation here.
	 */
	public static UIComponentImpl newUIComponent(Class componentClass, Properties initProperties) {
		if (componentClass == ButToggle.class)
			return new ButToggleImpl(initProperties);
		if (componentClass == ButMultiState.class)
			return new ButMultiStateImpl(initProperties);
		if (componentClass == ButMacro.class)
			return new ButMacroImpl(initProperties);
		return null;
	}
}
