/*
 * Backs the Logger abstraction with log4j 1.x. initialize configures the root logger, and
 * getLogger then wraps the log4j logger of the same name in a LoggerLog4j cached in a static map.
 * Wrappers forward each call straight to log4j, so log4j's own levels and appenders decide what is
 * written. Only getDebugLevel and setDebugLevel translate between the project's 0 to 7 scale and
 * log4j Levels.
 */
package com.welrator.tp.comp.std;

import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.LoggerFactory;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class LoggerFactoryLog4j implements LoggerFactory
{
    /** Enable this flag to ignore DEBUG switch and always force the full debug log. */
    public static boolean FORCE_FULL_DEBUG = false;

    private static class LoggerLog4j extends Logger
    {
        
        private org.apache.log4j.Logger log;
        
        private LoggerLog4j(org.apache.log4j.Logger log)
        {
            this.log = log;
        }
        
        
        public String getName()
        {
            return log.getName();
        }

        public boolean isDebugEnabled()
        {
            return log.isDebugEnabled();
        }
        
        public void debug(Object message)
        {
            log.debug(message);
        }
        
        public void debug(String message, Throwable th)
        {
            log.debug(message, th);
        }

        
        public boolean isInfoEnabled()
        {
            return log.isInfoEnabled();
        }
        
        public void info(Object message)
        {
            log.info(message);
        }
        
        public void info(String message, Throwable th)
        {
            log.info(message, th);
        }

        
        
        public void warn(Object message)
        {
            log.warn(message);
        }

        public void warn(String message, Throwable th)
        {
            log.warn(message, th);
        }
        
        public void error(Object message)
        {
            log.error(message);
        }
        
        public void error(String message, Throwable th)
        {
            log.error(message, th);
        }
        
        
        public void fatal(Object message)
        {
            log.fatal(message);
        }

        public void fatal(String message, Throwable th)
        {
            log.fatal(message, th);
        }

        
        
        
        public int getDebugLevel()
        {
            org.apache.log4j.Level level = log.getLevel();
            // A null level means the logger has no level of its own and inherits one. Only the
            // effective debug flag is checked, so an inherited INFO and an inherited ERROR both
            // read as 3.
            if (level == null)
            {
                if (log.isDebugEnabled())
                    return 5;
                return 3;
            }

            // Levels outside this list, such as TRACE, fall through and also read as 3.
            switch (level.toInt())
            {
            case org.apache.log4j.Level.ALL_INT: return 7;
            case org.apache.log4j.Level.DEBUG_INT: return 5;
            case org.apache.log4j.Level.ERROR_INT: return 2;
            case org.apache.log4j.Level.FATAL_INT: return 1;
            case org.apache.log4j.Level.INFO_INT: return 4;
            case org.apache.log4j.Level.WARN_INT: return 3;
            case org.apache.log4j.Level.OFF_INT: return 0;
            }
            // 0: off
            // 1: fatal
            // 2: errors
            // 3: warning
            // 4: info
            // 5: debug
            // 6: verbose
            // 7: dump everything
            return 3;
        }

        public void setDebugLevel(int level)
        {
            // There is no separate verbose level, so 6 and 7 both map to ALL, and getDebugLevel
            // reads either back as 7. Any other value, for example -1 or 9, sets WARN.
            switch (level)
            {
            case 0: log.setLevel(org.apache.log4j.Level.OFF); break;
            case 1: log.setLevel(org.apache.log4j.Level.FATAL); break;
            case 2: log.setLevel(org.apache.log4j.Level.ERROR); break;
            case 3: log.setLevel(org.apache.log4j.Level.WARN); break;
            case 4: log.setLevel(org.apache.log4j.Level.INFO); break;
            case 5: log.setLevel(org.apache.log4j.Level.DEBUG); break;
            case 6: log.setLevel(org.apache.log4j.Level.ALL); break;
            case 7: log.setLevel(org.apache.log4j.Level.ALL); break;
            default: log.setLevel(org.apache.log4j.Level.WARN); break;
            }
        }
    }
    
    
    /**
     * Static cache keyed by the full logger name, shared by all factory instances and guarded by
     * synchronizing on the map.
     */
    private static final HashMap<String,Logger> wrappers = new HashMap<String,Logger>();
    
    
    public boolean initialize()
    {
        try
        {
            // If log4j is not on the class path the lookup throws, the catch returns false without
            // output, and no appender is configured.
            Class<?> c = Class.forName("org.apache.log4j.BasicConfigurator");
            if (c == null)
                return false;
            // The no-argument configure attaches a console appender to the root logger, and the
            // file appender below is added alongside it.
            BasicConfigurator.configure();
        }
        catch (Throwable th)
        {
            // Dont display anything for disabled logger
            return false;
        }
        
        // Failures from here on, such as an unwritable log directory, are only printed. initialize
        // still returns true, and console logging stays configured.
        try
        {
            File logFile = new File(getLogDir(), "tplog.log4j");
            
            System.out.println("Log is located: " + logFile.getAbsolutePath());
            
            /* 
            ConversionPattern (provides most power)
                    %c   category 
                    %C   class name
                    %d   date 
                    %f   filename (where the logging event occurred)
                    %F   filename (where the logging request was issued)
                    %l   shortcut for %F%L 
                    %L   line number (where the logging event occurred)
                    %m   message 
                    %M   method name (where the logging event occurred)
                    %n   newline
                    %p   Priority (loglevel)
                    %r   milliseconds elapsed since the start of the application
                    %t   thread
                    %x   Nested diagnostic context (NDC) associated with the thread  
            */
            String pattern = "%r %5p [%t] %c - %m%n";
            
            // The DEBUG system property counts when set to any value, even an empty one. The root
            // level is then ALL, otherwise INFO, and loggers without their own level inherit it.
            if (FORCE_FULL_DEBUG || System.getProperty("DEBUG") != null)
            {
                System.out.println("Full DEBUG log is activated!");
                org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.ALL);
            }
            else
            {
                org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
            }

            
            // The pattern yields lines such as "153  INFO [main]
            // com.welrator.tp.comp.std.FileServiceStd - started": milliseconds since start, the
            // level padded to five characters, thread, logger name, message.
            PatternLayout layout = new PatternLayout(pattern);
            RollingFileAppender appender = new RollingFileAppender(layout, logFile.getAbsolutePath());
            // Keeps up to five rolled-over backups next to tplog.log4j, rolling at the appender's
            // default maximum file size.
            appender.setMaxBackupIndex(5);
            BasicConfigurator.configure(appender);
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }
        
        return true;
    }
    

    public Logger getLogger(String name)
    {
        synchronized (wrappers)
        {
            Logger logger = wrappers.get(name);
            if (logger == null)
            {
                logger = new LoggerLog4j(org.apache.log4j.Logger.getLogger(name));
                wrappers.put(name, logger);
            }
            return logger;
        }
    }

    public Logger getLogger(Class clazz)
    {
        // Unlike LoggerFactoryAndroid, this keeps the full class name with no prefix stripped, so
        // log4j's dotted name hierarchy applies.
        return getLogger(clazz.getName());
        
    }

    
    public Enumeration<Logger> getCurrentLoggers()
    {
        // The snapshot is copied under the lock and keeps the HashMap's iteration order, unsorted.
        List<Logger> cloned = new LinkedList<Logger>();
        synchronized (wrappers)
        {
            cloned.addAll(wrappers.values());
        }
        return Collections.enumeration(cloned);
        
    }
    
    
    private File workDir = null;
    private synchronized File getWorkDir()
    {
        if (workDir == null)
        {
            // Resolved independently of FileServiceStd but from the same user.dir property, so the
            // log ends up in user.dir/log.
            workDir = new File(System.getProperty("user.dir"));
        }
        return workDir;
    }

    private File logDir = null;
    private synchronized File getLogDir()
    {
        if (logDir == null)
        {
            logDir = new File(getWorkDir(), "log");
            if (!logDir.isDirectory())
            {
                // A plain file at the log path is deleted so the directory can be created. A
                // failed mkdirs is not reported here; it surfaces when the appender opens the log
                // file, and initialize catches that error.
                if (logDir.isFile())
                    logDir.delete();
                logDir.mkdirs();
            }
        }
        return logDir;
    }

}
