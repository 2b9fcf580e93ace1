/*
 * Starts an external program and then watches it for a short time. Elevated launches go through
 * ShellShortcuts and are allowed on Windows only. Ordinary launches use ProcessBuilder with the
 * supplied environment, send stdout and stderr to timestamped files under the settings directory,
 * and close stdin at once. launchProcess then polls every 100 ms until a Windows process shows a
 * visible window, the liveness check fails, or the time budget runs out. All log text comes from
 * the strings table, which decodeAll fills when the object is initialised.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.CurrentPlatform
import com.jetbrains.toolbox.ErrorThrower
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.ProcessInfo
import com.jetbrains.toolbox.RunMode
import com.jetbrains.toolbox.SettingsLocation
import com.jetbrains.toolbox.ShellShortcuts
import com.jetbrains.toolbox.SystemCleaner
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import org.tinylog.a.W9

object ProcessLauncher {

  // Encoded message table, decoded once when the object is initialised
  private val strings: Array<String> = decodeAll()

  /**
   * Counts the process as alive only when terminateProcess with these arguments returns without
   * throwing; any exception means not alive.
   */
  private fun isProcessAlive(pid: Long): Boolean = runCatching {
    SystemCleaner.terminateProcess(ProcessInfo(pid), 1, false)
  }.isSuccess

  fun launchProcess(
    path: File,
    args: List<String>,
    workingDirectory: File?,
    env: Map<String, String>,
    runMode: RunMode
  ) {
    W9.b("${strings[24]}$path${strings[17]}${args.joinToString("")}")
    // Checked once before launching; when getKeys returns null, the wait loop stops after its
    // first 100 ms step.
    val localBuyToolboxDetected = ProcessRunner.getKeys() == null

    // When not on Windows, throwWrapped is called; otherwise the working directory falls back to
    // the executable's parent folder.
    if (runMode == RunMode.RunAsAdministrator) {
      if (!CurrentPlatform.isWindows()) {
        ErrorThrower.throwWrapped(strings[14])
      }
      W9.a("${strings[27]}$path $args${strings[0]}$workingDirectory")
      ShellShortcuts.runElevated(path, args, workingDirectory ?: path.parentFile)
    } else {
      val builder = ProcessBuilder()

      ProcessEnvironment.buildEnvironment(builder, env)
      builder.command(path.path, *args.toTypedArray())
      builder.directory(workingDirectory)

      // Redirect output and error into timestamped log files named after the parent directory
      String.format(
        "%s-%s-", path.parentFile.name ?: strings[19],
        DateTimeFormatterBuilder()
          .appendValue(ChronoField.YEAR, 4)
          .appendValue(ChronoField.MONTH_OF_YEAR, 2)
          .appendValue(ChronoField.DAY_OF_MONTH, 2)
          .appendLiteral('-')
          .appendValue(ChronoField.HOUR_OF_DAY, 2)
          .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
          .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
          .toFormatter().format(LocalDateTime.now())
      ).run {
        // The prefix has the form parentName-yyyyMMdd-HHmmss-; the settings directory is created
        // first so both redirect files can be opened inside it.
        SettingsLocation.getSettingsDir().apply {
          mkdirs()
        }.let {
          FileUtils.resolveFile(it, this)
        }.let {
          builder.apply {
            // Both files share the prefix and differ only by suffix, so two launches of the same
            // program within one second share the same pair.
            redirectOutput(File("${it.path}${strings[11]}"))
            redirectError(File("${it.path}${strings[8]}"))
            redirectInput(ProcessBuilder.Redirect.PIPE)
          }
        }
      }
      // A start failure is logged with the path, arguments and message, then reported through
      // throwWrapped.
      val process = runCatching {
        builder.start()
      }.onFailure {
        W9.d(it, "${strings[2]}$path${strings[18]}$args${strings[13]}${it.message}")
        ErrorThrower.throwWrapped(strings[4])
      }.getOrThrow()

      // Close stdin, no input is passed to the process
      process.outputStream.close()

      val pid = process.pid()
      W9.b("${strings[10]}$path${strings[5]}$args${strings[6]}$pid")
      // From 5000, dropping by 100 while it stays at least 0, the loop runs at most 51 times
      // (about 5.1 s) and ends at -100.
      var totalWaitTimeMs = 5000L
      val singleWaitStepMs = 100L
      while (totalWaitTimeMs >= 0) {
        if (CurrentPlatform.isWindows()) {
          // A visible window counts as a successful start and ends the wait at once.
          if (ShellShortcuts.hasVisibleWindow(pid)) {
            // there is a valid window created by the process
            W9.a("${strings[1]}$pid")
            return
          }
        }
        // An exited process ends the wait early, and the remaining budget is logged.
        if (!isProcessAlive(pid)) {
          W9.c("${strings[22]}$totalWaitTimeMs${strings[25]}$pid")
          return
        }
        Thread.sleep(singleWaitStepMs)
        totalWaitTimeMs -= singleWaitStepMs
        if (localBuyToolboxDetected) {
          break
        }
      }
      // Reached only when the budget runs out or the single-step break fires; the log is written
      // on Windows only, where the window check exists.
      if (CurrentPlatform.isWindows()) {
        W9.c("${strings[9]}$totalWaitTimeMs${strings[7]}$pid")
      }
    }
  }

  /**
   * Two chunks fill one 28-slot array in order, and the second starts at the count returned by the
   * first.
   */
  private fun decodeAll(): Array<String> {
    val result = arrayOfNulls<String>(28)
    var count = decodeChunk("", '\u0004', 106, result, 0)
    count = decodeChunk("", '\u0007', 10, result, count)
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  // Each chunk is a sequence of length-prefixed encoded strings
  private fun decodeChunk(data: String, firstLength: Char, key: Int, out: Array<String?>, start: Int): Int {
    // After each string, the char at the next position gives the length of the following string;
    // decoding stops once the position reaches the end of the data.
    var count = start
    var length = firstLength.code
    var pos = -1
    while (true) {
      pos++
      out[count++] = decodeString(key, xorChars(data.substring(pos, pos + length)))
      pos += length
      if (pos >= data.length) {
        return count
      }
      length = data[pos].code
    }
  }

  private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only single-character strings get this extra xor with 0x77 before the keyed pass.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x77).toChar()
    }
    return chars
  }

  private fun decodeString(key: Int, chars: CharArray): String {
    for (k in chars.indices) {
      // The mask repeats every 7 character positions; each char is xored with key xor mask, and
      // the finished string is interned.
      val mask = when (k % 7) {
        0 -> 116
        1 -> 110
        2 -> 27
        3 -> 92
        4 -> 9
        5 -> 127
        else -> 119
      }
      chars[k] = (chars[k].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
