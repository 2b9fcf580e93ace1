/*
 * Starts an external executable and briefly watches it after launch. Administrator runs go through
 * the Windows shell and return at once. Other runs use a ProcessBuilder with the prepared
 * environment and send output and error to files in the data directory, named from the
 * executable's folder and a timestamp. After start, a loop polls for about five seconds and stops
 * early once the process shows a visible window on Windows or is no longer alive. All log and
 * error text comes from a table built once when the object initializes.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.DataDirectory
import com.jetbrains.toolbox.EnvironmentInfo
import com.jetbrains.toolbox.ErrorThrower
import com.jetbrains.toolbox.FileUtils2
import com.jetbrains.toolbox.ProcessRunner
import com.jetbrains.toolbox.Revision
import com.jetbrains.toolbox.RunMode
import com.jetbrains.toolbox.WindowsShell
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

object ProcessLauncher {
    private val STRINGS = decodeStrings()
    private const val PROCESS_ALIVE_MAX_TIME_MS: Long = 5000
    private const val PROCESS_ALIVE_SLEEP_TIME_MS: Long = 100

    /**
     * Returns true when ProcessRunner.waitForProcess on this pid returns normally, and false when
     * it throws anything.
     */
    private fun isProcessAlive(pid: Long): Boolean {
        return try {
            val dummDateRevisionOfThisCode = Revision(pid)
            ProcessRunner.waitForProcess(dummDateRevisionOfThisCode, 1, false);
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun launch(
            path: File,
            arguments: List<String>,
            workingDir: File?,
            additionalEnvironment: Map<String, String>,
            runAs: RunMode
    ) {
        Logger.info(STRINGS[10] + path + STRINGS[9] + arguments.joinToString(""))
        // On non-Windows systems this branch ends in throwWithCause, so the shell launch is
        // reached only on Windows.
        if (runAs == RunMode.RunAsAdministrator) {
            if (!EnvironmentInfo.isWindowsOs()) {
                ErrorThrower.throwWithCause(STRINGS[3])
            }

            Logger.a(STRINGS[16] + path + ' ' + arguments + STRINGS[2] + workingDir)
            WindowsShell.launchExecutable(path, arguments, workingDir ?: path.parentFile)
            return;
        }

        val pb = ProcessBuilder()
        ProcessEnvironment.prepareEnvironment(pb, additionalEnvironment)
        pb.command(path.path, *arguments.toTypedArray())
        // A null working directory leaves ProcessBuilder using the current process's directory.
        pb.directory(workingDir)

        val parentFile = path.parentFile
        val toolboxName = (parentFile.name ?: STRINGS[1])
        val nicename = toolboxName
        // Builds a year-month-day, dash, hour-minute-second stamp with fixed widths, so log file
        // names sort by launch time.
        val timeAsStr = DateTimeFormatterBuilder().appendValue(YEAR, 4)
                .appendValue(MONTH_OF_YEAR, 2)
                .appendValue(DAY_OF_MONTH, 2)
                .appendLiteral('-')
                .appendValue(HOUR_OF_DAY, 2)
                .appendValue(MINUTE_OF_HOUR, 2)
                .appendValue(SECOND_OF_MINUTE, 2).toFormatter().format(LocalDateTime.now())
        val dir = DataDirectory.getDataDirectory()
        dir.mkdirs()
        // The data directory is created first, and the table suffixes added to this shared prefix
        // keep the output and error files apart.
        val prefixName = FileUtils2.resolveFile(dir, "$nicename-$timeAsStr-").path
        val shellOut = "$prefixName${STRINGS[12]}"
        val shellErr = "$prefixName${STRINGS[17]}"

        pb.redirectOutput(File("$shellOut"))
        pb.redirectError(File("$shellErr"))
        pb.redirectInput(ProcessBuilder.Redirect.PIPE)
        // Start failures are logged with path, arguments and message, then reported through
        // throwWithCause.
        val startedProcess = try {
            pb.start()
        } catch (e: Throwable) {
            Logger.error(e, STRINGS[15] + path + STRINGS[0] + arguments + STRINGS[7] + e.message)
            ErrorThrower.throwWithCause(STRINGS[8])
        }
        // The input pipe is closed right away, so the child sees end of input at once.
        startedProcess.outputStream.close()

        val pid = startedProcess.pid()
        Logger.info(STRINGS[24] + path + STRINGS[5] + arguments + STRINGS[19] + pid)
        // Counting down by 100 from 5000 while the value is at least 0 gives 51 checks, so the
        // loop ends with timeRemaining at -100.
        var timeRemaining = PROCESS_ALIVE_MAX_TIME_MS
        while (timeRemaining >= 0) {
            if (EnvironmentInfo.isWindowsOs() && WindowsShell.processHasVisibleWindow(pid)) {
                Logger.a(STRINGS[6] + pid)
                return;
            }
            if (!isProcessAlive(pid)) {
                Logger.b(STRINGS[26] + timeRemaining + STRINGS[23] + pid)
                return
            }
            Thread.sleep(PROCESS_ALIVE_SLEEP_TIME_MS)
            timeRemaining -= PROCESS_ALIVE_SLEEP_TIME_MS
        }
        // This is reached only when the process stayed alive for the whole wait without a visible
        // window having been seen.
        if (EnvironmentInfo.isWindowsOs()) {
            Logger.b(STRINGS[27] + timeRemaining + STRINGS[13] + pid)
        }
    }

    // Builds the message table from two encoded segments of length-prefixed entries
    private fun decodeStrings(): Array<String> {
        val table = Array(28) { "" }
        var count = 0
        // The triple gives each segment's first entry length. Every later length is the char at
        // pos, which the pos++ at the top of the loop then steps over.
        for ((data, firstLength, key) in listOf(Triple("", '\u0006', 62), Triple("", '\u001c', 17))) {
            var length = firstLength.code
            var pos = -1
            while (true) {
                pos++
                table[count++] = decode(key, prepare(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    break
                }
                length = data[pos].code
            }
        }
        return table
    }

    private fun prepare(s: String): CharArray {
        // Only single-char entries get an extra XOR with 0x18. Longer entries pass through
        // unchanged.
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x18).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        val mask = intArrayOf(73, 59, 111, 85, 5, 61, 24)
        // The mask repeats every seven positions, so position 8 uses mask[1] again, combined with
        // the segment key.
        for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
        }
        return String(chars).intern()
    }
}
