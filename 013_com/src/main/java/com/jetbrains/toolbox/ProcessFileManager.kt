/*
 * Launches, watches and terminates external processes, and finds out whether given text tokens are
 * in use by running processes. Three launch helpers forward to ProcessLauncher or ProcessRunner
 * with fixed defaults. terminateProcess waits for a process to exit and can force it to stop.
 * isInUse runs a fixed command on macOS and scans its output, while hasMatchingFile walks the
 * subdirectories of a fixed directory on Linux. Every message and path comes from the strings
 * table, which is filled once when the object is first used.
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
import kotlin.Zb.Zcf
import org.tinylog.Za.ZVk

object ProcessFileManager {

    /**
     * Has 51 slots, and each caller reads a fixed index, so the order the decoder writes entries
     * in must match those indices.
     */
    private val strings: Array<String> = decodeStrings()

    fun runAsUser(
        exe: File,
        args: List<String>,
        workingDir: File? = null,
        envVars: Map<String, String> = emptyMap(),
        mode: ElevationMode = ElevationMode.RunAsUser
    ) {
        ProcessLauncher.launchProcess(exe, args, workingDir, envVars, mode)
    }

    fun runWithTimeout(
        exe: File,
        args: List<String>,
        workingDir: File? = null,
        envVars: Map<String, String> = emptyMap(),
        timeoutMs: Long = 1_200_000L
    ) {
        // Passes an empty byte array as input. The default timeout of 1,200,000 ms is 20 minutes.
        ProcessRunner.runProcess(exe, args, workingDir, byteArrayOf(), envVars, timeoutMs)
    }

    fun runWithCallbacks(
        exe: File,
        args: List<String>,
        workingDir: File,
        onStdout: (String) -> Unit,
        onStderr: (String) -> Unit,
        envVars: Map<String, String> = emptyMap()
    ) {
        // Passes -1L in the timeout position and hands the two callbacks to ProcessRunner, the
        // first for standard output and the second for standard error.
        ProcessRunner.runProcess(
            exe, args, workingDir, byteArrayOf(),
            envVars, -1L, onStdout, onStderr
        )
    }

    /**
     * Returns without error if no handle exists for the pid or the process has already exited.
     * Recursion goes at most one level deep, because the second call passes force = false. For
     * example, with timeoutMs 5000, force true and a hung process, the code waits 5000 ms,
     * destroys the process, then waits 10 ms more and throws if it is still alive.
     */
    fun terminateProcess(
        processId: ProcessId,
        timeoutMs: Int,
        force: Boolean
    ) {
        val handle = ProcessHandle.of(processId.pid).orElse(null)
        if (handle == null) {
            ZVk.Za("${strings[3]}$processId${strings[9]}")
            return
        }
        if (!handle.isAlive) {
            ZVk.Za("${strings[13]}$processId${strings[29]}")
            return
        }
        try {
            // orTimeout makes the future fail with TimeoutException, and join wraps that in
            // CompletionException, so the catch below checks the cause.
            handle.onExit().orTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS).join()
            ZVk.Za("${strings[13]}$processId${strings[49]}")
        } catch (ex: CompletionException) {
            if (ex.cause is TimeoutException) {
                ZVk.Za("${strings[10]}${processId}${strings[20]}${timeoutMs}${strings[21]}")
                if (!force) {
                    ThrowUtils.throwWrapped(
                        "${strings[2]}${processId.pid}${strings[17]}"
                    )
                }
                ZVk.Za("${strings[12]}$processId")
                // Looks the pid up again instead of reusing handle; ifPresent skips the destroy if
                // the process is already gone.
                ProcessHandle.of(processId.pid).ifPresent { it.destroyForcibly() }
                terminateProcess(processId, 10, force = false)
            } else {
                // Any failure other than a timeout is passed to ZVk.Zd and then rethrown with the
                // original exception as its cause.
                val message = "${strings[15]}${processId}${strings[50]}$ex"
                ZVk.Zd(ex, message)
                ThrowUtils.throwWrapped(message, ex)
            }
        }
    }

    // Runs the command and reports whether any output line contains one of the tokens.
    private fun scanForMatch(
        dir: File,
        tokens: List<String>,
        matchingTokens: List<String>
    ): Boolean {
        var found = false
        // The same lambda handles both streams, so a match on either one sets the captured found
        // flag, which is read after the run returns.
        val flagger: (String) -> Unit = { line ->
            if (matchingTokens.any { line.contains(it) }) {
                found = true
            }
        }
        // dir is passed in the exe position, tokens become the arguments, and a File built from
        // the table is the working directory.
        runWithCallbacks(
            dir, tokens,
            File(strings[36]), flagger, flagger
        )
        return found
    }

    fun isInUse(matchingTokens: List<String>): Boolean {
        // On any other platform it returns false without running a command.
        if (!PlatformChecks.isMac()) return false
        ZVk.Za("${strings[22]}$matchingTokens")
        val dir = File(strings[38])
        val tokens = listOf(
            strings[28],
            strings[37],
            strings[1],
        )
        return scanForMatch(dir, tokens, matchingTokens)
    }

    fun hasMatchingFile(matchingTokens: List<String>): Boolean {
        if (!PlatformChecks.isLinux()) return false
        ZVk.Za("${strings[41]}$matchingTokens")
        // listFiles returns null when the path is not a listable directory, so the safe call skips
        // the loop and the method returns false.
        val dirsProcess = File(strings[30]).listFiles()
        // The return true statements inside these inline forEach lambdas leave the whole method on
        // the first match.
        dirsProcess?.forEach { dirProcess ->
            val file = File(dirProcess.absoluteFile, strings[43])
            // Option 1) symbolic link
            if (Files.isSymbolicLink(file.toPath())) {
                // The link is resolved through canonicalFile, and each token is tested with Zcf.Za
                // only when the resolved target exists.
                val resolvedFile = file.canonicalFile
                if (resolvedFile.exists())
                    matchingTokens.forEach { text ->
                        if (Zcf.Za(resolvedFile, text)) {
                            ZVk.Za("${strings[5]}${dirProcess.name}${strings[18]}$resolvedFile")
                            return true
                        }
                    }
            }
            // Option 2) file contents
            val fileEnv = File(dirProcess, strings[19])
            // This check also runs when the link check found no match.
            if (fileEnv.exists()) {
                val bytes = FileInputStream(fileEnv).use { it.readAllBytes() } ?: ByteArray(0)
                val fileContent = bytes.toString(Charsets.UTF_8).replace('\u0000', ' ')
                matchingTokens.forEach { token ->
                    if (fileContent.contains(token)) {
                        ZVk.Za("${strings[13]}${dirProcess.name}${strings[45]}$fileContent")
                        return true
                    }
                }
            }
        }
        return false
    }

    fun cleanOldFiles() {
        try {
            // A null listing is treated as an empty one.
            val files = DataDirectories.dataDirectory.listFiles() ?: emptyArray()
            files.forEach { file ->
                val matchesPrefix = file.name.startsWith(strings[7], ignoreCase = true)
                        || file.name.startsWith(strings[8], ignoreCase = true)

                if (!matchesPrefix) return@forEach

                // 172,800 seconds is 48 hours, or 172,800,000 ms. A file last modified 49 hours
                // ago gives 176,400,000, which is greater, so that file is deleted.
                val isMoreThanTwoDaysOld =
                    Instant.now().toEpochMilli() - file.lastModified() > TimeUnit.SECONDS.toMillis(172800)

                if (!isMoreThanTwoDaysOld) return@forEach
                ZVk.Za("${strings[4]}$file${strings[16]}")
                // A failed delete is passed to ZVk.Zd and the loop goes on with the next file.
                if (!file.delete()) {
                    ZVk.Zd("${strings[25]}$file${strings[42]}")
                }
            }
        } catch (ex: Throwable) {
            // Catches every Throwable, so the method never throws, but any files after the failing
            // one are skipped.
            ZVk.Za(ex, strings[26])
        }
    }

    // Decodes the obfuscated string table: two encoded blocks, each a sequence of length-prefixed chunks.
    private fun decodeStrings(): Array<String> {
        // Each pass skips one position, then reads chunkLength characters. The character after the
        // chunk gives, by its code, the length of the next chunk. Once the first block ends, the
        // second block starts with key 45 and an initial length of 13. The total number of chunks
        // must not exceed the 51 slots.
        val result = Array(51) { "" }
        var index = 0
        var data = ""
        var length = "".length
        var chunkLength = 9
        var pos = -1
        var key = 22
        var secondBlock = false
        while (true) {
            pos++
            result[index++] = decodeChunk(key, data.substring(pos, pos + chunkLength))
            pos += chunkLength
            if (pos < length) {
                chunkLength = data[pos].code
                continue
            }
            if (secondBlock) {
                break
            }
            secondBlock = true
            data = ""
            length = "".length
            chunkLength = 13
            pos = -1
            key = 45
        }
        return result
    }

    private fun decodeChunk(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7f).toChar()
        }
        for (i in chars.indices) {
            // The mask cycles every 7 characters. For key 22 at index 0, 22 xor 117 gives 99,
            // which is then XORed with the character.
            val mask = when (i % 7) {
                0 -> 117
                1 -> 87
                2 -> 26
                3 -> 101
                4 -> 52
                5 -> 39
                else -> 127
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the canonical shared String instance for equal text.
        return String(chars).intern()
    }

}
