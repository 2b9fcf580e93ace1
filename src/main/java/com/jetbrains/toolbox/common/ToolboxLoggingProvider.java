/*
 * Wraps tinylog's own logging provider and puts a level that can change at runtime in front of it.
 * Every log call first passes isEnabled. That method compares the message level against myLevel
 * or, when custom levels are configured, against the nearest package entry for the calling class.
 * Only then does the call go to the wrapped provider. setLevel updates both the volatile field and
 * a state flow, so observers see each change. Writer lookup reaches into the wrapped provider's
 * table of writers per tag and level.
 */
package com.jetbrains.toolbox.common;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.jetbrains.annotations.NotNull;
import org.tinylog.Level;
import org.tinylog.configuration.Configuration;
import org.tinylog.core.ConfigurationParser;
import org.tinylog.core.TinylogLoggingProvider;
import org.tinylog.format.MessageFormatter;
import org.tinylog.provider.ContextProvider;
import org.tinylog.provider.LoggingProvider;
import org.tinylog.runtime.RuntimeProvider;
import org.tinylog.writers.Writer;

public class ToolboxLoggingProvider implements LoggingProvider {
  private final TinylogLoggingProvider original = new TinylogLoggingProvider();
  private final Map<String, Level> customLevels = ConfigurationParser.getCustomLevels();
  /**
   * Starts from the "toolboxLevel" configuration property, falling back to INFO when it is absent
   * or cannot be parsed.
   */
  private volatile @NotNull Level myLevel =
    ConfigurationParser.parse(Configuration.get("toolboxLevel"), Level.INFO);
  /**
   * Seeded with the starting level; setLevel keeps it in step with myLevel.
   */
  private final MutableStateFlow<Level> myLevelFlow = StateFlowKt.MutableStateFlow(myLevel);
  public @NotNull Level getLevel() {
    return myLevel;
  }
  public void setLevel(@NotNull Level level) {
    myLevel = level;
    myLevelFlow.setValue(level);
  }
  public @NotNull StateFlow<Level> getLevelFlow() {
    return myLevelFlow;
  }
  /**
   * Reporting TRACE means tinylog drops nothing up front, so filtering is left to isEnabled, which
   * follows myLevel as it changes.
   */
  public Level getMinimumLevel() {
    return Level.TRACE;
  }

  public Level getMinimumLevel(String tag) {
    return Level.TRACE;
  }

  public ContextProvider getContextProvider() {
    return original.getContextProvider();
  }

  public boolean isEnabled(int depth, String tag, Level level) {
    Level activeLevel;
    if (customLevels.isEmpty()) {
      activeLevel = myLevel;
    } else {
      // Adding one to depth skips this method's own frame when finding the caller.
      activeLevel = getLevel(RuntimeProvider.getCallerClassName(depth + 1));
    }

    // Enabled when the message level is at or above the active one: with INFO active, WARN passes
    // and DEBUG is dropped.
    return activeLevel.ordinal() <= level.ordinal();
  }

  /**
   * The form tinylog 2.7 calls for loggers that name their own class: the caller is found below
   * [loggerClassName] on the stack.
   */
  public boolean isEnabled(String loggerClassName, String tag, Level level) {
    Level activeLevel = customLevels.isEmpty() ? myLevel : getLevel(RuntimeProvider.getCallerClassName(loggerClassName));
    return activeLevel.ordinal() <= level.ordinal();
  }

  public Writer[] getConfiguredWritersForDefaultTagAndErrorLevel(int tagIndex, @NotNull Level logLevel) throws NoSuchFieldException, IllegalAccessException {
    // Reads tinylog's private "writers" field via reflection
    Field writersField = TinylogLoggingProvider.class.getDeclaredField("writers");
    writersField.setAccessible(true);
    Collection<Writer>[][] writers = (Collection<Writer>[][]) writersField.get(original);
    if (writers == null) {
      throw new IllegalStateException("No tags are configured");
    }

    if (tagIndex >= writers.length) {
      throw new IllegalStateException("Tag index " + tagIndex + "is out of bounds for " + writers.length + " tags");
    }

    Collection<Writer>[] writerByTag = writers[tagIndex];
    if (writerByTag == null || writerByTag.length == 0) {
      throw new IllegalStateException("Tag "+ tagIndex + " is not configured");
    }

    // The inner array is indexed by level ordinal, so any level can be asked for, not only ERROR.
    Collection<Writer> errorWriterCollection = writerByTag[logLevel.ordinal()];

    return errorWriterCollection.toArray(new Writer[0]);
  }
  /**
   * Walks up the dotted name until a custom level matches: for com.a.B it tries com.a.B, com.a and
   * com, then returns myLevel.
   */
  private Level getLevel(String className) {
    String key = className;

    while (true) {
      Level customLevel = customLevels.get(key);
      if (customLevel != null) {
        return customLevel;
      }

      int index = key.lastIndexOf(46);
      if (index == -1) {
        return this.myLevel;
      }
      key = key.substring(0, index);
    }
  }

  public void log(int depth, String tag, Level level, Throwable exception, MessageFormatter formatter, Object obj, Object... arguments) {
    // Adding one to depth accounts for this wrapper's frame, so the wrapped provider still finds
    // the real caller.
    if (this.isEnabled(depth + 1, tag, level)) {
      original.log(depth + 1, tag, level, exception, formatter, obj, arguments);
    }
  }

  @Override
  public void log(String loggerClassName, String tag, Level level, Throwable exception, MessageFormatter formatter, Object obj, Object... arguments) {
    if (this.isEnabled(loggerClassName, tag, level)) {
      original.log(loggerClassName, tag, level, exception, formatter, obj, arguments);
    }
  }

  /**
   * Stops the wrapped provider, which owns the writers.
   */
  public void shutdown() throws InterruptedException {
    original.shutdown();
  }
}
