/*
 * Configures tinylog for the app at startup. configureTinyLog writes global Configuration keys for
 * a rolling file writer, an optional console writer and the error collecting writer.
 * expectedWriters lists the writer classes that setup should produce. Both read the same
 * command-line flags, so the console writer is expected only when it is actually configured. The
 * method returns the log file name pattern so callers can find the log files.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildMetadata
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.log.BootstrapLogger
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.configuration.Configuration
import org.tinylog.writers.ConsoleWriter
import org.tinylog.writers.RollingFileWriter
import org.tinylog.writers.Writer

class AppBootstrapLogger(
  private val commandLine: CommandLine,
  private val logsDirectory: Path,
  buildMetadata: BuildMetadata
) : BootstrapLogger(commandLine, buildMetadata) {
  /**
   * The writer classes this logger expects. Console is listed only under --debug when stdio logging is not disabled, and the error
   * collector is always included.
   */
  override val expectedWriters: List<Class<out Writer>>
    get() = mutableListOf<Class<out Writer>>().apply {
      add(RollingFileWriter::class.java)
      // This must match the console condition in configureTinyLog; otherwise the expected writers
      // and the configured writers differ.
      if (commandLine.isDebug && !commandLine.disableStdioLogging) {
        add(ConsoleWriter::class.java)
      }
      add(ErrorCollectingWriter::class.java)
    }

  /**
   * The return value is the writer1.file pattern with {count} still unresolved, not a concrete
   * file.
   */
  override fun configureTinyLog(appFlavor: AppFlavor): Path {
    //Log when --trace was specified, otherwise log when --debug was specified, otherwise default log level
    Configuration.set("toolboxLevel", if (commandLine.isTrace) "trace" else if (commandLine.isDebug) "debug" else defaultLogLevel)
    //required for toolbox level log to be passed to writers
    Configuration.set("level", "trace")

    if (commandLine.isDebug && !commandLine.disableStdioLogging) {
      Configuration.set("writer2", "console")

      // Snapshot builds show only the time of day, while other builds prefix the process id and
      // the full date.
      val timePrefix = if (Build.isSNAPSHOT) {
        "{date:HH:mm:ss.SSS}"
      }
      else {
        "\u001b[37m{pid}\u001b[0m {date:yyyy-MM-dd HH:mm:ss.SSS}"
      }

      Configuration.set("writer2.format",
        "$timePrefix \u001b[1m{level|size=5}\u001b[0m \u001b[34m{thread|size=20}\u001b[0m \u001b[1m{class-name|size=30}\u001b[0m {context: prefix}{message}"
      )
    }

    val logfileSizeLimit = "5mb"

    // The main instance reuses one fixed prefix, for example logsDirectory/toolbox.{count}.log.
    val logFilePrefix = when (appFlavor) {
      AppFlavor.MainInstance -> logsDirectory.resolve("toolbox")
      AppFlavor.SecondaryInstance -> {
        val fileNamePattern = "yyyyMMdd.HHmmss.SSS"
        val formattedTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern(fileNamePattern))
        val dir = logsDirectory.resolve("secondary")
        // A millisecond timestamp plus the pid gives each secondary instance its own set of files.
        dir.resolve("toolbox.${formattedTime}.${ProcessHandle.current().pid()}")
      }
    }
    //file logger
    Configuration.set("writer1", "rolling file")
    // A new numbered file starts once the current one reaches 5mb, and up to 100 backups are kept.
    Configuration.set("writer1.policies", "size: $logfileSizeLimit")
    Configuration.set("writer1.format", "${System.getProperty("TOOLBOX_VERSION")} {pid} {date:yyyy-MM-dd HH:mm:ss.SSS} {level|size=5} {thread|size=20} {class-name|size=30} {context: prefix}{message}")
    // tinylog fills {count} with the file number, and writer1.latest names a fixed link to the
    // newest file.
    Configuration.set("writer1.file", "$logFilePrefix.{count}.log")
    Configuration.set("writer1.latest", "$logFilePrefix.latest.log")
    Configuration.set("writer1.charset", "UTF-8")
    Configuration.set("writer1.backups", "100")

    //error collecting writer
    Configuration.set("writer3", "com.jetbrains.toolbox.entry.ErrorCollectingWriter")
    // Only error-level entries reach ErrorCollectingWriter, which also ignores anything not at
    // ERROR.
    Configuration.set("writer3.level", "error")

    return Configuration.get("writer1.file").toPath()
  }
}
