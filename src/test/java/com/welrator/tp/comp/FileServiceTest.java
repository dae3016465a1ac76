/*
 * Checks the standard FileService: temporary and unique directories, unzipping into a directory,
 * refusing an entry that would land outside it, and deleting a directory tree.
 */
package com.welrator.tp.comp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class FileServiceTest
{
	/**
	 * Names ending in "/" become empty directory entries; every other entry holds its own name as
	 * content, which the read-back relies on.
	 */
	private static byte[] zip(String... names) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ZipOutputStream zout = new ZipOutputStream(bout);
		for (String n : names)
		{
			zout.putNextEntry(new ZipEntry(n));
			if (!n.endsWith("/"))
				zout.write(n.getBytes());
			zout.closeEntry();
		}
		zout.close();
		return bout.toByteArray();
	}

	@Test
	public void tempUniqueDirsExtractAndDelete() throws Exception
	{
		FileService fs = FileService.Factory.getService();
		assertEquals("com.welrator.tp.comp.std.FileServiceStd", fs.getClass().getName());
		File tmp = fs.createTempDir("fst", null);
		assertTrue(tmp.isDirectory());
		File u1 = fs.createUniqueDir(tmp, "u"), u2 = fs.createUniqueDir(tmp, "u");
		assertTrue(u1.isDirectory() && u2.isDirectory() && !u1.equals(u2));

		assertTrue(fs.extractZip(new ByteArrayInputStream(zip("d/", "d/a.txt", "b.txt")), u1));
		assertEquals("d/a.txt", new String(Files.readAllBytes(new File(u1, "d/a.txt").toPath())));
		assertTrue(new File(u1, "b.txt").isFile());

		try
		{
			// "../evil.txt" would land in tmp, the parent of u2; extraction must throw and create
			// no such file.
			fs.extractZip(new ByteArrayInputStream(zip("../evil.txt")), u2);
			fail("entry escaping the target accepted");
		}
		catch (IOException e)
		{
			assertFalse(new File(tmp, "evil.txt").exists());
		}

		fs.deleteDirectory(tmp);
		assertFalse(tmp.exists());
	}
}
