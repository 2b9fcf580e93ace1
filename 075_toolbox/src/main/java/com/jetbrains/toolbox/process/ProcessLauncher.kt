/*
 * Starts an external executable and briefly watches it. Administrator runs go through the Windows
 * shell. Otherwise ProcessBuilder applies the environment, sends stdout and stderr to timestamped
 * files in the data directory, and closes stdin. After the start, launch polls every 100 ms for
 * about five seconds, until a window appears on Windows or the process is no longer alive. Log and
 * failure texts come from a string table that is decoded when the object initialises.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ProcessInfo
import com.jetbrains.toolbox.ProcessWaiter
import com.jetbrains.toolbox.process.RunMode
import com.jetbrains.toolbox.Settings
import com.jetbrains.toolbox.WindowsShell
import com.jetbrains.toolbox.fail
import com.jetbrains.toolbox.getDataDir
import com.jetbrains.toolbox.resolveChild
import org.tinylog.a.W7
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

object ProcessLauncher {
    /**
     * Total polling budget after the start. With the 100 ms step the loop makes 51 checks (at
     * 5000, 4900 … 0 ms left) before it gives up at -100.
     */
    private const val INITIAL_WINDOW_CHECK_MS = 5000L
    private const val WINDOW_CHECK_INTERVAL_MS = 100L

    fun launch(
        executable: File,
        params: List<String>,
        workingDirectory: File?,
        environment: Map<String, String>,
        runMode: RunMode,
    ) {
        val sessionTag = getSessionTag()
        W7.b(machineReadableStrings[14] + executable + machineReadableStrings[23] + params.joinToString(""))
        // Administrator runs are Windows-only and go through the shell. No environment,
        // redirection or liveness polling applies to them, and a missing working directory falls
        // back to the executable's folder.
        if (runMode == RunMode.RunAsAdministrator) {
            if (!Settings.isWindows) {
                fail(machineReadableStrings[1])
            }
            W7.a(machineReadableStrings[20] + executable + ' ' + params + machineReadableStrings[19] + workingDirectory)
            WindowsShell.shellExecute(executable, params, workingDirectory ?: executable.parentFile)
            return
        }
        val builder = ProcessBuilder()
        ProcessEnvironment.applyTo(builder, environment)
        builder.command(executable.path, *params.toTypedArray())
        builder.directory(workingDirectory)
        val value = executable.parentFile.name ?: machineReadableStrings[7]
        // A four-digit year, then two-digit month and day, a dash, and two-digit hour, minute and
        // second, so each launch gets its own log name.
        val format = DateTimeFormatterBuilder().appendValue(ChronoField.YEAR, 4).appendValue(ChronoField.MONTH_OF_YEAR, 2).appendValue(ChronoField.DAY_OF_MONTH, 2).appendLiteral('-').appendValue(ChronoField.HOUR_OF_DAY, 2).appendValue(ChronoField.MINUTE_OF_HOUR, 2).appendValue(ChronoField.SECOND_OF_MINUTE, 2).toFormatter().format(LocalDateTime.now())
        val dataDir = getDataDir()
        dataDir.mkdirs()
        // Shared prefix made of the parent directory name, a dash, the timestamp and a dash. The
        // stdout and stderr files differ only by the suffix appended below.
        val child = dataDir.resolveChild("$value-$format-")
        builder.redirectOutput(File(child.path + machineReadableStrings[26]))
        builder.redirectError(File(child.path + machineReadableStrings[5]))
        // Stdin is piped and then closed right after the start, so the child reads end of input
        // instead of waiting on the launcher's console.
        builder.redirectInput(ProcessBuilder.Redirect.PIPE)
        val process = runCatching { builder.start() }.getOrElse { error ->
            W7.d(error, machineReadableStrings[25] + executable + machineReadableStrings[11] + params + machineReadableStrings[22] + error.message)
            fail(machineReadableStrings[13])
        }
        process.outputStream.close()
        val pid = process.pid()
        W7.b(machineReadableStrings[8] + executable + machineReadableStrings[2] + params + machineReadableStrings[24] + pid)
        var remainingMs = INITIAL_WINDOW_CHECK_MS
        while (remainingMs >= 0) {
            // A visible window on Windows counts as a successful start and ends the wait early.
            if (Settings.isWindows && WindowsShell.hasVisibleWindow(pid)) {
                W7.a(machineReadableStrings[6] + pid)
                return
            }
            if (!isProcessAlive(pid)) {
                W7.c(machineReadableStrings[0] + remainingMs + machineReadableStrings[17] + pid)
                return
            }
            Thread.sleep(WINDOW_CHECK_INTERVAL_MS)
            remainingMs -= WINDOW_CHECK_INTERVAL_MS
            // With a null session tag the loop ends after its first sleep, so only one check is
            // made.
            if (sessionTag == null) {
                break
            }
        }
        // Reached when the budget runs out or the loop broke early. After a full timeout,
        // remainingMs is -100.
        if (Settings.isWindows) {
            W7.c(machineReadableStrings[3] + remainingMs + machineReadableStrings[4] + pid)
        }
    }

    /**
     * A one-unit waitForExit call that returns without throwing means the process is still
     * running. Any exception reads as not alive.
     */
    private fun isProcessAlive(pid: Long): Boolean = runCatching { ProcessWaiter.waitForExit(ProcessInfo(pid), 1, false) }.isSuccess

    // Decodes the message table from two encoded segments, each made of length-prefixed chunks.
    @Suppress("UNCHECKED_CAST")
    private val machineReadableStrings: Array<String> = run {
        val result = arrayOfNulls<String>(28)
        var index = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = '\u001c'.code
        var chunkStart = -1
        var key = 51
        var secondSegment = false
        while (true) {
            chunkStart++
            val chunk = encoded.substring(chunkStart, chunkStart + chunkLength)
            result[index++] = decodeChars(key, keyToChars(chunk))
            chunkStart += chunkLength
            if (chunkStart < length) {
                chunkLength = encoded[chunkStart].code
                continue
            }
            if (secondSegment) {
                break
            }
            encoded = ""
            length = encoded.length
            chunkLength = '\n'.code
            chunkStart = -1
            key = 118
            secondSegment = true
        }
        result as Array<String>
    }

    private fun keyToChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x36).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 110
                1 -> 112
                2 -> 127
                3 -> 77
                4 -> 84
                5 -> 33
                else -> 54
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
