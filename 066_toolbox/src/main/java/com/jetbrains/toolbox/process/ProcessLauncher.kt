/*
 * Launches an external program, either through the Windows shell for administrator runs or through
 * ProcessBuilder for all other runs, and logs each step with text taken from a string table
 * decoded when the object is initialized. The ProcessBuilder path merges extra environment
 * variables, sends stdout and stderr to timestamped files under the data directory, closes the
 * child's stdin, and then polls the child by pid. Polling ends when a visible window appears on
 * Windows, when isAlive reports the pid gone, or when the wait budget runs out. Log messages index
 * into strings, so the table size and the indices used must stay in step.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.DataDirectory
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.ProcessRunner
import com.jetbrains.toolbox.RunAsMode
import com.jetbrains.toolbox.VersionStamp
import com.jetbrains.toolbox.WindowsShellHelper
import com.jetbrains.toolbox.throwWithCause
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import org.tinylog.kotlin.Logger

/**
 * Functions for launching external processes.
 */
object ProcessLauncher {

    /**
     * Encrypted string table, decoded once when the object is initialized.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Check if the process with given pid is alive.
     */
    private fun isAlive(pid: Long): Boolean {
        // A normal return counts as alive and any Throwable counts as not alive, so the answer
        // rests entirely on whether terminateAfterTimeout throws for this pid.
        val alive = try {
            val pidStamp = VersionStamp(pid)
            // Called with a one-second timeout and killing turned off, so it serves as a probe
            // rather than as a way to stop the child.
            ProcessRunner.terminateAfterTimeout(
                pidStamp,
                timeoutSeconds = 1,
                shouldKillTheProcess = false,
            )
            true
        } catch (e: Throwable) {
            false
        }
        return alive
    }

    /**
     * Launch a new process with the given parameters.
     *
     * With [RunAsMode.RunAsAdministrator] the process is started through the shell,
     * which is only supported on Windows. Otherwise the process output and error streams
     * are redirected to files in the data directory, and the call polls for up to 5 seconds
     * until the process shows a window or stops being alive.
     */
    fun launch(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        runAs: RunAsMode,
    ) {
        // Read once before launching; a non-null result limits the polling loop below to a single
        // round.
        val handlers = Provider.handlers()

        Logger.info(
            "${strings[0]}$path${strings[22]}${arguments.joinToString("")}"
        )

        // The administrator path returns early, so it skips the environment merge, the output
        // files and the polling that follow.
        if (runAs == RunAsMode.RunAsAdministrator) {
            if (!PlatformInfo.current.isWindows) {
                throwWithCause(strings[10])
            }

            Logger.a(
                "${strings[13]}$path $arguments${strings[24]}$workingDir"
            )
            // Without an explicit working directory, the shell run starts in the executable's own
            // folder.
            val fileParent = workingDir ?: path.parentFile
            WindowsShellHelper.shellExecute(
                filePath = path,
                parameters = arguments,
                workingDir = fileParent,
            )
            return
        }

        val processBuilder = ProcessBuilder()

        ProcessEnvironment.buildEnvironment(
            builder = processBuilder,
            additionalEnvironment = additionalEnvironment
        )

        val command = mutableListOf<String>().apply {
            add(path.path)
            addAll(arguments)
        }

        processBuilder.command(command)
        // A null workingDir leaves ProcessBuilder using the current process's working directory.
        processBuilder.directory(workingDir)

        // Output and error streams go to timestamped files in the data directory.
        val fileNamePrefix = run {
            val stdoutFileName = path.parentFile.name
                ?: strings[23]

            // Produces eight date digits, a dash, then six time digits, so file names sort by
            // launch time.
            val timestamp = DateTimeFormatterBuilder()
                .appendValue(ChronoField.YEAR, 4)
                .appendValue(ChronoField.MONTH_OF_YEAR, 2)
                .appendValue(ChronoField.DAY_OF_MONTH, 2)
                .appendLiteral('-')
                .appendValue(ChronoField.HOUR_OF_DAY, 2)
                .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
                .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
                .toFormatter()
                .format(LocalDateTime.now())

            val dataDir = DataDirectory.getDataDir()
            // The data directory is created first so that opening the redirect files does not fail
            // on a missing folder.
            dataDir.mkdirs()

            FileUtils
                .resolveFile(
                    dataDir,
                    "$stdoutFileName-$timestamp-"
                )
        }

        // Both redirect files share the prefix and differ only by suffix, keeping a launch's
        // output and errors side by side.
        processBuilder.redirectOutput(File(fileNamePrefix.path + strings[25]))
        processBuilder.redirectError(File(fileNamePrefix.path + strings[27]))

        // The child gets its own stdin pipe, which is closed right after start.
        processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)

        val process = try {
            processBuilder.start()
        } catch (e: Throwable) {
            Logger.error(
                e,
                "${strings[1]}$path${strings[2]}$arguments${strings[5]}${e.message}"
            )
            // A start failure is logged with the path, the arguments and the cause before being
            // reported through throwWithCause.
            throwWithCause(strings[21])
        }

        // A child that reads stdin sees end of stream at once instead of blocking on input.
        process.outputStream.close()

        val pid = process.pid()

        Logger.info("${strings[15]}$path${strings[4]}$arguments${strings[16]}$pid")
        var waitTimeMs = 5_000L
        val step = 100L
        // With the >= 0 test the loop makes 51 rounds, at waitTimeMs 5000, 4900, down to 0, about
        // 5.1 s of sleep; a full timeout leaves waitTimeMs at -100.
        while (waitTimeMs >= 0L) {
            if (PlatformInfo.current.isWindows) {
                // A visible window is taken as a successful start and ends the wait early.
                if (WindowsShellHelper.hasVisibleWindow(pid)) {
                    Logger.a("${strings[20]}$pid")
                    return
                }
            }
            // A child that is already gone also ends the wait; the log records how much of the
            // budget was left.
            if (!isAlive(pid)) {
                Logger.b("${strings[7]}$waitTimeMs${strings[17]}$pid")
                return
            }
            Thread.sleep(step)
            waitTimeMs -= step
            // Polling stops after the first round when handlers are present.
            if (handlers != null) break
        }
        // Reached on timeout or after the single handler round; only Windows logs the remaining
        // wait.
        if (PlatformInfo.current.isWindows) {
            Logger.b(
                "${strings[8]}$waitTimeMs${strings[14]}$pid"
            )
        }
    }

    /**
     * Fills 28 slots from two data blocks. Each chunk's length comes from the character just
     * before it, and once the first block is used up the loop restarts on the second block with a
     * different key, stopping after that block.
     */
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(28)
        var count = 0
        var data = ""
        var length = "".length
        var chunkLength = '\n'.code
        var index = -1
        var key = 66
        var lastPart = false
        while (true) {
            index++
            result[count++] = decode(key, mask(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
                chunkLength = data[index].code
                continue
            }
            if (lastPart) break
            data = ""
            length = "".length
            chunkLength = '4'.code
            index = -1
            key = 104
            lastPart = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun mask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only single-character chunks are changed; longer chunks pass through unaltered.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The salt cycles through seven values by position, and each character is XORed with
            // key xor salt, so applying the same step twice restores the input.
            val salt = when (i % 7) {
                0 -> 75
                1 -> 85
                2 -> 94
                3 -> 35
                4 -> 120
                5 -> 9
                else -> 59
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        // Interning lets equal decoded strings share one instance.
        return String(chars).intern()
    }
}
