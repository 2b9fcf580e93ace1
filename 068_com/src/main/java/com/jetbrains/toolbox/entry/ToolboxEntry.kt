/*
 * Boots the application: it parses the command line, configures the tinylog logger from a table of
 * strings rebuilt when the object is first used, and installs a default handler that logs uncaught
 * exceptions. It then logs build, OS, executable path and environment details, starts log-folder
 * cleanup on GlobalScope, and creates the native services. The object initializer fills the string
 * table before startToolbox reads it by index. Any failure returns null, either after logging or
 * after printing a stack trace.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.cleanupLogsFolder
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.interop.cef.createToolboxServices
import com.jetbrains.toolbox.logsDirectory
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

/**
 * Main class that keeps Toolbox specific code
 */
object ToolboxEntry {

  /**
   * Entries are appended in order by both unpack calls, so the indexes used below count the first
   * call's entries and then the second's.
   */
  private val strings: Array<String> = mutableListOf<String>().also {
    unpackStrings("", 67, it)
    unpackStrings("", 65, it)
  }.toTypedArray()

  /**
   * Starts Toolbox and returns its native API, or null if startup failed.
   */
  @JvmStatic
  fun startToolbox(args: Array<String>): AppNativeApi? {
    try {
      val commandLine = CommandLine(args)

      Configuration.set(strings[32], strings[33])
      // Debug mode chooses between two values for this setting.
      Configuration.set(strings[39],if(commandLine.isDebug) strings[29] else strings[9])

      Configuration.set(strings[40], strings[6])
      Configuration.set(strings[12], System.getProperty(strings[22]) + strings[10])

      Configuration.set(strings[4], (logsDirectory / strings[17]).absolutePath)
      Configuration.set(strings[23], strings[25])
      Configuration.set(strings[41], strings[14])

      // This runs after the logging setup, so an uncaught exception on any thread is written to
      // the configured logger.
      Thread.setDefaultUncaughtExceptionHandler(::logUncaught)

      if(commandLine.isDebug) {
        Configuration.set(strings[34], strings[15])
        // Snapshot builds use a fixed resource path; other builds join a system property with a
        // suffix.
        val resourcesPath = if(Build.isSNAPSHOT) strings[1] else System.getProperty(strings[38]) + strings[37]
        Configuration.set(strings[0],resourcesPath + strings[36])
        Configuration.set(strings[35],strings[16])
      }

      Logger.info(strings[3])
      Logger.info(Build.applicationFullNameVersionBuildDate + strings[2])
      val osName = System.getProperty(strings[42])
      // If reading the property fails, the version is logged as empty and startup continues.
      val osVersion = try {
        System.getProperty(strings[5])
      }
      catch (e: Throwable) {
        ""
      }
      Logger.info(strings[13] + osName + strings[31] + osVersion)
      val ownPath = OS.applicationExecutable.absolutePath
      Logger.info(strings[24] + ownPath)
      Logger.info(strings[11])

      val filter = Regex(strings[27], RegexOption.IGNORE_CASE)
      try {
        // Sorting makes the log order alphabetical. For a key that matches the case-insensitive
        // filter, only the key and a fixed suffix are logged, never its value.
        System.getenv().toSortedMap().forEach { (key, value) ->
          if (filter.containsMatchIn(key)) {
            Logger.info(strings[8] + key + strings[19])
          } else {
            Logger.info(key + strings[18] + value)
          }
        }
      }
      catch (e: Throwable) {
        Logger.error(e)
      }

      Logger.info(strings[30])

      // Cleanup runs asynchronously, so startup does not wait for it.
      GlobalScope.launch {
        cleanupLogsFolder(logsDirectory)
      }

      // A failure here is logged with its message and returns null without reaching the outer
      // handler.
      val services = try {
        createToolboxServices(commandLine)
      }
      catch (e: Throwable) {
        Logger.error(e, strings[26] + e.message)
        return null
      }
      Logger.info(strings[7])
      return services
    }
    catch (e: Throwable) {
      // This goes to stderr rather than the logger, because the failure may have happened before
      // logging was configured.
      e.printStackTrace()
      return null
    }
  }

  private fun logUncaught(thread: Thread, throwable: Throwable) {
    Logger.error(throwable)
  }

  /**
   * Splits [packed] into masked entries (the first one is 14 chars long, each
   * following one is prefixed by its length char) and adds them unmasked to [into].
   */
  private fun unpackStrings(packed: String, key: Int, into: MutableList<String>) {
    // With packed length 20, the first entry covers chars 0 to 13, and the char at 14 holds the
    // next length, say 5, so that entry covers chars 15 to 19. Start then reaches 20 and the loop
    // stops.
    var length = 14
    var start = 0
    while (true) {
      into += unmask(key, packed.substring(start, start + length))
      start += length
      if (start >= packed.length) break
      length = packed[start].code
      start++
    }
  }

  private fun unmask(key: Int, text: String): String {
    val mask = intArrayOf(22, 58, 47, 72, 30, 17, 49)
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x31).toChar()
    }
    for (i in chars.indices) {
      // The key is XORed with mask[i % 7], so the mask repeats every seven chars. XOR is its own
      // inverse.
      chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
    }
    // Interning makes equal results share one instance.
    return String(chars).intern()
  }
}
