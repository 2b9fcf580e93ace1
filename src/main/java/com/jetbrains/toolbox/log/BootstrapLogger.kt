/*
 * Buffers log calls in memory and echoes them to standard output until tinylog is configured, then
 * forwards later calls straight to tinylog's Logger. The inline info, trace, warn and error
 * methods read isTinylogEnabled on each call to pick a path. startLoggingWithTinyLog may run only
 * once: it calls the subclass's configureTinyLog, flips the flag, logs build, process and
 * environment details, replays the buffered entries at their levels, and prunes older log files
 * next to the new one.
 */
package com.jetbrains.toolbox.log

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.ApplicationStartInfo
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildMetadata
import com.jetbrains.toolbox.buildDate
import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.common.blurTokens
import com.jetbrains.toolbox.common.datetime.toISOString
import org.tinylog.writers.Writer
import okio.Path
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry
import org.tinylog.runtime.RuntimeProvider
import java.io.File
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.text.Regex
import kotlin.text.RegexOption

abstract class BootstrapLogger(private val appStartInfo: ApplicationStartInfo, private val buildMetadata: BuildMetadata) {
  // Contains entries logged before starting real logging.
  // They are dumped when tinylog-based logging is started.
  val messages: Queue<LogEntry> = ConcurrentLinkedQueue()

  /**
   * The accessors are synchronized so that threads logging during startup see the change made by
   * startLoggingWithTinyLog.
   */
  @get:Synchronized
  @set:Synchronized
  open var isTinylogEnabled = false

  /**
   * Resolved on first use. It is null when the registered provider is not a
   * ToolboxLoggingProvider, and then only appStartInfo.isTrace can enable trace.
   */
  private val tinylogProvider: ToolboxLoggingProvider? by lazy {
    ProviderRegistry.getLoggingProvider() as? ToolboxLoggingProvider
  }

  /**
   * The level tinylog logs at unless the command line asks for debug or trace: the one saved in the
   * settings, else the build's default.
   */
  var defaultLogLevel: String = com.jetbrains.toolbox.defaultLogLevel

  /** The writers the tinylog configuration of [configureTinyLog] sets up. */
  abstract val expectedWriters: List<Class<out Writer>>

  /**
   * Before the switch to tinylog, only the start flag counts. After it, the provider's TRACE level
   * also enables trace.
   */
  val isTraceEnabled: Boolean
    get() = appStartInfo.isTrace || (isTinylogEnabled && tinylogProvider?.level == Level.TRACE)

  fun writeln(level: Level, message: String) {
    // Builds a fixed-width console line: the level is padded or cut to 5 characters, and the
    // thread and caller names to 25, so "INFO" prints as "INFO ". Only the caller's class name
    // after the last dot is shown.
    val timestamp = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"))
    val caller = RuntimeProvider.getCallerClassName(BootstrapLogger::class.java.name)
        .substringAfterLast(".")
        .padEnd(25)
        .take(25)

    writelnNoTinylog(timestamp + " | " + level.name.padEnd(5).take(5) + " | " + Thread.currentThread().name.padEnd(25).take(25) + " | " + caller + " | " + message)
  }

  /**
   * Open so subclasses can send the pre-tinylog lines somewhere other than stdout.
   */
  protected open fun writelnNoTinylog(message: String) {
    println(message)
  }

  inline fun info(message: String) {
    if (isTinylogEnabled) {
      Logger.info(message)
    }
    else {
      messages.add(LogEntry(Level.INFO, message))
      writeln(Level.INFO, message)
    }
  }

  /**
   * Checked first, so disabled trace messages are neither buffered nor printed.
   */
  inline fun trace(message: String) {
    if (!isTraceEnabled) {
      return
    }

    if (isTinylogEnabled) {
      Logger.trace(message)
    }
    else {
      messages.add(LogEntry(Level.TRACE, message))
      writeln(Level.TRACE, message)
    }
  }

  /**
   * Unlike the trace overload, this evaluates the lambda every time.
   */
  inline fun info(message: () -> String) = info(message())

  inline fun trace(message: () -> String) {
    // The lambda runs only when trace is enabled. trace(String) checks the flag again.
    if (isTraceEnabled) trace(message())
  }

  /**
   * A null message is logged as an empty string.
   */
  inline fun warn(message: String?) = warn(null, message.orEmpty())

  inline fun warn(exception: Throwable?, message: () -> String) = warn(exception, message())

  inline fun error(exception: Throwable? = null, message: () -> String) = error(exception, message())

  inline fun warn(exception: Throwable?, message: String) {
    if (isTinylogEnabled) {
      if (exception == null) {
        Logger.warn(message)
      }
      else {
        Logger.warn(exception, message)
      }
    }
    else {
      // The exception is kept in the entry, so the replay through tinylog gets it in full.
      messages.add(BootstrapLogger.LogEntry(Level.WARN, message, exception))
      // Console output shows only the exception's toString here, while error prints the whole
      // stack trace.
      val exceptionInfo = if (exception == null) "" else "\n" + exception
      writeln(Level.WARN, "$message$exceptionInfo")
    }
  }

  inline fun error(exception: Throwable?, message: String = "") {
    if (isTinylogEnabled) {
      if (exception == null) {
        Logger.error(message)
      }
      else {
        Logger.error(exception, message)
      }
    }
    else {
      messages.add(BootstrapLogger.LogEntry(Level.ERROR, message, exception))
      val exceptionInfo = if (exception == null) "" else "\n" + exception.stackTraceToString()
      writeln(Level.ERROR, "$message$exceptionInfo")
    }
  }

