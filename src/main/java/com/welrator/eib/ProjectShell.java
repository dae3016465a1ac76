/*
 * Keeps a static, insertion-ordered set of projects; registering the same project twice keeps one
 * entry, and both methods lock the class.
 */
package com.welrator.eib;

import java.util.LinkedHashSet;

/**
 * Keeps the set of running projects.
 */
public class ProjectShell {
	private static final LinkedHashSet projects = new LinkedHashSet();

	public static synchronized void registerProject(Project prj) {
		projects.add(prj);
	}

	public static synchronized void unregisterProject(Project prj) {
		projects.remove(prj);
	}
}
