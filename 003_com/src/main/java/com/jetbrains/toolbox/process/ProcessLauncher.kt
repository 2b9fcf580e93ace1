/*
 * Starts a script as a child process and waits briefly for it to show a window or exit. An
 * elevated request on Windows goes through the shell helper and returns at once, while other
 * platforms report an aggregated error. Otherwise a ProcessBuilder gets the merged environment,
 * the command, the working directory and two output files named from the script's folder and the
 * launch time. Standard input is closed right after start, then the pid is polled. Log text comes
 * from a table that is filled when the object initialises.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ExecutionMode
import com.jetbrains.toolbox.ErrorReporter
import com.jetbrains.toolbox.FeatureFlags
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.ProcessId
import com.jetbrains.toolbox.ProcessUtils
import com.jetbrains.toolbox.ToolboxDirectory
import com.jetbrains.toolbox.WindowsSystemHelper
import org.tinylog.a.W7
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

object ProcessLauncher {

  // Encoded message table, filled from two segments with different keys
  private val strings: Array<String?> = arrayOfNulls<String>(28).also {
    // decodeSegment returns the next free slot, so the second segment continues filling the table
    // where the first stopped.
    val next = decodeSegment("", 9, 99, it, 0)
    decodeSegment("", 24, 109, it, next)
  }

  // Minimum time we have to see a visible window before complaint
  private const val WINDOW_CHECK_TIMEOUT_MS = 5000L

  /**
   * With the 5000 ms budget, checks run at 5000, 4900 … 0 ms left, which is up to 51 polls.
   */
  private const val PROCESS_CHECK_INTERVAL_MS = 100L

  fun launch(scriptFile: File, args: List<String>, workDir: File?, env: Map<String, String>, runAsAdmin: ExecutionMode) {
    val logTag = ProcessRunner.getCurrentTag()
    W7.i.b("${strings[6]}$scriptFile${strings[25]}${args.joinToString("")}")
    if (runAsAdmin == ExecutionMode.RunAsAdministrator) {
      if (FeatureFlags.PlatformInfo.isWindows()) {
        W7.i.a("${strings[20]}$scriptFile $args${strings[1]}$workDir")
        // A null working directory falls back to the script's own folder.
        WindowsSystemHelper.shellExecute(scriptFile, args, workDir ?: scriptFile.parentFile)
        return
      } else {
        ErrorReporter.throwAggregate(strings[7])
      }
    }
    val builder = ProcessBuilder()
    ProcessEnvironments.buildEnvironment(builder, env)
    builder.command(scriptFile.path, *args.toTypedArray())
    builder.directory(workDir)
    val name = scriptFile.parentFile.name ?: strings[18]
    // Timestamp is a four-digit year, two-digit month and day, a hyphen, then two-digit hour,
    // minute and second.
    val date = DateTimeFormatterBuilder().appendValue(ChronoField.YEAR,4).appendValue(ChronoField.MONTH_OF_YEAR, 2).appendValue(ChronoField.DAY_OF_MONTH, 2).appendLiteral('-').appendValue(ChronoField.HOUR_OF_DAY,2)
      .appendValue(ChronoField.MINUTE_OF_HOUR, 2).appendValue(ChronoField.SECOND_OF_MINUTE, 2).toFormatter().format(
        LocalDateTime.now()
      )
    // Log file prefix built from the package directory name and the launch time
    val errorLogFile = FileUtils.resolve(ToolboxDirectory.getDirectory().apply { mkdirs() }, "$name-$date-")

    // Standard output and standard error go to separate files that share the prefix and differ
    // only in their suffix.
    builder.redirectOutput(File(errorLogFile.path + strings[3]))
    builder.redirectError(File(errorLogFile.path + strings[27]))
    builder.redirectInput(ProcessBuilder.Redirect.PIPE)

    // A start failure is logged with the script, its arguments and the message, then turned into
    // an aggregated error.
    val launchedProcess = try {
      builder.start()
    }
    catch (t: Throwable) {
      W7.i.d(t, "${strings[26]}$scriptFile${strings[14]}$args${strings[22]}${t.message}")
      ErrorReporter.throwAggregate(strings[4])
    }
    // Closing the piped stdin at once gives the child end-of-input instead of a stream that stays
    // open.
    launchedProcess.outputStream.close()

    // Wait until the launched process shows a window or exits, up to the timeout.
    val pid = launchedProcess.pid()
    W7.i.b("${strings[11]}$scriptFile${strings[24]}$args${strings[17]}$pid")

    // The loop repeats only while budget remains and logTag is non-null; with a null tag it makes
    // exactly one pass.
    var waitForUiMs = WINDOW_CHECK_TIMEOUT_MS
    do {
      if (FeatureFlags.PlatformInfo.isWindows() && WindowsSystemHelper.hasVisibleWindow(pid)) {
        W7.i.a("${strings[12]}$pid")
        return
      }
      val isAlive = isProcessAlive(pid)
      if (!isAlive) {
        W7.i.c("${strings[13]}$waitForUiMs${strings[15]}$pid")
        return
      }
      Thread.sleep(PROCESS_CHECK_INTERVAL_MS)
      waitForUiMs -= PROCESS_CHECK_INTERVAL_MS
    } while (waitForUiMs >= 0 && logTag != null)

    // Timeout is logged only on Windows, the only platform where a window is looked for.
    if (FeatureFlags.PlatformInfo.isWindows()) {
      W7.i.c("${strings[23]}$waitForUiMs${strings[19]}$pid")
    }
  }

  /**
   * Treats the process as alive when the ProcessUtils call returns without throwing, and as dead
   * when it throws.
   */
  private fun isProcessAlive(pid: Long): Boolean {
    return runCatching {
      ProcessUtils.instance.terminateProcess(ProcessId(pid), 1, false)
    }.isSuccess
  }

  // Splits a segment into length-prefixed chunks and decodes each of them into the table
  private fun decodeSegment(segment: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    // The first chunk has the given length, and each later chunk is preceded by one character
    // whose code is its length. index starts at -1, so the first increment lands on 0.
    var count = start
    var chunkLength = firstLength
    var index = -1
    while (true) {
      index++
      out[count++] = decode(key, prepare(segment.substring(index, index + chunkLength)))
      index += chunkLength
      if (index >= segment.length) return count
      chunkLength = segment[index].code
    }
  }

  /**
   * A one-character chunk has that character XORed with 0x5b before decoding.
   */
  private fun prepare(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x5b).toChar()
    }
    return chars
  }

  /**
   * Each character is XORed with key xor a mask that cycles by position modulo 7; for example,
   * position 8 uses mask 60. Results are interned.
   */
  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 59
        1 -> 60
        2 -> 109
        3 -> 88
        4 -> 70
        5 -> 41
        else -> 91
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
