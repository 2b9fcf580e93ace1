/*
 * Launches an executable without waiting for it to finish, either through an elevated Windows
 * launch or through a ProcessBuilder with output discarded and input closed. Log and error texts
 * come from the from table, which is built once when the object initializes by running
 * decodeString over chunks that prepareChars prepares first. After starting a normal process,
 * forkProcessNoWait polls for up to about five seconds. It returns early when the process shows a
 * visible window on Windows or when pidExists finds that it has exited.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Pid
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.errorResult
import java.io.File
import org.tinylog.kotlin.Logger

object ProcessesRunnerFork {

    // Encoded string table: each chunk is prefixed by its length, decoded with a per-block key
    private val from: Array<String> = run {
        // Slots are filled in order by count across both blocks, so the cast at the end relies on
        // the two blocks yielding exactly 23 chunks together.
        val strings = arrayOfNulls<String>(23)
        var count = 0
        for ((data, firstLength, key) in listOf(Triple("", 21, 6), Triple("", 4, 101))) {
            var length = firstLength
            var index = 0
            while (true) {
                strings[count++] = decodeString(key, prepareChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) break
                length = data[index].code
                index++
            }
        }
        @Suppress("UNCHECKED_CAST")
        strings as Array<String>
    }

    // A failed wait (timeout) means the process is still running
    private fun pidExists(pid: Long): Boolean {
        // Asks for a one-second wait without destroying the process at timeout, so the check
        // itself never kills the child.
        return runCatching {
            Processes.waitForPid(Pid(pid), timeoutSeconds = 1, destoryAtTimeout = false)
        }.isFailure
    }

    fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        runAs: Processes.RunAsMode
    ) {
        val tmp = ProcessesRunnerBlocking.flowGuard()
        Logger.info(from[1] + path + from[20] + arguments.joinToString(separator = ""))
        if (runAs == Processes.RunAsMode.RunAsAdministrator) {
            if (!OS.isWindows()) {
                // errorResult does not return here, as its use as the catch value below shows, so
                // non-Windows callers never reach the elevated launch.
                errorResult(from[7])
            }
            Logger.debug(from[2] + path + " " + arguments + from[21] + workingDir)
            Win32Integration.runProcessElevated(
                path = path,
                arguments = arguments,
                workingDir = workingDir ?: path.parentFile
            )
            return
        }
        val builder = ProcessBuilder()

        ProcessRunnerEnvironment.prepareUserEnvironment(builder, additionalEnvironment)

        builder.command(path.path, *arguments.toTypedArray())
        builder.directory(workingDir)

        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
        builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        builder.redirectInput(ProcessBuilder.Redirect.PIPE)

        val process = try {
            builder.start()
        } catch (err: Throwable) {
            Logger.error(err, from[5] + path + from[11] + arguments + from[16] + err.message)
            errorResult(from[14])
        }
        // Closing the piped stdin right away lets the child see end of input instead of blocking
        // on a read.
        process.outputStream.close()
        val pid = process.pid()
        Logger.info(from[9] + path + from[10] + arguments + from[15] + pid)

        var waitForMs = 5000L
        val pauseMs = 100L
        // Starting at 5000 and stepping by 100 while the budget is not negative gives at most 51
        // passes, leaving waitForMs at -100 when the whole budget is spent.
        while (waitForMs >= 0) {
            if (OS.isWindows()) {
                if (Win32Integration.processHasAtLeastOneVisibleWindow(pid)) {
                    Logger.debug(from[3] + pid)
                    return
                }
            }

            if (pidExists(pid)) {
                Thread.sleep(pauseMs)
                waitForMs -= pauseMs
            } else {
                Logger.warn(from[18] + waitForMs + from[4] + pid)
                return
            }
            // A non-null result from flowGuard cuts the polling to a single pass.
            if (tmp != null) break
        }

        // Reached only when no visible window appeared before the budget ran out or the loop was
        // cut short.
        if (OS.isWindows()) {
            Logger.warn(from[13] + waitForMs + from[12] + pid)
        }
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Only single-character chunks get this extra XOR before decodeString runs.
            chars[0] = (chars[0].code xor 0x19).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 characters and is combined with the block key, so for key 6
            // the first character is XORed with 6 xor 78 = 72.
            val mask = when (i % 7) {
                0 -> 78
                1 -> 76
                2 -> 95
                3 -> 54
                4 -> 120
                5 -> 7
                else -> 25
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
