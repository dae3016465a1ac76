/*
 * Off Android the log4j factory is chosen, keeps the full class name and writes to log/tplog.log4j
 * under the working directory, read back right after logging; the Android factory's initialize
 * returns false here.
 */
package com.welrator.tp.comp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.welrator.tp.comp.and.LoggerFactoryAndroid;

public class LoggingTest
{
	@Test
	public void log4jChosenOffAndroidAndWritesLogFile() throws Exception
	{
		Logger log = Logger.getLogger(LoggingTest.class);
		assertEquals("com.welrator.tp.comp.std.LoggerFactoryLog4j", Logger.getFactory().getClass().getName());
		assertEquals(LoggingTest.class.getName(), log.getName());
		String msg = "marker " + System.nanoTime();
		log.info(msg);
		File f = new File(System.getProperty("user.dir"), "log/tplog.log4j");
		assertTrue(new String(Files.readAllBytes(f.toPath())).contains(msg));
		assertFalse(new LoggerFactoryAndroid().initialize());
	}
}
