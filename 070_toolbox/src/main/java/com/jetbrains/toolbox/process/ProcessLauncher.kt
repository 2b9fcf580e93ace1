package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.LongHolder
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.RunMode
import com.jetbrains.toolbox.ToolboxPaths
import com.jetbrains.toolbox.WindowsShellHelper
import com.jetbrains.toolbox.failWithAll
import com.jetbrains.toolbox.resolveFile
import com.jetbrains.toolbox.ProcessLauncher as ToolboxProcessLauncher
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField.DAY_OF_MONTH
import java.time.temporal.ChronoField.HOUR_OF_DAY
import java.time.temporal.ChronoField.MINUTE_OF_HOUR
import java.time.temporal.ChronoField.MONTH_OF_YEAR
import java.time.temporal.ChronoField.SECOND_OF_MINUTE
import java.time.temporal.ChronoField.YEAR

/**
 * Class responsible for launching processes.
 */
object ProcessLauncher {

    // Message table, kept encoded and decoded once when the object is initialized.
    private val strings: Array<String> = decodeStrings()

    /**
     * Launches the process with the given `path` and `arguments`.
     *
     * The launching process will block the current thread until the process is launched or until a short timeout is reached (after which will just exit and let
     * the process run on its own).
     *
     * @param path the path to the executable file.
     * @param arguments the arguments.
     * @param workingDir the working directory for the new process (when running as Administrator, the `path`'s folder is used if not set)
     * @param additionalEnvironment the additional environment variables
     * @param runAs whether to run the product as Administrator (supported on Windows only).
     */
    fun launch(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        runAs: RunMode
    ) {
        val scopeLifetime = ProcessRunner.path
        Logger.info("${strings[0]}$path${strings[26]}${arguments.joinToString("")}")
        if (runAs == RunMode.RunAsAdministrator) {
            if (PlatformInfo.isWindowsOs()) {
                Logger.a("${strings[5]}$path $arguments${strings[18]}$workingDir")
                val workingDirectory = workingDir ?: path.parentFile
                WindowsShellHelper.shellExecute(path, arguments, workingDirectory)
            } else {
                failWithAll(strings[20])
            }
        } else {
            val processBuilder = ProcessBuilder()
            ProcessEnvironment.prepareEnvironment(processBuilder, additionalEnvironment)
            processBuilder.command(path.path, *arguments.toTypedArray())
            processBuilder.directory(workingDir)
            val appBaseDir = path.parentFile
            val appBaseDirName = appBaseDir.name ?: strings[15]

            val currentDate =
                DateTimeFormatterBuilder().appendValue(YEAR, 4).appendValue(MONTH_OF_YEAR, 2).appendValue(
                    DAY_OF_MONTH,
                    2
                ).appendLiteral('-').appendValue(HOUR_OF_DAY, 2).appendValue(MINUTE_OF_HOUR, 2).appendValue(
                    SECOND_OF_MINUTE, 2
                ).toFormatter()
                    .format(LocalDateTime.now())
            val dataDir = ToolboxPaths.getDataDirectory().apply { mkdirs() }
            val logFileNamePrefix = resolveFile(dataDir, "$appBaseDirName-$currentDate-").path
            processBuilder.redirectOutput(File("$logFileNamePrefix${strings[23]}"))
            processBuilder.redirectError(File("$logFileNamePrefix${strings[10]}"))
            processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)

            val process = runCatching { processBuilder.start() }.getOrElse { throwable ->
                Logger.error(throwable, "${strings[14]}$path${strings[8]}$arguments${strings[13]}${throwable.message}")
                failWithAll(strings[16])
            }
            process.outputStream.close()
            val appPid = process.pid()
            Logger.info("${strings[7]}$path${strings[1]}$arguments${strings[22]}$appPid")

            var waitingInterval = 5000L
            val checkInterval = 100L
            while (waitingInterval >= 0) {
                if (PlatformInfo.isWindowsOs() && WindowsShellHelper.hasVisibleWindow(appPid)) {
                    Logger.a("${strings[2]}$appPid")
                    return
                }
                if (!pingProcess(appPid)) {
                    Logger.b("${strings[12]}$waitingInterval${strings[19]}$appPid")
                    return
                }
                Thread.sleep(checkInterval)
                waitingInterval -= checkInterval
                if (scopeLifetime == null) {
                    break
                }
            }

            if (PlatformInfo.isWindowsOs()) {
                Logger.b("${strings[11]}$waitingInterval${strings[25]}$appPid")
            }
        }
    }

    private fun pingProcess(pid: Long): Boolean {
        return runCatching {
            ToolboxProcessLauncher.terminateProcess(LongHolder(pid), 1, false)
        }.isSuccess
    }

    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(28)
        var index = 0
        index = decodeSegment("", '\n', 109, table, index)
        decodeSegment("", '\u0019', 27, table, index)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    // Each entry is preceded by its length; the first length is passed in separately.
    private fun decodeSegment(data: String, firstLength: Char, key: Int, table: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength.code
        var offset = -1
        while (true) {
            offset++
            table[index++] = decode(key, data.substring(offset, offset + length))
            offset += length
            if (offset >= data.length) {
                return index
            }
            length = data[offset].code
        }
    }

    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x16).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 27
                1 -> 113
                2 -> 91
                3 -> 45
                4 -> 76
                5 -> 81
                else -> 22
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
