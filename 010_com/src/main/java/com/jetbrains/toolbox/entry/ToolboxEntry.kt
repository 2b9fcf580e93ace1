/*
 * Starts the Toolbox process. It reads the command line, sets up file logging (and colored console
 * logging in debug mode), logs the build, OS, JRE, executable and environment variables, then
 * creates the services. Startup never throws: failures return null instead. Service-creation
 * errors are logged, while other failures are printed to standard error.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.common.datetime.toISOString
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.platform.Platform
import kotlin.text.RegexOption
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

/**
 * Entry point that configures logging and creates the Toolbox services.
 */
object ToolboxEntry {

  /**
   * Configures logging, logs the startup environment and creates the Toolbox services.
   * @param args the command line arguments.
   * @return the implementation of the Toolbox api, or null if startup failed
   */
  @JvmStatic
  fun startToolbox(args: Array<String>): AppNativeApi? {
    return try {
      val commandLine = CommandLine(args)
      val maxFileSize = "5mb"

      // Every writer setting is made before the first Logger call below, because tinylog freezes
      // its configuration once logging begins.
      Configuration.set("writer1", "file with backup")
      // In debug mode debug entries reach the file; otherwise only info and above are written.
      Configuration.set("writer1.level", if (commandLine.isDebug) "debug" else "info")
      Configuration.set("writer1.size", maxFileSize)
      Configuration.set("writer1.format", "${System.getProperty("TOOLBOX_VERSION")} {pid} {date:yyyy-MM-dd HH:mm:ss.SSS} {level|size=5} {thread|size=13} {class-name|size=25} {message}")
      Configuration.set("writer1.file", logsDirectory.resolve("toolbox.log").toString())
      Configuration.set("writer1.charset", "UTF-8")
      Configuration.set("writer1.append", "true")

      // Uncaught exceptions on any thread go to the log rather than the default handler's standard
      // error output.
      Thread.setDefaultUncaughtExceptionHandler { _, e ->
        Logger.error(e)
      }

      if (commandLine.isDebug) {
        Configuration.set("writer2", "console")
        // Snapshot builds show only the time on the console, while other builds prefix the
        // version, pid and full date; the escape sequences are ANSI codes that color or bold
        // fields.
        val formatting = (if (Build.isSNAPSHOT) "{date:HH:mm:ss.SSS}" else "${System.getProperty("TOOLBOX_VERSION")} \u001b[37m{pid}\u001b[0m {date:yyyy-MM-dd HH:mm:ss.SSS}")
        Configuration.set("writer2.format",
          "$formatting \u001b[1m{level|size=5}\u001b[0m \u001b[34m{thread|size=13}\u001b[0m \u001b[1m{class-name|size=25}\u001b[0m {message}")
        Configuration.set("writer2.level", "debug")
      }
      Logger.info("===========================================================")
      Logger.info("${Build.applicationFullNameVersion} built on ${Build.buildDate.toISOString()} is starting")
      Logger.info("Git Commit: ${Build.commitHash}")
      val osName = System.getProperty("os.name")
      // If reading the property throws, an empty version is logged and startup continues.
      val jreVersion = try {
        System.getProperty("java.runtime.version")
      } catch (e: Throwable) {
        ""
      }
      Logger.info("OS: $osName, JRE: $jreVersion")
      Logger.info("Executable: ${OS.getApplicationExecutable()}")
      Logger.info("=== Environment variables ===")
      // values of variables whose names look secret are masked
      val sensitiveVariableRE = "SECRET|PASSWORD|TOKEN|KEY|CREDENTIAL|AUTH".toRegex(RegexOption.IGNORE_CASE)
      try {
        // Sorting orders the dump by name; a failure while reading the environment is logged and
        // does not stop startup.
        for ((name, value) in System.getenv().toSortedMap()) {
          // Matching is case-insensitive and by substring, so both GITHUB_TOKEN and
          // KEYBOARD_LAYOUT have their values masked.
          if (sensitiveVariableRE.containsMatchIn(name)) {
            Logger.info("[sensitive] $name = ******")
          } else {
            Logger.info("$name = $value")
          }
        }
      } catch (e: Throwable) {
        Logger.error(e)
      }
      Logger.info("=== end of environment variables ===")

      if (Platform.isRunningUnderEmulator) {
        Logger.warn("Running under emulation")
      }
      val api = try {
        createToolboxServices(commandLine)
      } catch (t: Throwable) {
        Logger.error(t, "Failed to create services: ${t.message}")
        // Returns null from startToolbox itself, skipping the success message.
        return null
      }
      Logger.info("API initialized!")
      return api
    } catch (t: Throwable) {
      // Only failures outside service creation reach here; they are printed to standard error,
      // since logging may not be configured yet.
      t.printStackTrace()
      null
    }
  }
}
