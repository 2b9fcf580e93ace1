/*
 * Starts an external executable and watches briefly whether it comes up. Administrator launches go
 * through the Windows shell helper and return at once. Other launches build a ProcessBuilder with
 * the merged environment, send stdout and stderr to timestamped files in the storage location, and
 * close stdin. The method then polls the new pid until a window shows, the process is gone, or the
 * time runs out. All log and error texts come from the strings table, which is built when the
 * object initializes.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ErrorReporter
import com.jetbrains.toolbox.ExecutionMode
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.ProcessManager
import com.jetbrains.toolbox.ProcessPidTarget
import com.jetbrains.toolbox.StorageLocations
import com.jetbrains.toolbox.WindowsShellHelper

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

import org.tinylog.kotlin.Logger

object ProcessLauncher {

    fun launch(path: File, arguments: List<String>, workingDir: File?, additionalEnvironment: Map<String, String>, runAs: ExecutionMode) {
        val logPrefix = ProcessExecutor.logPrefix
        Logger.info("${strings[15]}$path${strings[17]}${arguments.joinToString("")}")

        // Elevated launches are only supported on Windows. They bypass the builder, so no output
        // files or pid are produced, and the working directory defaults to the executable's
        // folder.
        if (runAs == ExecutionMode.RunAsAdministrator) {
            if (!PlatformInfo.isWindows()) {
                ErrorReporter.fail(strings[7])
            }

            Logger.a("${strings[26]}$path ${arguments}${strings[1]}$workingDir")
            WindowsShellHelper.shellExecute(path, arguments, workingDir ?: path.parentFile)
            return
        }

        val processBuilder = ProcessBuilder()
        ProcessEnvironmentSetup.buildEnvironment(processBuilder, additionalEnvironment)

        processBuilder.command(path.path, *arguments.toTypedArray())
        processBuilder.directory(workingDir)

        val folderName = path.parentFile.name ?: strings[9]
        // Produces a four-digit year, two-digit month and day, a dash, then two-digit hour, minute
        // and second, with no other separators.
        val dtf = DateTimeFormatterBuilder().appendValue(ChronoField.YEAR, 4).appendValue(ChronoField.MONTH_OF_YEAR, 2).appendValue(ChronoField.DAY_OF_MONTH, 2).appendLiteral('-').appendValue(ChronoField.HOUR_OF_DAY, 2).appendValue(ChronoField.MINUTE_OF_HOUR, 2).appendValue(ChronoField.SECOND_OF_MINUTE, 2).toFormatter()
        val format = dtf.format(LocalDateTime.now())
        val logDir = StorageLocations.location.apply { mkdirs() }
        // Serves as a shared base name "<folder>-<timestamp>-" so that the stdout and stderr files
        // differ only by the suffixes appended below.
        val stdLogs = FileUtils.resolveFile(logDir, "$folderName-$format-")

        processBuilder.redirectOutput(File("${stdLogs.path}${strings[19]}"))
        processBuilder.redirectError(File("${stdLogs.path}${strings[21]}"))
        processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)

        // The catch branch can only type as a Process if ErrorReporter.fail never returns
        // normally.
        val process = try {
            processBuilder.start()
        } catch (e: Throwable) {
            Logger.error(e, "${strings[27]}$path${strings[13]}$arguments${strings[10]}${e.message}")
            ErrorReporter.fail(strings[4])
        }

        // Closing the piped stdin right away means the child reads end-of-input instead of waiting
        // for data.
        process.outputStream.close()
        val pid = process.pid()
        Logger.info("${strings[12]}$path${strings[11]}$arguments${strings[5]}$pid")

        // Polls in 100 ms steps while timeRemaining is at least 0, which gives 51 checks (5000
        // down to 0). A full timeout leaves timeRemaining at -100.
        var timeRemaining = 5000L
        val stepInterval = 100L
        while (timeRemaining >= 0) {
            if (PlatformInfo.isWindows() && WindowsShellHelper.hasVisibleWindow(pid)) {
                Logger.a("${strings[20]}$pid")
                return
            }

            if (!isProcessAlive(pid)) {
                Logger.b("${strings[24]}$timeRemaining${strings[2]}$pid")
                return
            }

            Thread.sleep(stepInterval)
            timeRemaining -= stepInterval
            // If ProcessExecutor.logPrefix is null, polling stops after the first sleep.
            logPrefix ?: break
        }

        // A timeout is only logged on Windows; other platforms end silently.
        if (PlatformInfo.isWindows()) {
            Logger.b("${strings[18]}$timeRemaining${strings[0]}$pid")
        }
    }

    private fun isProcessAlive(pid: Long): Boolean {
        // A terminateProcess call that completes without throwing counts as alive, and any
        // exception counts as gone.
        return runCatching { ProcessManager.terminateProcess(ProcessPidTarget(pid), 1, false) }.isSuccess
    }

    private val keys = intArrayOf(0x3D, 0x5D, 0x58, 0x27, 0x52, 0x1D, 0x39)

    /**
     * Indices into strings run through the first call's chunks, then the second's.
     */
    private val strings: Array<String> = decodeBlob("", 11, 81) + decodeBlob("", 24, 100)

    // Splits a length-prefixed blob into chunks and decodes each one.
    private fun decodeBlob(blob: String, firstLength: Int, mask: Int): Array<String> {
        val result = ArrayList<String>()
        var length = firstLength
        var index = 0
        while (true) {
            result.add(decodeString(mask, toXorChars(blob.substring(index, index + length))))
            index += length
            if (index >= blob.length) break
            length = blob[index].code
            index++
        }
        return result.toTypedArray()
    }

    private fun toXorChars(s: String): CharArray {
        val arr = s.toCharArray()
        if (arr.size < 2) { arr[0] = (arr[0].code xor 0x39).toChar() }
        return arr
    }

    private fun decodeString(mask: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Each character is XORed with the mask combined with the key at its position modulo
            // 7.
            chars[i] = (chars[i].code xor (mask xor keys[i % 7])).toChar()
        }
        return String(chars).intern()
    }
}
