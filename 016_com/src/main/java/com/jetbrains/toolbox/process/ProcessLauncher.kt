/*
 * Starts an external executable either through RegistryReader.runAsAdmin, which is reached only on
 * Windows, or through a ProcessBuilder whose stdout and stderr go to per-launch files in
 * DataDirectory.file. In the builder path stdin is closed at once, then the child is polled for
 * about five seconds until it shows a window on Windows or fails the liveness probe. All log and
 * error texts come from a table decoded once at object initialisation.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.DataDirectory
import com.jetbrains.toolbox.ElevatedRunner
import com.jetbrains.toolbox.ErrorUtils
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.PidWatcher
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.RegistryReader
import com.jetbrains.toolbox.RunMode
import java.io.File
import org.tinylog.a.W8

/**
 * Launches an executable as a detached process.
 * Runs it elevated on request, otherwise waits briefly to check that the process started.
 */
object ProcessLauncher {
    /**
     * Indices used below must stay below the 28 slots that decodeStrings allocates.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Returns once the child is started or handed off; it never waits for the child to exit and
     * returns no handle.
     */
    fun launch(
        executable: File,
        arguments: List<String>,
        workingDirectory: File?,
        environment: Map<String, String>,
        runMode: RunMode
    ) {
        W8.i.b("${strings[1]}$executable${strings[5]}${arguments.joinToString("")}")

        if (runMode == RunMode.RunAsAdministrator) {
            if (!PlatformInfo.isWindows()) {
                ErrorUtils.throwAllWithMessage(strings[23])
            }
            W8.i.a("${strings[14]}$executable $arguments${strings[21]}$workingDirectory")
            // A null working directory falls back to the executable's own folder, so tools/app.exe
            // runs in tools.
            RegistryReader.runAsAdmin(
                executable = executable,
                arguments = arguments,
                workingDirectory = workingDirectory ?: executable.parentFile,
            )
            return
        }

        val processBuilder = ProcessBuilder()
        EnvironmentPatcher.applyEnvironment(processBuilder, environment)
        processBuilder.command(executable.path, *arguments.toTypedArray())
        processBuilder.directory(workingDirectory)
        val streamName = executable.parentFile.name ?: strings[15]
        val formatted = java.time.format.DateTimeFormatterBuilder()
            .appendValue(java.time.temporal.ChronoField.YEAR, 4)
            .appendValue(java.time.temporal.ChronoField.MONTH_OF_YEAR, 2)
            .appendValue(java.time.temporal.ChronoField.DAY_OF_MONTH, 2)
            .appendLiteral('-')
            .appendValue(java.time.temporal.ChronoField.HOUR_OF_DAY, 2)
            .appendValue(java.time.temporal.ChronoField.MINUTE_OF_HOUR, 2)
            .appendValue(java.time.temporal.ChronoField.SECOND_OF_MINUTE, 2)
            .toFormatter()
            .format(java.time.LocalDateTime.now())
        val dateTime = formatted
        val logsDir = DataDirectory.file.also { it.mkdirs() }
        // Names come from the parent folder and start time, e.g. parent bin gives
        // bin-YYYYMMDD-HHMMSS- plus the stdout or stderr suffix, so two launches in the same
        // second share files.
        val baseDebugLog = FileUtils.resolveChild(logsDir, "$streamName-$dateTime-")
        processBuilder.redirectOutput(File("${baseDebugLog.path}${strings[12]}"))
        processBuilder.redirectError(File("${baseDebugLog.path}${strings[22]}"))
        // Stdin stays a pipe only so it can be closed right after start, giving the child end of
        // input.
        processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)

        // Any start failure is logged with its cause, then surfaced through ErrorUtils with a
        // fixed message.
        val process = try {
            processBuilder.start()
        } catch (e: Throwable) {
            W8.i.d(e, "${strings[18]}$executable${strings[10]}$arguments${strings[0]}${e.message}")
            ErrorUtils.throwAllWithMessage(strings[16])
        }

        // Close the process's stdin
        process.outputStream.close()

        // Wait briefly to check if the process started without errors
        val pid = process.pid()
        W8.i.b("${strings[8]}$executable${strings[25]}$arguments${strings[9]}$pid")

        // With these values the loop checks at remaining 5000, 4900, ..., 0, which is 51 checks.
        val timeout = 5000L
        val interval = 100L
        var remaining = timeout
        while (remaining >= 0) {
            // A visible window counts as a successful start; a failed probe on any platform also
            // ends the wait.
            if (PlatformInfo.isWindows() && RegistryReader.processHasVisibleWindow(pid)){
                W8.i.a("${strings[19]}$pid")
                return
            }else if (!isProcessAlive(pid)) {
                W8.i.c("${strings[2]}$remaining${strings[20]}$pid")
                return
            }
            Thread.sleep(interval)
            remaining -= interval
        }

        // Reached only when neither check fired; remaining is -100 here.
        if (PlatformInfo.isWindows()) {
            W8.i.c("${strings[3]}$remaining${strings[11]}$pid")
        }
    }

    private fun isProcessAlive(pid: Long): Boolean {
        // The process counts as alive while the probe call succeeds
        return kotlin.runCatching { ElevatedRunner.terminateProcess(PidWatcher(pid), 1, false) }.isSuccess
    }

    // Decodes the two encoded blocks of length-prefixed chunks into the string table
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(28)
        val count = decodeBlock("", 2, 66, decoded, 0)
        decodeBlock("", 9, 113, decoded, count)
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    /**
     * The first chunk is firstLength chars long; each later chunk's length is the code of the
     * single char just before it. Returns the next free index in target.
     */
    private fun decodeBlock(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var chunkLength = firstLength
        var index = -1
        while (true) {
            index++
            target[count++] = decode(key, prepare(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= data.length) {
                return count
            }
            chunkLength = data[index].code
        }
    }

    /**
     * Single-character chunks get one extra XOR before the common decode step.
     */
    private fun prepare(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x58).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key combined with a mask chosen by its position modulo 7; interning
     * lets equal entries share one String.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 116
                1 -> 89
                2 -> 64
                3 -> 34
                4 -> 11
                5 -> 30
                else -> 88
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
