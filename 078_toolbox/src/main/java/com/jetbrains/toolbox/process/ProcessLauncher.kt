package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ExceptionThrower
import com.jetbrains.toolbox.ExecutionMode
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.LogDirectory
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.ProcessId
import com.jetbrains.toolbox.ProcessManager
import com.jetbrains.toolbox.WindowsShell
import org.tinylog.a.W7
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

object ProcessLauncher {
    /**
     * Launches [executable] with [arguments].
     *
     * With [ExecutionMode.RunAsAdministrator] the launch goes through [WindowsShell.shellExecute] and is only
     * supported on Windows.
     *
     * Otherwise the process is started with [ProcessBuilder] using [environment] and [workingDirectory]. Its standard
     * output and standard error are redirected to files in the log directory whose names start with
     * `appName-yyyyMMdd-HHmmss-`, where `appName` is the name of the executable's parent directory.
     *
     * After the start the child process is polled every 100ms for up to 5000ms; the method returns early once the
     * process has a visible window (on Windows) or once the wait call for it fails.
     * A failure to start the process ends in [ExceptionThrower.throwAll].
     */
    fun launch(
        executable: File,
        arguments: List<String>,
        workingDirectory: File?,
        environment: Map<String, String>,
        executionMode: ExecutionMode
    ) {
        val originalWorkingDir = ProcessRunner.getWorkingDirectory()
        W7.i.b(strings[20] + executable + strings[11] + arguments.joinToString(""))

        fun shellExec() {
            if (PlatformInfo.instance.isWindows()) {
                val shouldHaveWorkingDir = strings[21] + executable + " " + arguments + strings[19] + workingDirectory
                W7.i.a(shouldHaveWorkingDir)
                WindowsShell.instance.shellExecute(executable, arguments, workingDirectory ?: executable.parentFile)
            } else {
                ExceptionThrower.throwAll(strings[26])
            }
        }
        if (executionMode == ExecutionMode.RunAsAdministrator) {
            shellExec()
            return
        } else {
            val process = ProcessBuilder()
            ProcessEnvironment.setEnvironment(process, environment)

            process.command(executable.path, *arguments.toTypedArray())
            process.directory(workingDirectory)
            val name = executable.parentFile.name ?: strings[9]
            val formatter = DateTimeFormatterBuilder()
                .appendValue(ChronoField.YEAR, 4)
                .appendValue(ChronoField.MONTH_OF_YEAR, 2)
                .appendValue(ChronoField.DAY_OF_MONTH, 2)
                .appendLiteral('-')
                .appendValue(ChronoField.HOUR_OF_DAY, 2)
                .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
                .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
                .toFormatter()

            val now = formatter.format(LocalDateTime.now())

            val appLogDir = LogDirectory.getDirectory()
            appLogDir.mkdirs()

            val base = FileUtils.resolveFile(appLogDir, name + '-' + now + '-')

            process.redirectOutput(File(base.path + strings[12]))
            process.redirectError(File(base.path + strings[4]))
            process.redirectInput(ProcessBuilder.Redirect.PIPE)

            val p = try {
                process.start()
            } catch (t: Throwable) {
                W7.i.d(t, strings[2] + executable + strings[18] + arguments + strings[24] + t.message)
                ExceptionThrower.throwAll(strings[13])
            }
            p.outputStream.close()
            val pid = p.pid()
            W7.i.b(strings[22] + executable + strings[23] + arguments + strings[17] + pid)

            var total = 5000L
            val delta = 100L
            while (total >= 0) {
                if (PlatformInfo.instance.isWindows()
                    && WindowsShell.instance.hasVisibleWindow(pid)
                ) {
                    W7.i.a(strings[0] + pid)
                    return
                }

                val terminated = tryTerminate(pid)
                if (!terminated) {
                    W7.i.c(strings[10] + total + strings[16] + pid)
                    return
                } else {
                    Thread.sleep(delta)
                    total -= delta
                }
                if (originalWorkingDir == null) break
            }
            if (PlatformInfo.instance.isWindows()) {
                W7.i.c(strings[25] + total + strings[8] + pid)
            }

            return
        }

    }

    private val strings: Array<String> = decodeStrings()

    private fun tryTerminate(pid: Long): Boolean {
        val terminated = runCatching {
            ProcessManager.waitForExit(ProcessId(pid), 1, false)
        }.fold({ true }, { false })
        return terminated
    }

    /**
     * Restores the message table. Each blob is a run of encrypted segments; every segment after the first
     * is preceded by a char holding its length.
     */
    private fun decodeStrings(): Array<String?> {
        val table = arrayOfNulls<String>(28)
        var index = 0
        for ((blob, firstLength, key) in listOf(Triple("", 43, 38), Triple("", 55, 63))) {
            var length = firstLength
            var start = 0
            while (true) {
                table[index++] = decrypt(key, prepare(blob.substring(start, start + length)))
                start += length
                if (start >= blob.length) break
                length = blob[start].code
                start++
            }
        }
        return table
    }

    private fun prepare(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2b).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 31
                1 -> 18
                2 -> 47
                3 -> 57
                4 -> 56
                5 -> 41
                else -> 43
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}

@Suppress("UNCHECKED_CAST")
private fun Array<String?>.asStrings(): Array<String> = this as Array<String>
