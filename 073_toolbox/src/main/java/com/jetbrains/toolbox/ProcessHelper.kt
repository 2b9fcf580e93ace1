/*
 * Starts child processes through ProcessRunner or ProcessLauncher, waits on or kills running
 * processes by pid, checks on macOS or Linux whether given paths are still in use, and deletes
 * aged files from the data directory. Log text and fixed paths come from lookupStrings, which is
 * filled once when the object is initialised. Each method reads from it by index.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.ProcessLauncher
import com.jetbrains.toolbox.process.ProcessRunner
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.text.An
import org.tinylog.b.VX

object ProcessHelper {

    /**
     * Sends no stdin input and passes both output streams to the callbacks. The timeout of -1 goes
     * to ProcessRunner unchanged.
     */
    fun runProcessWithCallbacks(
        command: File,
        args: List<String>,
        workingDir: File,
        outCallback: (String) -> Unit,
        errCallback: (String) -> Unit,
        additionalEnvironment: Map<String, String> = emptyMap()
    ) {
        ProcessRunner.runProcess(
            path = command,
            arguments = args,
            workingDir = workingDir,
            inputStringBytes = byteArrayOf(),
            additionalEnvironment = additionalEnvironment,
            timeout = -1,
            outCallback = outCallback,
            errCallback = errCallback
        )
    }

    fun runProcessWithTimeout(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Long = 1200000
    ) {
        ProcessRunner.runProcess(
            path = path,
            arguments = arguments,
            workingDir = workingDir,
            inputStringBytes = byteArrayOf(),
            additionalEnvironment = additionalEnvironment,
            timeout = timeout
        )
    }

    /**
     * Unlike the runner-based helpers, this goes through ProcessLauncher and lets the caller
     * choose a RunAsMode.
     */
    fun runProcessAs(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        runAs: RunAsMode = RunAsMode.RunAsUser
    ) {
        ProcessLauncher.launch(
            executablePath = path,
            arguments = arguments,
            workingDirectory = workingDir,
            additionalEnvironment = additionalEnvironment,
            runAs = runAs
        )
    }

    /**
     * A missing or already exited process is only logged. A timeout leads to a forced kill or an
     * error report, depending on killOnTimeout. Any other failure while waiting is both logged and
     * reported.
     */
    fun terminateProcess(pid: BuildNumber, timeoutInMs: Int, killOnTimeout: Boolean) {
        val process = ProcessHandle.of(pid.value).orElse(null)
        if (process == null) {
            VX.a("${lookupStrings[34]}$pid${lookupStrings[32]}")
            return
        }
        if (!process.isAlive) {
            VX.a("${lookupStrings[47]}$pid${lookupStrings[40]}")
            return
        }
        try {
            // orTimeout fails the exit future with TimeoutException, and join wraps that in
            // CompletionException. The catch therefore checks the cause to tell a timeout from
            // other errors.
            process.onExit().orTimeout(timeoutInMs.toLong(), TimeUnit.MILLISECONDS).join()
            VX.a("${lookupStrings[36]}$pid${lookupStrings[28]}")
        } catch (ex: CompletionException) {
            if (ex.cause is TimeoutException) {
                VX.a("${lookupStrings[8]}$pid${lookupStrings[18]}$timeoutInMs${lookupStrings[50]}")

                if (killOnTimeout) {
                    VX.a("${lookupStrings[24]}$pid")
                    // Might not work immediately!
                    ProcessHandle.of(pid.value).ifPresent(ProcessKiller)
                    // killOnTimeout is false here, so the recursion goes at most one level deep.
                    terminateProcess(pid, 10, false)
                } else {
                    ErrorReporter.reportError("${lookupStrings[43]}${pid.value}${lookupStrings[41]}")
                }
            } else {
                val msg = "${lookupStrings[22]}$pid${lookupStrings[20]}$ex"
                VX.a(ex, msg)
                ErrorReporter.reportError(msg, ex)
            }
        }
    }

    /**
     * The same lambda handles both streams. The result is true if any of strings appears as a
     * substring anywhere in the output.
     */
    private fun checkCommandOutput(command: File, args: List<String>, strings: List<String>): Boolean {
        var containsString = false
        val onOutput = lambda@{ s: String ->
            if (strings.any { it in s }) {
                containsString = true
            }
        }

        ProcessHelper.runProcessWithCallbacks(
            command,
            args,
            File(lookupStrings[25]),
            onOutput,
            onOutput
        )
        return containsString
    }

    /**
     * Non-macOS platforms return false at once.
     */
    fun isPathsInUse(paths: List<String>): Boolean {
        if (!Platform.isMac()) return false
        VX.a("${lookupStrings[4]}$paths")
        val inUse = checkCommandOutput(
            command = File(lookupStrings[10]),
            args = listOf(lookupStrings[31], lookupStrings[44], lookupStrings[9]),
            strings = paths
        )
        if (inUse) return true
        return false
    }

    /**
     * Returns true at the first subdirectory whose link resolves under one of paths, or whose
     * content file contains one of paths.
     */
    fun isReferencedInDirs(paths: List<String>): Boolean {
        if (!Platform.isLinux()) return false
        VX.a("${lookupStrings[26]}$paths")
        val baseDir = File(lookupStrings[19])
        val subDirs = baseDir.listFiles()
        if(subDirs != null) {
            for (dir in subDirs) {
                val linkFile = File(dir.absoluteFile, lookupStrings[1])

                val targetT = linkFile.toPath()
                if (Files.isSymbolicLink(targetT)) {
                    // canonicalFile resolves the link before the prefix test. File.startsWith
                    // compares whole path components, so /a/bc does not start with /a/b.
                    val target = linkFile.canonicalFile
                    if(target.exists()){
                        for (path in paths){
                            if(target.startsWith(path)){
                                VX.a("${lookupStrings[36]}${dir.name}${lookupStrings[27]}$target")
                                return true
                            }
                        }
                    }
                }

                val contentFile = File(dir, lookupStrings[2])
                if(contentFile.exists()) {
                    // Null characters become spaces so the bytes can be searched as one string.
                    // The in test is a plain substring match, so a path also matches inside a
                    // longer one.
                    val content = FileInputStream(contentFile).readAllBytes()
                        .orEmpty()
                        .toString(An.a)
                        .replace('\u0000', ' ')
                    for (path in paths){
                        if(path in content){
                            VX.a("${lookupStrings[36]}${dir.name}${lookupStrings[38]}$content")
                            return true
                        }
                    }
                }
            }
        }

        return false
    }

    /**
     * Any exception ends the scan and is logged.
     */
    fun cleanupOldFiles(){
        try {
            for (file in Environment.dataDir.listFiles().orEmpty()) {
                if (file.name.startsWith(lookupStrings[0], ignoreCase = true) || file.name.startsWith(lookupStrings[7], ignoreCase = true)) {
                    val maxAgeMillis = 172800
                    // The age is measured in milliseconds. A file modified 200000 ms ago (200000 >
                    // 172800) is deleted, and one modified 100000 ms ago is kept.
                    if ((Instant.now().toEpochMilli() - file.lastModified()) > maxAgeMillis) {
                        VX.a("${lookupStrings[21]}$file${lookupStrings[39]}")
                        if (!file.delete()) {
                            VX.b("${lookupStrings[12]}$file${lookupStrings[6]}")
                        }
                    }
                }
            }
        } catch (t: Throwable){
            VX.c(t, lookupStrings[49])
        }
    }

    private val lookupStrings: Array<String> = decodeStringTable()

    // The table is read from two encoded blobs; every chunk after the first is prefixed by its length.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStringTable(): Array<String> {
        // The second blob continues at the index where the first one stopped, using its own first
        // length and key.
        val table = arrayOfNulls<String>(51)
        val next = decodeBlob("", 11, 94, table, 0)
        decodeBlob("", 32, 117, table, next)
        return table as Array<String>
    }

    /**
     * Returns the next free index. pos starts at -1 and is incremented before each substring,
     * which skips the length character. With firstLength 11, the first chunk is 0..11, the length
     * is read at 11, and the next chunk starts at 12.
     */
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength
        var pos = -1
        while (true) {
            pos++
            table[index++] = toXorString(key, prepareChunk(blob.substring(pos, pos + length)))
            pos += length
            if (pos >= blob.length) return index
            length = blob[pos].code
        }
    }

    private fun prepareChunk(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4c).toChar()
        }
        return chars
    }

    /**
     * Each char is xored with key xor a value chosen by its index modulo 7. For example, index 8
     * uses key xor 79.
     */
    private fun toXorString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val xor = when (i % 7) {
                0 -> 9
                1 -> 79
                2 -> 19
                3 -> 69
                4 -> 97
                5 -> 36
                else -> 76
            }
            chars[i] = (chars[i].code xor (key xor xor)).toChar()
        }
        return String(chars).intern()
    }

}
