/*
 * Filters tinylog log calls against a Toolbox-wide level and per-class levels before passing them
 * on to tinylog's standard provider, which does the writing. Both getMinimumLevel overloads report
 * TRACE, so tinylog lets every call through and the real check happens in isEnabled and the two
 * log overloads. The threshold is the configured custom level of the calling class or its closest
 * enclosing package, or else myLevel, which setLevel can change at runtime.
 */
package com.jetbrains.toolbox.common;

import java.util.Map;

import org.tinylog.Level;
import org.tinylog.configuration.Configuration;
import org.tinylog.core.ConfigurationParser;
import org.tinylog.core.TinylogLoggingProvider;
import org.tinylog.format.MessageFormatter;
import org.tinylog.provider.ContextProvider;
import org.tinylog.provider.LoggingProvider;
import org.tinylog.runtime.RuntimeProvider;

public class ToolboxLoggingProvider implements LoggingProvider {

    /**
     * Delegate that does the actual output, supplies the context provider and is shut down
     * together with this provider.
     */
    private final TinylogLoggingProvider original = new TinylogLoggingProvider();
    /**
     * Custom levels from the tinylog configuration, keyed by class or package name; when the map
     * is empty, no caller class lookup is done at all.
     */
    private final Map<String, Level> customLevels = ConfigurationParser.getCustomLevels();
    /**
     * Global threshold read from the "toolboxLevel" configuration entry, falling back to INFO when
     * it is absent or cannot be parsed.
     */
    private Level myLevel = ConfigurationParser.parse(Configuration.get("toolboxLevel"), Level.INFO);

    public Level getLevel()
    {
        return myLevel;
    }

    public void setLevel(Level newLevel)
    {
        myLevel = newLevel;
    }

    @Override
    public Level getMinimumLevel() {
        return Level.TRACE; //always, since ToolboxLoggingProvider handles filtering
    }

    @Override
    public Level getMinimumLevel(String tag) {
        // Same reasoning as the untagged overload: tag-specific levels are not used for filtering
        // here.
        return Level.TRACE;
    }

    @Override
    public ContextProvider getContextProvider() {
        return original.getContextProvider();
    }

    @Override
    public boolean isEnabled(final int depth, final String tag, final Level level) {
        // depth + 1 skips this method's own stack frame when finding the caller; the ordinal test
        // passes levels at or above the threshold, so with INFO a WARN message passes and a DEBUG
        // one is dropped.
        Level tmpLevel = customLevels.isEmpty() ? myLevel : getLevel(RuntimeProvider.getCallerClassName(depth + 1));
        return tmpLevel.ordinal() <= level.ordinal();
    }

    /**
     * Walks from the full class name up through its packages, returning the first configured
     * level, e.g. "a.b.C" checks "a.b.C", then "a.b", then "a", then falls back to myLevel.
     */
    private Level getLevel(final String className) {
        String name = className;
        while (true) {
            Level classLevel = customLevels.get(name);
            if (classLevel != null) {
                return classLevel;
            }
            int index = name.lastIndexOf('.');
            if (index == -1) {
                return myLevel;
            } else {
                name = name.substring(0, index);
            }
        }
    }

    @Override
    public void log(
            final int depth, final String tag, final Level level, final Throwable exception, final MessageFormatter formatter, final Object message, final Object... arguments
    ) {
        // One more frame is added because this method sits between the logging call and isEnabled,
        // and again before delegating.
        if (isEnabled(depth + 1, tag, level)) {
            original.log(depth + 1, tag, level, exception, formatter, message, arguments);
        }
    }

    @Override
    public void log(
            final String loggerClassName, final String tag, final Level level, final Throwable exception, final MessageFormatter formatter, final Object message, final Object... arguments
    ) {
        // Here the caller is found by the logger's class name rather than by stack depth, then the
        // same ordinal comparison as isEnabled is applied.
        Level activeLevel = customLevels.isEmpty() ? myLevel : getLevel(RuntimeProvider.getCallerClassName(loggerClassName));
        if (activeLevel.ordinal() <= level.ordinal()) {
            original.log(loggerClassName, tag, level, exception, formatter, message, arguments);
        }
    }

    @Override
    public void shutdown() throws InterruptedException {
        original.shutdown();
    }

}
