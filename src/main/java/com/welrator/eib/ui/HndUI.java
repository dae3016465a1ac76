package com.welrator.eib.ui;

/**
 * A client-side UI handler (a button on a screen) that calls a component and is called back by
 * it. The component passes it through; the specific handler interfaces say what it is told.
 */
public interface HndUI {
}
