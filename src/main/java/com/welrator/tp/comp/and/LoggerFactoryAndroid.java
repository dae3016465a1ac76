/*
 * Adapts the project's Logger abstraction to android.util.Log. The factory keeps one LoggerAndroid
 * per logger name in a static cache, and each wrapper writes under a tag derived from that name.
 * Debug and info output is gated by an explicit level set through setDebugLevel or, while none is
 * set, by Log.isLoggable for the tag. Warn, error and fatal are always written.
 */
package com.welrator.tp.comp.and;

import android.util.Log;

import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.LoggerFactory;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class LoggerFactoryAndroid implements LoggerFactory
{
    /**
     * Debug switch for UnknownHostException.
     * <p>If set to <code>true</code>, the stack trace of an UnknownHostException passed to
     * <code>error(String, Throwable)</code> is additionally printed to <code>System.err</code>.
     * The default value is false.</p>
     */
    public static boolean showUnknownHostException = false;

    /**
     * Wraps one logger name. TAG is the possibly shortened Android tag, while name is the full
     * cache key that getName returns and getCurrentLoggers sorts by.
     */
    private static class LoggerAndroid extends Logger
    {

        private String TAG;
        private String name;
        /**
         * -1 means no explicit level. Any negative value makes the checks fall back to
         * Log.isLoggable, so setDebugLevel(-1) restores the platform's per-tag setting. Other
         * values use the 0 to 7 scale listed in getDebugLevel.
         */
        private int level = -1;
        
        private LoggerAndroid(String TAG, String name)
        {
            this.TAG = TAG;
            this.name = name;
        }
        
        
        public String getName()
        {
            return name;
        }

        public boolean isDebugEnabled()
        {
            // With an explicit level, only 5 or higher enables debug output. For example,
            // setDebugLevel(4) disables it whatever the tag is set to on the device.
            if (level > -1)
                return level >= 5;
            return Log.isLoggable(TAG, Log.DEBUG);
        }
        
        public void debug(Object message)
        {
            if (isDebugEnabled())
                Log.d(TAG, String.valueOf(message));
        }
        
        public void debug(String message, Throwable th)
        {
            if (isDebugEnabled())
                Log.d(TAG, String.valueOf(message), th);
        }

        
        public boolean isInfoEnabled()
        {
            if (level > -1)
                return level >= 4;
            return Log.isLoggable(TAG, Log.INFO);
        }
        
        public void info(Object message)
        {
            if (isInfoEnabled())
                Log.i(TAG, String.valueOf(message));
        }
        
        public void info(String message, Throwable th)
        {
            if (isInfoEnabled())
                Log.i(TAG, String.valueOf(message), th);
        }

        
        
        /**
         * There is no level check, so warnings reach Log.w even after setDebugLevel(0).
         */
        public void warn(Object message)
        {
            Log.w(TAG, String.valueOf(message));
        }

        public void warn(String message, Throwable th)
        {
            Log.w(TAG, String.valueOf(message), th);
        }
        
        public void error(Object message)
        {
            Log.e(TAG, String.valueOf(message));
        }
        
        public void error(String message, Throwable th)
        {
            Log.e(TAG, String.valueOf(message), th);
            // The throwable is always logged first. The extra System.err stack trace happens only
            // when the static switch is on and th is an UnknownHostException.
            if (showUnknownHostException)
            {
                if (th instanceof UnknownHostException)
                    th.printStackTrace(System.err);
            }
        }
        
        
        public void fatal(Object message)
        {
            Log.e(TAG, "WTF: " + String.valueOf(message));
        }

        public void fatal(String message, Throwable th)
        {
            Log.e(TAG, "WTF: " + String.valueOf(message), th);
        }

        
        
        
        public int getDebugLevel()
        {
            // An explicit level is returned as set. Otherwise priorities are checked from VERBOSE
            // downwards and the first loggable one wins, so a tag loggable at INFO but not DEBUG
            // yields 4. Level 6 is never derived here.
            if (level >= 0)
                return level;
            // 0: off
            // 1: fatal
            // 2: errors
            // 3: warning
            // 4: info
            // 5: debug
            // 6: verbose
            // 7: dump everything
            
            if (Log.isLoggable(TAG, Log.VERBOSE))
                return 7;
            
            if (Log.isLoggable(TAG, Log.DEBUG))
                return 5;
            
            if (Log.isLoggable(TAG, Log.INFO))
                return 4;
            
            if (Log.isLoggable(TAG, Log.WARN))
                return 3;
            
            
            if (Log.isLoggable(TAG, Log.ERROR))
                return 2;
            
            // Dont know how to emulate WTF, so maybe this will work. ASSERT is loggable unless the
            // tag is suppressed, so it is checked last: only fatal messages get through.
            if (Log.isLoggable(TAG, Log.ASSERT))
                return 1;
            
            // Reported when not even ASSERT is loggable for the tag.
            return 0;
        }

        public void setDebugLevel(int level)
        {
            this.level = level;
        }
    
    }
    
    
    /**
     * Static cache keyed by logger name and shared by all factory instances. Every access
     * synchronizes on the map itself.
     */
    private static final HashMap<String,Logger> wrappers = new HashMap<String,Logger>();
    
    
    /**
     * Any Throwable from loading the class or from the first Log.d call is caught and printed to
     * standard output, and the method then reports false.
     */
    public boolean initialize()
    {
        try
        {
            Class<?> c = Class.forName("android.util.Log");
            if (c == null)
                return false;

            Log.d("INIT", "Initialize Logger Service");
            return true;
        }
        catch (Throwable th)
        {
            System.out.println("Android Logger Factory FAILED: " + th.getMessage());
        }
        return false;
    }
    

    public Logger getLogger(String name)
    {
        synchronized (wrappers)
        {
            Logger logger = wrappers.get(name);
            if (logger == null)
            {
                String tag = name;
                // Names of 22 characters or more are cut to their first 22, so a 30-character name
                // gets a 22-character tag. The cache key and getName still use the full name, so
                // two names that share their first 22 characters log under the same tag.
                if (tag.length() >= 22)
                    tag = tag.substring(0,22);
                
                logger = new LoggerAndroid(tag, name);
                wrappers.put(name, logger);
            }
            return logger;
        }
    }

    /**
     * Example: com.welrator.tp.comp.std.FileServiceStd is registered as
     * tp.comp.std.FileServiceStd before the tag is shortened.
     */
    public Logger getLogger(Class clazz)
    {
        // The stripped name is also the cache key, so getLogger(SomeClass.class) and getLogger
        // with the stripped string return the same wrapper.
        String name = clazz.getName();
        
        // Kürzen der com.welrator Packages
        if (name.startsWith("com.welrator."))
            name = name.substring("com.welrator.".length());
        
        return getLogger(name);
        
    }

    
    public Enumeration<Logger> getCurrentLoggers()
    {
        // Values are copied under the lock and sorted outside it, case-insensitively by name. The
        // returned enumeration is a snapshot that later getLogger calls do not change.
        List<Logger> cloned = new LinkedList<Logger>();
        synchronized (wrappers)
        {
            cloned.addAll(wrappers.values());
        }
        Collections.sort(cloned, new Comparator<Logger>() {
            public int compare(Logger o1, Logger o2)
            {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        return Collections.enumeration(cloned);
        
    }
    
}
