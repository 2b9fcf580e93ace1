/*
 * Filters log calls by level before handing them to tinylog's own provider, which does the writing
 * and supplies the context provider. The threshold is a global level that setLevel can change at
 * runtime, or, when the configuration defines custom levels, the level of the most specific
 * matching package of the calling class.
 */
package com.jetbrains.toolbox.common;

import java.util.Map;

import org.tinylog.Level;
import org.tinylog.core.ConfigurationParser;
import org.tinylog.core.TinylogLoggingProvider;
import org.tinylog.format.MessageFormatter;
import org.tinylog.provider.ContextProvider;
import org.tinylog.provider.LoggingProvider;
import org.tinylog.runtime.RuntimeProvider;

public class ToolboxLoggingProvider implements LoggingProvider {

    private final TinylogLoggingProvider original = new TinylogLoggingProvider();
    private final Map<String, Level> customLevels = ConfigurationParser.getCustomLevels();
    /**
     * Fallback threshold, read on every check, so a setLevel call takes effect on the next log
     * call.
     */
    private Level myLevel = ConfigurationParser.getGlobalLevel();

    public Level getLevel() {
        return myLevel;
    }

    public void setLevel(Level myLevel) {
        this.myLevel = myLevel;
    }

    /**
     * Reporting TRACE stops callers from discarding anything early; the real cut happens in
     * isEnabled and the log methods.
     */
    @Override
    public Level getMinimumLevel() {
        return Level.TRACE;
    }

    @Override
    public Level getMinimumLevel(String tag) {
        return Level.TRACE;
    }

    @Override
    public ContextProvider getContextProvider() {
        return original.getContextProvider();
    }

    @Override
    public boolean isEnabled(int depth, String tag, Level level) {
        Level activeLevel;
        if (customLevels.isEmpty()) {
            activeLevel = myLevel;
        } else {
            // Passing depth + 1 skips this method's own stack frame to reach the logging call
            // site.
            activeLevel = getLevel(RuntimeProvider.getCallerClassName(depth + 1));
        }

        // Level ordinals rise with severity, so with INFO active, WARN passes and DEBUG is
        // dropped.
        return activeLevel.ordinal() <= level.ordinal();
    }

    /**
     * Walks from the full class name to ever shorter package prefixes: for a.b.C it tries a.b.C,
     * then a.b, then a, and falls back to myLevel.
     */
    private Level getLevel(String className) {
        String key = className;

        do {
            Level customLevel = customLevels.get(key);
            if (customLevel != null) {
                return customLevel;
            }

            int index = key.lastIndexOf('.');
            if (index == -1) {
                return myLevel;
            }

            key = key.substring(0, index);
        } while (true);
    }

    @Override
    public void log(int depth, String tag, Level level, Throwable exception, MessageFormatter formatter, Object obj,
            Object... arguments) {
        // Adds one frame for this method so isEnabled still finds the original caller.
        if (isEnabled(depth + 1, tag, level)) {
            original.log(depth + 1, tag, level, exception, formatter, obj, arguments);
        }
    }

    @Override
    public void log(String loggerClassName, String tag, Level level, Throwable exception, MessageFormatter formatter,
            Object obj, Object... arguments) {
        Level activeLevel = customLevels.isEmpty() ? myLevel : getLevel(RuntimeProvider.getCallerClassName(loggerClassName));
        if (activeLevel.ordinal() <= level.ordinal()) {
            original.log(loggerClassName, tag, level, exception, formatter, obj, arguments);
        }
    }

    @Override
    public void shutdown() throws InterruptedException {
        original.shutdown();
    }

}
