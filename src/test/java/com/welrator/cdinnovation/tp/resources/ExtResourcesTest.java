/*
 * Checks ExtResources. Names passed to addResource are normalised relative to the project folder
 * and merged with a reference count, and addResourceFolder adds files found by walking a NetBeans
 * FileObject tree.
 */
package com.welrator.cdinnovation.tp.resources;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public class ExtResourcesTest
{
	/**
	 * Keys resources by fileName so the tests can look them up; the size asserts rely on each name
	 * appearing once.
	 */
	private static HashMap<String,ExtResources.ExtResource> byName(ExtResources r)
	{
		HashMap<String,ExtResources.ExtResource> m = new HashMap<String,ExtResources.ExtResource>();
		for (ExtResources.ExtResource e : r.getResources())
			m.put(e.fileName, e);
		return m;
	}

	@Test
	public void namesNormalisedAndCounted()
	{
		ExtResources r = new ExtResources("C:\\proj");
		// Both the relative path climbing with ..\ and the absolute /proj path become img/a.png.
		// The entry is counted twice and keeps IMAGE, the type of the first addition.
		r.addResource("..\\..\\img\\a.png", ExtResources.IMAGE);
		r.addResource("/proj/img/a.png", ExtResources.SOUND);
		// Type 9 is not one of the known types and is stored as OTHER; the blank name is dropped.
		r.addResource("snd/b.wav", 9);
		r.addResource("  ", ExtResources.PAGE);
		HashMap<String,ExtResources.ExtResource> m = byName(r);
		assertEquals(2, m.size());
		assertEquals(2, m.get("img/a.png").refCnt);
		assertEquals(ExtResources.IMAGE, m.get("img/a.png").type);
		assertEquals(ExtResources.OTHER, m.get("snd/b.wav").type);
	}

	@Test
	public void folderWalkedThroughFileObject() throws Exception
	{
		// An in-memory filesystem keeps the walk off disk. Files in subfolders are included, named
		// relative to proj.
		FileObject root = FileUtil.createMemoryFileSystem().getRoot();
		FileUtil.createData(root, "proj/pages/p1.xml");
		FileUtil.createData(root, "proj/pages/sub/p2.xml");
		ExtResources r = new ExtResources("proj");
		r.addResourceFolder(root.getFileObject("proj/pages"), ExtResources.PAGE);
		HashMap<String,ExtResources.ExtResource> m = byName(r);
		assertEquals(2, m.size());
		assertTrue(m.containsKey("pages/p1.xml"));
		assertEquals(ExtResources.PAGE, m.get("pages/sub/p2.xml").type);
	}
}
