/*
 * Starts an external program either elevated through Encoder, on Windows only, or through
 * ProcessBuilder with the merged environment. In the second case stdout and stderr go to
 * timestamped files in the data directory and stdin is closed. The call then polls until a window
 * appears, the process exits, or about five seconds pass.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.AppEnvironment
import com.jetbrains.toolbox.DataDirectory
import com.jetbrains.toolbox.ElevationMode
import com.jetbrains.toolbox.Encoder
import com.jetbrains.toolbox.FileCopier
import com.jetbrains.toolbox.LongId
import com.jetbrains.toolbox.ScriptRunner
import com.jetbrains.toolbox.throwWrapped
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import org.tinylog.kotlin.Logger

internal object ProcessLauncher {
  // Encoded string table, decoded when the object is initialized
  private val strings: Array<String> = decodeStrings()

  private fun isAlive(pid: Long): Boolean {
    // Counts the process as alive exactly when ScriptRunner's terminateProcess call completes
    // without throwing; any exception means not alive.
    return runCatching { ScriptRunner.instance.terminateProcess(LongId(pid), 1, false) }.isSuccess
  }

  /**
   * Start a process at [path] with [arguments] in a [workingDir], and export [additionalEnvironment].
   *
   * Use [runAs] to execute the process per administrator.
   */
  fun launch(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    runAs: ElevationMode,
  ) {
    Logger.info("${strings[19]}$path${strings[7]}${arguments.joinToString("")}")

    // Elevation is accepted only on Windows; elsewhere throwWrapped is called before any logging
    // or launch.
    if (runAs == ElevationMode.RunAsAdministrator) {
      if (!AppEnvironment.instance.isWindows()) {
        throwWrapped(strings[3])
      }

      Logger.a("${strings[4]}$path $arguments${strings[9]}$workingDir")

      val effectiveWorkingDirectory = workingDir ?: path.parentFile

      Encoder.instance.shellExecute(
        exec = path,
        args = arguments,
        workingDir = effectiveWorkingDirectory,
      )

      return
    }

    val builder = ProcessBuilder()

    ProcessEnvironment.buildEnvironment(builder, additionalEnvironment)

    builder.command(path.path, *arguments.toTypedArray())
    builder.directory(workingDir)

    val parentDirectoryName = path.parentFile.name ?: strings[27]
    // Local time as a four-digit year, two-digit month and day, a dash, then two-digit hour,
    // minute and second.
    val textifiedDate = DateTimeFormatterBuilder()
      .appendValue(ChronoField.YEAR, 4)
      .appendValue(ChronoField.MONTH_OF_YEAR, 2)
      .appendValue(ChronoField.DAY_OF_MONTH, 2)
      .appendLiteral('-')
      .appendValue(ChronoField.HOUR_OF_DAY, 2)
      .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
      .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
      .toFormatter().format(LocalDateTime.now())

    val dataDirectory = DataDirectory.getFile()
    dataDirectory.mkdirs()

    val resolvedChild = FileCopier.resolveChild(dataDirectory, "$parentDirectoryName-$textifiedDate-")

    builder.redirectOutput(File(resolvedChild.path + strings[0]))
    builder.redirectError(File(resolvedChild.path + strings[11]))

    builder.redirectInput(ProcessBuilder.Redirect.PIPE)

    val process = run {
      // throwWrapped must return Nothing, or process would not be typed as Process, so a failed
      // start never yields a value.
      try {
        builder.start()
      } catch (e: Throwable) {
        Logger.error(e, "${strings[25]}$path${strings[17]}$arguments${strings[16]}${e.message}")
        throwWrapped(strings[12])
      }
    }

    // Closing stdin right away gives the child end-of-input instead of a pipe that nobody writes
    // to.
    process.outputStream.close()

    val processId = process.pid()

    Logger.info("${strings[14]}$path${strings[15]}$arguments${strings[24]}$processId")

    // Polls every 100 ms while timeout is 5000, 4900 and so on down to 0, so at most 51 checks,
    // roughly five seconds.
    var timeout = 5_000L
    val waitInterval = 100L

    while (timeout >= 0) {
      // On Windows a visible window counts as a successful start and ends the wait early.
      if (AppEnvironment.instance.isWindows() && Encoder.instance.hasVisibleWindow(processId)) {
        Logger.a("${strings[5]}$processId")
        return
      }

      if (!isAlive(processId)) {
        Logger.b("${strings[1]}$timeout${strings[2]}$processId")
        return
      }

      Thread.sleep(waitInterval)
      timeout -= waitInterval
    }

    // Reached only if the process is still alive after the last check, when timeout is -100; other
    // systems log nothing.
    if (AppEnvironment.instance.isWindows()) {
      Logger.b("${strings[6]}$timeout${strings[21]}$processId")
    }
  }

  private fun decodeStrings(): Array<String> {
    val decoded = ArrayList<String>(28)
    decodeChunks("", '\n', 17, decoded)
    decodeChunks("", '4', 30, decoded)
    return decoded.toTypedArray()
  }

  /**
   * Splits [encoded] into length-prefixed chunks, the first one being [firstLength] long,
   * and adds each chunk decoded with [key] to [target].
   */
  private fun decodeChunks(encoded: String, firstLength: Char, key: Int, target: MutableList<String>) {
    // A character before each chunk gives that chunk's length by its code; the first length comes
    // from firstLength, and the pre-increment skips each prefix.
    var length = firstLength.code
    var position = -1
    while (true) {
      position++
      target.add(decode(key, unmask(encoded.substring(position, position + length))))
      position += length
      if (position >= encoded.length) {
        return
      }
      length = encoded[position].code
    }
  }

  // Single-character chunks carry an extra mask on their only character
  private fun unmask(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x63).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The mask cycles with the index modulo 7 and is xored with key, so decoding twice with one
      // key restores the input.
      val mask = when (index % 7) {
        0 -> 102
        1 -> 75
        2 -> 39
        3 -> 32
        4 -> 23
        5 -> 127
        else -> 99
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
