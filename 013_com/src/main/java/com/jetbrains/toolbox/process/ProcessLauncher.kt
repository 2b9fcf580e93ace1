/*
 * Starts an external executable either through an elevated path (Windows only) or through a
 * ProcessBuilder whose environment is merged with the shell environment, logging each step with
 * messages taken from a string table built once in the init block. Non-elevated runs send stdout
 * and stderr to new files in the data directory, named after the executable's parent folder plus a
 * timestamp, then close the child's stdin. When ProcessRunner.isQuiet() is true, the new process
 * is polled every 100 ms for up to 5000 ms, returning early once it is seen as finished or
 * pingProcess fails.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.AppState
import com.jetbrains.toolbox.DataDirectories
import com.jetbrains.toolbox.ElevationMode
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.ProcessFileManager
import com.jetbrains.toolbox.ProcessId
import com.jetbrains.toolbox.ThrowUtils
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import org.tinylog.Za.ZVk

object ProcessLauncher {

  private val STRINGS: Array<String>

  init {
    // Builds the string table from two encoded blocks
    val strings = arrayOfNulls<String>(28)
    var count = 0
    var encoded = ""
    var length = "".length
    // The first chunk's length is the code of '4'; each later chunk length is read from the
    // character just before that chunk.
    var chunkLength = '4'.code
    var key = 21
    var index = -1
    var lastBlock = false
    while (true) {
      index++
      strings[count++] = decodeString(key, decodeChars(encoded.substring(index, index + chunkLength)))
      index += chunkLength
      if (index < length) {
        chunkLength = encoded[index].code
        continue
      }
      // After the first block is used up, the second block is loaded with key 120, and the loop
      // ends once that block is used up too.
      if (lastBlock) break
      encoded = ""
      length = "".length
      chunkLength = '\u0015'.code
      index = -1
      key = 120
      lastBlock = true
    }
    STRINGS = strings as Array<String>
  }

  /**
   * Returns true only when terminateProcess on this pid returns without throwing; any exception
   * becomes false.
   */
  private fun pingProcess(pid: Long): Boolean {
    return runCatching {
      ProcessFileManager.terminateProcess(ProcessId(pid), 1, false)
    }.isSuccess
  }

  fun launchProcess(exePath: File, args: List<String>, workingDirectory: File?, env: Map<String, String>, mode: ElevationMode) {
    val quietMode = ProcessRunner.isQuiet()

    ZVk.Zd.Zd("${STRINGS[27]}$exePath${STRINGS[17]}${args.joinToString("")}")
    // Elevated launches get no redirection and no monitoring, and the working directory falls back
    // to the executable's parent folder.
    if (mode == ElevationMode.RunAsAdministrator) {
      if (!PlatformInfo.isWindows())
        ThrowUtils.throwAll(STRINGS[22])

      ZVk.Zd.Za("${STRINGS[5]}$exePath $args${STRINGS[11]}$workingDirectory")

      AppState.PathEncoder.runElevated(exePath, args, workingDirectory ?: exePath.parentFile)
      return
    }

    val pb = ProcessBuilder()
    ProcessEnvironment.mergeShellEnvironment(pb, env)
    pb.command(exePath.path, *args.toTypedArray())
    pb.directory(workingDirectory)

    val baseFile = exePath.parentFile.name ?: STRINGS[20]
    // Produces eight date digits, a dash and six time digits, so an executable in folder "app"
    // gets a base name like "app-<8 digits>-<6 digits>-".
    val formatter = DateTimeFormatterBuilder()
      .appendValue(ChronoField.YEAR, 4)
      .appendValue(ChronoField.MONTH_OF_YEAR, 2)
      .appendValue(ChronoField.DAY_OF_MONTH, 2)
      .appendLiteral('-')
      .appendValue(ChronoField.HOUR_OF_DAY, 2)
      .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
      .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
      .toFormatter()

    val timestamp = formatter.format(LocalDateTime.now())

    val dataDir = DataDirectories.getDataDirectory().apply {
      mkdirs()
    }

    val baseName = "$baseFile-$timestamp-"

    val uniqueBaseName = FileUtils.resolveUnique(dataDir, baseName)

    pb.redirectOutput(File("${uniqueBaseName.path}${STRINGS[12]}"))
    pb.redirectError(File("${uniqueBaseName.path}${STRINGS[24]}"))

    pb.redirectInput(ProcessBuilder.Redirect.PIPE)

    val p = kotlin.runCatching {
      pb.start()
    }.getOrElse {
      ZVk.Zd.Zc(it, "${STRINGS[9]}$exePath${STRINGS[21]}$args${STRINGS[3]}${it.message}")

      ThrowUtils.throwAll(STRINGS[15])
    }
    // Closing the piped stdin straight away gives the child end-of-input instead of leaving it
    // waiting on reads.
    p.outputStream.close()

    val pid = p.pid()

    ZVk.Zd.Zd("${STRINGS[7]}$exePath${STRINGS[25]}$args${STRINGS[1]}$pid")

    // Counts down by sleepTimeMs while it stays at or above zero: 5000, 4900, …, 0 gives 51
    // passes, leaving -100 when the wait runs out.
    var elapsedSeconds = 5000L
    val sleepTimeMs = 100L

    // Watch the started process for up to 5000 ms
    var isWindows = PlatformInfo.isWindows()
    while (elapsedSeconds >= 0 && quietMode) {

      // isWindows is read again on each pass, so the isFinished check follows the current platform
      // answer.
      if (isWindows && AppState.PathEncoder.isFinished(pid)) {
        ZVk.Zd.Za("${STRINGS[23]}$pid")
        return
      }

      if (!pingProcess(pid)) {
        ZVk.Zd.Zb("${STRINGS[2]}$elapsedSeconds${STRINGS[19]}$pid")
        return
      }

      Thread.sleep(sleepTimeMs)
      elapsedSeconds -= sleepTimeMs
      isWindows = PlatformInfo.isWindows()
    }

    if (isWindows) {
      ZVk.Zd.Zb("${STRINGS[8]}$elapsedSeconds${STRINGS[6]}$pid")
    }


  }

  /**
   * Only one-character chunks are changed here, by XOR with 0x5f; longer chunks pass through
   * unchanged.
   */
  private fun decodeChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x5f).toChar()
    }
    return chars
  }

  /**
   * Each char is XORed with the key combined with a mask that cycles through seven values by
   * position, and the result is interned.
   */
  private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 91
        1 -> 64
        2 -> 116
        3 -> 116
        4 -> 104
        5 -> 71
        else -> 95
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

}
