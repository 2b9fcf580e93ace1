/*
 * Starts an external program. RunAsAdministrator, accepted only on Windows, goes through
 * WindowsShellIntegration.shellExecute and returns at once. Otherwise a ProcessBuilder gets the
 * environment, stdout and stderr go to time-stamped files in the data directory, and stdin is
 * closed. launch then polls until a Windows window appears, the process stops, or the wait ends.
 * Messages are indexed from strings, which is decoded once at initialization.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.DataDirectory
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.ProcessDescriptor
import com.jetbrains.toolbox.ProcessManager
import com.jetbrains.toolbox.RunMode
import com.jetbrains.toolbox.ThrowHelper
import com.jetbrains.toolbox.WindowsShellIntegration
import com.jetbrains.toolbox.resolveChild
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import org.tinylog.a.W7

object ProcessLauncher {

    // Messages are stored encoded and decoded once when the object is initialized
    private val strings: Array<String> = decodeStrings()

    fun launch(executable: File, args: List<String>, workingDirectory: File?, environment: Map<String, String>, runMode: RunMode) {
        // Read up front; a null tag makes the polling loop below stop after its first sleep.
        val capturedTag = ProcessRunner.getTag()
        W7.i.b("${strings[20]}${executable}${strings[7]}${args.joinToString(
                ""
        )}")
        if (runMode == RunMode.RunAsAdministrator) {
            // ThrowHelper.fail never returns normally: the catch around start uses it as the
            // Process value.
            if (!PlatformInfo.isWindows()) {
                ThrowHelper.fail(
                    strings[26]
                )
            }
            W7.i.a(buildString {
                append(strings[17])
                append(executable)
                append(' ')
                append(args)
                append(strings[21])
                append(workingDirectory)
            })
            val cwd: File = workingDirectory ?: executable.parentFile
            WindowsShellIntegration.instance.shellExecute(executable, args, cwd)
            return
        }
        val processBuilder = ProcessBuilder()
        ProcessEnvironment.configure(processBuilder, environment)
        processBuilder.command(executable.path, *args.toTypedArray())
        processBuilder.directory(workingDirectory)
        // Prepare per-launch log files
        val parent: File = executable.parentFile
        val dirName: String = parent.name ?: strings[14]
        // Zero-padded fields give a local stamp of the form yyyyMMdd-HHmmss, so one folder's log
        // names sort by start time.
        val ts: String = DateTimeFormatterBuilder()
            .appendValue(ChronoField.YEAR, 4)
            .appendValue(ChronoField.MONTH_OF_YEAR, 2)
            .appendValue(ChronoField.DAY_OF_MONTH, 2)
            .appendLiteral('-')
            .appendValue(ChronoField.HOUR_OF_DAY, 2)
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
            .toFormatter()
            .format(LocalDateTime.now())
        val onDir: File = DataDirectory.getDirectory()
        onDir.mkdirs()
        // Both redirect files share this prefix of parent-folder name and stamp, differing only in
        // the suffix appended.
        val onPrefix: File = resolveChild(onDir, "$dirName-$ts-")
        // Capture output and error to files
        processBuilder.redirectOutput(File(onPrefix.path + strings[4]))
        processBuilder.redirectError(File(onPrefix.path + strings[10]))
        processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)
        val process: Process = try {
            processBuilder.start()
        } catch (e: Throwable) {
            W7.i.d(e, "${strings[27]}$executable${strings[0]}${args}${strings[8]}${e.message}")
            ThrowHelper.fail(strings[6])
        }
        // Close stdin immediately
        process.outputStream.close()
        val pid = process.pid()
        W7.i.b("${strings[5]}$executable${strings[18]}${args}${strings[25]}$pid")
        // Poll for up to 5 seconds until the process shows a window or stops running
        val watchdogTimeoutMs = 5000L
        val pollIntervalMs = 100L
        // remaining runs 5000, 4900, … 0, so up to 51 checks and about 5.1 seconds of sleeping.
        val start: Long = watchdogTimeoutMs
        val step: Long = pollIntervalMs
        var remaining = start
        while (remaining >= 0L) {
            if (PlatformInfo.isWindows() && WindowsShellIntegration.instance.processHasVisibleWindow(pid)) {
                W7.i.a("${strings[1]}$pid")
                return
            }
            // An ended process returns early, reporting the unused part of the wait in
            // milliseconds.
            if (!process.isProcessAlive()) {
                W7.i.c("${strings[3]}$remaining${strings[22]}$pid")
                return
            }
            Thread.sleep(step)
            remaining -= step

            if (capturedTag == null) break
        }
        // On Windows the process is still running without a visible window
        if (PlatformInfo.isWindows()) {
            W7.i.c("${strings[23]}$remaining${strings[19]}$pid")
        }
    }

    /**
     * True exactly when the waitForExit call on this pid completes without throwing; any exception
     * gives false.
     */
    private fun Process.isProcessAlive(): Boolean {
        return kotlin.runCatching { ProcessManager.waitForExit(ProcessDescriptor(pid()), 1u, false) }.isSuccess
    }

    private fun decodeStrings(): Array<String> {
        // The second blob continues at the count the first returned; together they must fill all
        // 28 slots.
        val result = arrayOfNulls<String>(28)
        val count = decodeBlob("", '\u0006', 22, result, 0)
        decodeBlob("", '7', 38, result, count)
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    // Each blob holds entries prefixed by their length; the first length is passed separately
    private fun decodeBlob(blob: String, firstLength: Char, key: Int, out: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength.code
        var offset = -1
        while (true) {
            // Steps over the length character; the first pass goes from -1 to 0 because that
            // length arrives as firstLength.
            offset++
            out[count++] = decode(key, charsOf(blob.substring(offset, offset + length)))
            offset += length
            if (offset >= blob.length) break
            // Each later length is the code of the character after the previous entry, e.g. code 5
            // means five characters.
            length = blob[offset].code
        }
        return count
    }

    private fun charsOf(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-character entry gets an extra xor with 0xf before decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xf).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Each character is xored with key xor a mask that repeats every seven positions.
            val mask = when (index % 7) {
                0 -> 85
                1 -> 31
                2 -> 107
                3 -> 92
                4 -> 85
                5 -> 104
                else -> 15
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