  open fun startLoggingWithTinyLog(appFlavor: AppFlavor) {
    val isMainInstance = appFlavor == AppFlavor.MainInstance
    // A second call throws IllegalArgumentException before anything is configured.
    require(!isTinylogEnabled) { "Doesn't make any sense to start real logging twice" }
    // The flag is still false here, so these lines are buffered and printed, and they are replayed
    // later like any other entry.
    info("instance type: " + if (isMainInstance) "main" else "secondary")
    val logFile = configureTinyLog(appFlavor)

    info("Logging to $logFile")
    // Set only after configureTinyLog returns. From here on, calls go to Logger instead of the
    // buffer.
    isTinylogEnabled = true

    System.out.flush()
    System.err.flush()

    dumpApplicationInfo()

    Logger.info("Dumping bootstrap log entries (${messages.size} total): ")
    // Entries are replayed in the order they were queued. LogEntry's constructor already rejects
    // levels other than these four.
    messages.forEach {
      when (it.level) {
        Level.TRACE -> Logger.trace(it.message)
        Level.INFO -> Logger.info(it.message)
        Level.WARN -> if (it.exception == null) Logger.warn(it.message) else Logger.warn(it.exception, it.message)
        Level.ERROR -> if (it.exception == null) Logger.error(it.message) else Logger.error(it.exception, it.message)
        else -> error("Unsupported logging level: " + it.level)
      }
    }

    // A cleanup failure is only logged, so startup goes on.
    try {
      removeExcessSecondaryLogs(logFile)
    }
    catch (e: Throwable) {
      Logger.warn(e, "Failed to remove excess secondary instance logs")
    }
  }

  abstract fun configureTinyLog(appFlavor: AppFlavor): Path

  private fun dumpApplicationInfo() {
    Logger.info("===========================================================")
    Logger.info(Build.applicationFullNameVersion + (if (Build.isSNAPSHOT) "-SNAPSHOT " else "") + " built on " + buildMetadata.buildDate.toISOString() + " is starting")
    Logger.info("Git Commit: " + buildMetadata.commitHash)
    // If reading java.runtime.version throws, an empty string is logged instead.
    Logger.info("OS: " + System.getProperty("os.name") + ", JRE: " + kotlin.runCatching { System.getProperty("java.runtime.version") }.getOrElse { "" })
    Logger.info("Executable: " + ProcessHandle.current().info().command().orElse(""))
    Logger.info("Arguments: ${appStartInfo.arguments.blurTokens()}")

    Logger.info("=== Environment variables ===")
    // Matches the names anywhere and in any case, so DB_Password has its value masked.
    val sensitiveVariableRE = Regex("SECRET|PASSWORD", RegexOption.IGNORE_CASE)
    runCatching {
      System.getenv()
          .toSortedMap()
          .forEach { (key, value) ->
            if (sensitiveVariableRE.containsMatchIn(key)) {
              Logger.info("[sensitive] $key = ******")
            }
            else {
              Logger.info("$key = $value")
            }
          }
    }
        .onFailure { Logger.error(it) }
    Logger.info("=== end of environment variables ===")
  }

  // Keeps at most 50 other log files next to ours and deletes the rest.
  private fun removeExcessSecondaryLogs(ourLogFile: Path) {
    val parent = ourLogFile.parent
    if (parent == null) {
      Logger.warn("No parent dir for $ourLogFile, can't clean secondary instance logs")
      return
    }

    // list() returns null for a non-directory or an I/O error, which yields an empty list. Our own
    // file and subdirectories are skipped.
    val files: List<File> = parent.toFile().list()?.mapNotNull {
              if (it == ourLogFile.name) return@mapNotNull null
              parent.resolve(it).toFile().takeIf { f -> f.isFile }
            }
        ?: emptyList()


    // Sorted newest first. With 53 other files, the 3 oldest are deleted.
    val toDelete = files.sortedByDescending { it.lastModified() }
        .drop(50)
        .toList()
    if (toDelete.isNotEmpty()) {
      Logger.debug("Cleaning excess secondary instance logs from $parent")
    }

    toDelete.forEach { f ->
      try {
        if (f.delete()) {
          Logger.debug("$f: deleted")
        }
        else {
          Logger.debug("$f: not deleted")
        }
      }
      catch (e: Throwable) {
        Logger.warn(e, "Failed to delete: $f")
      }
    }
  }

  /**
   * The message property holds the formatted text and hides the constructor parameter of the same
   * name.
   */
  class LogEntry(val level: Level, message: String, val exception: Throwable? = null) {
    val message: String = run {
      when (level) {
        // TRACE and INFO entries must not carry an exception, and any other level fails with
        // IllegalStateException.
        Level.TRACE, Level.INFO -> require(exception == null)
        Level.WARN, Level.ERROR -> Unit
        else -> error("Unsupported logging level: $level")
      }
      val timestamp = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"))
      // The caller is looked up relative to LogEntry. Unlike writeln, this prefix has no thread
      // name or padding.
      val caller = RuntimeProvider.getCallerClassName(BootstrapLogger.LogEntry::class.java.name).substringAfterLast(".")
      "$timestamp | $caller | $message"
    }
  }
}
