/*
 * Starts an external program, either through the Windows shell for elevated runs or through a
 * ProcessBuilder, and then watches the started process for a short time. On the ProcessBuilder
 * path, ProcessEnvironment supplies the environment, stdout and stderr go to timestamped files
 * under the app logs directory, and stdin is closed at once. After the start, launch polls until a
 * window appears, the liveness check fails or the timeout runs out. Message texts are indexed from
 * a table that decodeStrings and decodeChunk build once when the object initialises.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.AppEnvironment
import com.jetbrains.toolbox.Capabilities
import com.jetbrains.toolbox.Dialogs
import com.jetbrains.toolbox.ElevationMode
import com.jetbrains.toolbox.LongValue
import com.jetbrains.toolbox.ProcessTools
import com.jetbrains.toolbox.WindowsShell
import com.jetbrains.toolbox.resolveChild
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

object ProcessLauncher {
    /**
     * Startup is watched for up to 5000 ms in 100 ms steps. The loop runs while the remainder is
     * at least zero, so a full run makes 51 checks and leaves -100.
     */
    private const val STARTUP_TIMEOUT_MS              = 5_000L
    private const val STARTUP_POLL_INTERVAL_MS        = 100L

    // Encoded string table: two blobs of length-prefixed chunks, each chunk
    // decoded with its blob's key XOR a position-dependent mask.
    private val strings: Array<String> = decodeStrings()

    /** Returns true if [ProcessTools.killProcess] succeeds for [pid]. */
    private fun isAlive(pid: Long): Boolean {
        return runCatching {
            ProcessTools.killProcess(LongValue(pid), 1, false)
        }.isSuccess
    }

    fun launch(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        runAs: ElevationMode
    ) {
        Logger.info(strings[15] + path + strings[20] + arguments.joinToString(""))

        if (runAs == ElevationMode.RunAsAdministrator) {
            if (!Capabilities.isWindows()) {
                Dialogs.fatalError(strings[27])
            }

            Logger.a(strings[23] + path + ' ' + arguments + strings[2] + workingDir)

            // For elevated launches with no working directory given, the executable's own folder
            // is used.
            val actualDir = workingDir ?: path.parentFile
            WindowsShell.shellExecute(path, arguments, actualDir)
        } else {
            val pb = ProcessBuilder()

            ProcessEnvironment.configure(pb, additionalEnvironment)

            pb.command(path.path, *arguments.toTypedArray())
            pb.directory(workingDir)

            // Name the log files after the executable's parent directory.
            val baseName = path.parentFile.name ?: strings[11]
            // The formatter yields eight date digits, a hyphen and six time digits, so launches
            // from the same parent directory in different seconds get different log names.
            val formatter = DateTimeFormatterBuilder()
                    .appendValue(ChronoField.YEAR, 4)
                    .appendValue(ChronoField.MONTH_OF_YEAR, 2)
                    .appendValue(ChronoField.DAY_OF_MONTH, 2)
                    .appendLiteral('-')
                    .appendValue(ChronoField.HOUR_OF_DAY, 2)
                    .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
                    .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
                    .toFormatter()

            val formatted = formatter.format(LocalDateTime.now())

            val baseAppLogsDir = AppEnvironment.logsDir()
            baseAppLogsDir.mkdirs()

            val baseDstOut = baseAppLogsDir.resolveChild("$baseName-$formatted-")
            pb.redirectOutput(File(baseDstOut.path + strings[22]))

            pb.redirectError(File(baseDstOut.path + strings[9]))
            // Stdin is piped only so that it can be closed right after the start, which gives the
            // child end of input at once.
            pb.redirectInput(ProcessBuilder.Redirect.PIPE)

            val proc = try {
                pb.start()
            } catch (t: Throwable) {
                Logger.error(t, strings[24] + path + strings[7] + arguments + strings[1] + t.message)
                Dialogs.fatalError(strings[3])
            }

            // Close stdin right away.
            proc.outputStream.close()

            val pid = proc.pid()
            Logger.info(strings[17] + path + strings[6] + arguments + strings[12] + pid)

            // Poll the started process until the timeout elapses.
            var remainingMs = STARTUP_TIMEOUT_MS
            while (remainingMs >= 0) {
                // On Windows, a visible window for the pid counts as a finished startup; on other
                // systems only a failed liveness check ends the loop early.
                if (Capabilities.isWindows() && WindowsShell.hasVisibleWindow(pid)) {
                    Logger.a(strings[26] + pid)
                    return
                }

                // When the liveness check fails, the watch stops and the log records how many
                // milliseconds were left.
                if (!isAlive(pid)) {
                    Logger.b(strings[19] + remainingMs + strings[13] + pid)
                    return
                }

                Thread.sleep(STARTUP_POLL_INTERVAL_MS)
                remainingMs -= STARTUP_POLL_INTERVAL_MS
            }

            if (Capabilities.isWindows()) {
                Logger.b(strings[4] + remainingMs + strings[14] + pid)
            }
        }
    }

    private fun decodeStrings(): Array<String> {
        val out = arrayOfNulls<String>(28)
        var count = 0
        // The first chunk length of each blob is the char code of firstLength. After each chunk,
        // the char that follows holds the next length, and the index++ at the top of the loop
        // steps past that char.
        for ((blob, firstLength, key) in listOf(Triple("", '4', 7), Triple("", '+', 81))) {
            var chunkLength = firstLength.code
            var index = -1
            while (true) {
                index++
                out[count++] = decodeChunk(key, blob.substring(index, index + chunkLength))
                index += chunkLength
                if (index >= blob.length) break
                chunkLength = blob[index].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return out as Array<String>
    }

    /**
     * Each char is XORed with key xor a mask that cycles through seven values by position. For
     * example, key 7 at position 0 uses mask 57, so 7 xor 57 = 62. A chunk of one char first gets
     * an extra XOR with 0x25.
     */
    private fun decodeChunk(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x25).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 57
                1 -> 114
                2 -> 29
                3 -> 113
                4 -> 60
                5 -> 60
                else -> 37
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
