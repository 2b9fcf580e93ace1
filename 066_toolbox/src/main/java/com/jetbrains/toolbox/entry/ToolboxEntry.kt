/*
 * Starts the application. It first fills tinylog configuration from a decoded string table, then
 * rotates a log file through FileWithBackupWriter.backupIfNeeded and adds extra settings when
 * verbose logging is on. Next it logs system properties, the data directory and environment
 * variables, masking values whose names match SECRET or PASSWORD. Finally it hands the parsed
 * settings to RequestRouter.startApp and returns its pump. Any failure ends in a null return.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.DataDirectory
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.SettingsRecord
import com.jetbrains.toolbox.interop.handlers.RequestRouter
import kotlin.b.p8
import kotlin.jvm.JvmStatic
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

/**
 * Entry point for launching the toolbox application.
 *
 * Sets up the logging configuration, backs up the previous log file when needed,
 * logs environment details and starts the application.
 */
object ToolboxEntry {

  /**
   * Two segments fill one 35-slot table, and the second call starts at the index the first
   * returns.
   */
  private val strings = Array(35) { "" }.also { table ->
    val next = decodeInto(table, 0, "", 7, 39)
    decodeInto(table, next, "", 27, 89)
  }

  @JvmStatic
  fun startToolbox(args: Array<out String>): ToolboxPump? {
    try {
      val settings = SettingsRecord(args)
      val prefixedBuild = System.getProperty(strings[22]) + strings[18]
      val logSize = strings[1]

      //do this before logger gets created obviously
      Configuration.set(strings[19], strings[27])
      Configuration.set(strings[29], strings[24])
      Configuration.set(strings[5], logSize)
      Configuration.set(strings[9], prefixedBuild)
      Configuration.set(strings[10], FileUtils.resolveFile(DataDirectory.getDataDir(), strings[4]).absolutePath)
      Configuration.set(strings[30], strings[20])

      try {
        val file = FileUtils.resolveFile(DataDirectory.getDataDir(), strings[2])
        // The same size string drives both the writer's configuration and this one-off backup
        // check.
        if (FileWithBackupWriter.backupIfNeeded(logSize, file.absolutePath)) {
          file.delete()
        }
      }
      catch (t: Throwable) {
        // A failed backup is logged and startup continues.
        Logger.c(t, strings[23])
      }

      // The verbose-only settings are still applied before the first Logger.info call.
      if (settings.verboseLogging()) {
        Configuration.set(strings[6], strings[13])
        Configuration.set(strings[28], prefixedBuild)
        Configuration.set(strings[21], strings[3])
      }

      Logger.info(strings[17])
      Logger.info(strings[32])
      // If reading the second property throws, an empty string is used so the line is still
      // logged.
      Logger.info(strings[34] + System.getProperty(strings[0]) + strings[7] + (try {
        System.getProperty(strings[15])
      }
      catch (t: Throwable) {
        ""
      }))
      Logger.info(strings[31] + PlatformInfo.appDataDir.absolutePath)

      //log environment variables
      Logger.info(strings[11])
      // The match is a case-insensitive substring test, so a name like DB_Password is masked too.
      val sensitiveVariableRE = Regex("SECRET|PASSWORD", RegexOption.IGNORE_CASE)
      try {
        // An error while listing the environment is logged and does not stop startup.
        p8.a(System.getenv())
          .forEach { (key, value) -> Logger.info(key + strings[12] + if (sensitiveVariableRE.containsMatchIn(key)) "******" else value) }
      }
      catch (t: Throwable) {
        Logger.c(t)
      }

      Logger.info(strings[8])

      //if this fails, there's no use in continuing
      val pump = try {
        // If the app cannot start, the error is logged and null is returned directly, without
        // reaching the outer catch.
        RequestRouter.startApp(settings)
      }
      catch (t: Throwable) {
        Logger.error(t, strings[33] + t.message)
        return null
      }
      Logger.info(strings[16])
      return (pump as ToolboxPump?)
    }
    catch (e: Throwable) {
      // Any other failure is printed to standard error instead of going through the logger.
      e.printStackTrace()
      return null
    }
  }

  // Strings are stored length-prefixed and XOR-masked; each length char follows the previous string
  private fun decodeInto(table: Array<String>, start: Int, blob: String, firstLength: Int, key: Int): Int {
    // Returns the index after the last string written, so a later call can continue filling the
    // same table.
    var index = start
    var length = firstLength
    var position = -1
    while (true) {
      position++
      table[index++] = unmask(key, blob.substring(position, position + length).toCharArray())
      position += length
      if (position >= blob.length) return index
      length = blob[position].code
    }
  }

  private fun unmask(key: Int, chars: CharArray): String {
    // Single-char strings get an extra XOR with 0x57 before the cyclic key-and-mask XOR.
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x57).toChar()
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 91
        1 -> 114
        2 -> 66
        3 -> 61
        4 -> 52
        5 -> 100
        else -> 87
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
