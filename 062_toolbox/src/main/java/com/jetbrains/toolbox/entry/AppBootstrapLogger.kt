/*
 * Sets up tinylog for the bootstrap phase with a size-rolled file writer named by app flavor, a
 * colored console writer for debug runs, and an error-level collecting writer. expectedWriters
 * lists the writer classes that configureTinyLog configures, so both must use the same console
 * condition. configureTinyLog returns the rolling writer's file pattern, with its {count}
 * placeholder still in it.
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

class AppBootstrapLogger(private val commandLine: CommandLine, private val logsDirectory: Path, buildMetadata: BuildMetadata) : BootstrapLogger(commandLine, buildMetadata) {
  /**
   * The list is built anew on each read, in the same order as writer1, writer2 and writer3 below.
   */
  override val expectedWriters: List<Class<out Writer>>
    get() = ArrayList<Class<out Writer>>().apply {
      add(RollingFileWriter::class.java)
      if (commandLine.isDebug && !commandLine.disableStdioLogging) {
        add(ConsoleWriter::class.java)
      }
      add(ErrorCollectingWriter::class.java)
    }

  override fun configureTinyLog(appFlavor: AppFlavor): Path {
    val toolboxLogLevel = when {
      // Trace wins when both flags are set; with neither flag, the inherited defaultLogLevel
      // applies.
      commandLine.isTrace -> "trace"
      commandLine.isDebug -> "debug"
      else -> defaultLogLevel
    }
    Configuration.set("toolboxLevel", toolboxLogLevel)
    // this does not control which messages are logged. only which messages are sent to the logging providers.
    // the actual logging providers decide which messages are written to file
    Configuration.set("level", "trace")
    if (commandLine.isDebug && !commandLine.disableStdioLogging) {
      Configuration.set("writer2", "console")
      // Snapshot builds show only the time of day, while other builds add the pid and full date;
      // the escape sequences are ANSI color and bold codes for the terminal.
      val prefix = if (Build.isSNAPSHOT) "{date:HH:mm:ss.SSS}" else "\u001b[37m{pid}\u001b[0m {date:yyyy-MM-dd HH:mm:ss.SSS}"
      Configuration.set("writer2.format", "$prefix \u001b[1m{level|size=5}\u001b[0m \u001b[34m{thread|size=20}\u001b[0m \u001b[1m{class-name|size=30}\u001b[0m {context: prefix}{message}")
    }

    val policy = "5mb"

    val logFilePrefix = when (appFlavor) {
      AppFlavor.MainInstance -> logsDirectory.resolve("toolbox")
      // Each secondary instance gets its own prefix under secondary, made distinct by a
      // millisecond timestamp plus the process id, so concurrent instances do not write to one
      // file.
      AppFlavor.SecondaryInstance -> {
        val date = LocalDateTime.now()
        val formatter = DateTimeFormatter.ofPattern("yyyyMMdd.HHmmss.SSS")
        val formattedDate = date.format(formatter)
        val secondaryTbLogs = logsDirectory.resolve("secondary")

        secondaryTbLogs.resolve("toolbox.${formattedDate}.${ProcessHandle.current().pid()}")
      }
      AppFlavor.Frontend -> logsDirectory.resolve("toolbox-ui")
    }

    Configuration.set("writer1", "rolling file")

    // Files roll over at 5 MB, and up to 100 older files are kept, as set a few lines below.
    Configuration.set("writer1.policies", "size: $policy")
    Configuration.set("writer1.format", "${System.getProperty("TOOLBOX_VERSION")} {pid} {date:yyyy-MM-dd HH:mm:ss.SSS} {level|size=5} {thread|size=20} {class-name|size=30} {context: prefix}{message}")
    Configuration.set("writer1.file", "$logFilePrefix.{count}.log")
    Configuration.set("writer1.latest", "$logFilePrefix.latest.log")
    Configuration.set("writer1.charset", "UTF-8")
    Configuration.set("writer1.backups", "100")

    Configuration.set("writer3", "com.jetbrains.toolbox.entry.ErrorCollectingWriter")
    Configuration.set("writer3.level", "error")

    // For the main instance this yields logsDirectory/toolbox.{count}.log, with the placeholder
    // unexpanded.
    return Configuration.get("writer1.file").toPath()
  }
}
