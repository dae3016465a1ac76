/*
 * Under Robolectric the Android logger factory is chosen; logger names drop the leading
 * "com.welrator.", and the log tag is that name cut to its first 22 characters, as ShadowLog
 * records.
 */
package com.welrator.tp.comp;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android.util.Log;

@RunWith(RobolectricTestRunner.class)
public class LoggerAndroidTest
{
	@Test
	public void androidFactoryChosenAndWritesThroughLog()
	{
		Logger log = Logger.getLogger(com.welrator.tp.comp.std.FileServiceStd.class);
		assertEquals("com.welrator.tp.comp.and.LoggerFactoryAndroid", Logger.getFactory().getClass().getName());
		assertEquals("tp.comp.std.FileServiceStd", log.getName());
		log.warn("hello android");
		boolean found = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			found |= item.type == Log.WARN && item.tag.equals("tp.comp.std.FileServic") && item.msg.equals("hello android");
		assertTrue(found);
	}
}
