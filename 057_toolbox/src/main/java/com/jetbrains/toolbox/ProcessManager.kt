/*
 * Runs external programs through ProcessRunner or ProcessLauncher, waits for or forcibly ends a
 * process by pid, searches a command's output or files under a directory for given paths, and
 * deletes aged files from the storage location. Every message, file name and command argument is
 * read from STRINGS, which decodeStrings builds once when the object initializes, so each method
 * depends on that 51-entry index layout. outputContains builds on execute by sending both output
 * streams to one callback. checkPaths and scanForPaths each return false when their PlatformInfo
 * flag is off.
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
import kotlin.h.vH
import org.tinylog.kotlin.Logger

object ProcessManager {

    // Encoded text table, decoded once when the object is initialized
    private val STRINGS: Array<String> = decodeStrings()

    /**
     * Runs with timeout -1 and an empty stdin, and sends each output or error line to the matching
     * callback.
     */
    fun execute(
        path: File,
        arguments: List<String>,
        workingDir: File,
        onOutput: (String) -> Unit,
        onError: (String) -> Unit,
        additionalEnvironment: Map<String, String> = emptyMap(),
    ) {
        ProcessRunner.runProcess(
            path = path,
            arguments = arguments,
            workingDir = workingDir,
            stdIn = byteArrayOf(),
            additionalEnvironment = additionalEnvironment,
            timeout = -1,
            onOutput = onOutput,
            onError = onError
        )
    }

    /**
     * Like execute, but takes no output callbacks, allows a null working directory, and uses a
     * default timeout of 20 × 60 × 1000 = 1,200,000 ms.
     */
    fun executeWithTimeout(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Long = 20 * 60 * 1000, // 20 minutes
    ) {
        ProcessRunner.runProcess(
            path = path,
            arguments = arguments,
            workingDir = workingDir,
            stdIn = byteArrayOf(),
            additionalEnvironment = additionalEnvironment,
            timeout = timeout
        )
    }

    /**
     * Starts the program through ProcessLauncher rather than ProcessRunner, with no stdin, timeout
     * or callbacks. runAs defaults to ExecutionMode.RunAsUser.
     */
    fun executeAs(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        runAs: ExecutionMode = ExecutionMode.RunAsUser,
    ) {
        ProcessLauncher.launch(
            path = path,
            arguments = arguments,
            workingDir = workingDir,
            additionalEnvironment = additionalEnvironment,
            runAs = runAs
        )
    }

    /**
     * Returns early when there is no handle for the pid or the process is no longer alive.
     * Otherwise it waits up to timeoutInMs for the process to exit. On timeout it either kills the
     * process and checks again, or reports.
     */
    fun terminateProcess(pid: ProcessPidTarget, timeoutInMs: Int, killOnTimeout: Boolean) {
        val processHandle = ProcessHandle.of(pid.value).orElse(null)
        if (processHandle == null) {
            Logger.a(STRINGS[3] + pid + STRINGS[42])
            return
        }
        if (!processHandle.isAlive) {
            Logger.a(STRINGS[49] + pid + STRINGS[50])
            return
        }
        try {
            // orTimeout completes the exit future with TimeoutException when the wait runs out.
            // join wraps that in the CompletionException caught below.
            processHandle.onExit().orTimeout(timeoutInMs.toLong(), TimeUnit.MILLISECONDS).join()
            Logger.a(STRINGS[16] + pid + STRINGS[48])
        } catch (e: CompletionException) {
            if (e.cause is TimeoutException) {
                Logger.a(STRINGS[43] + pid + STRINGS[5] + timeoutInMs + STRINGS[25])
                if (killOnTimeout) {
                    Logger.a(STRINGS[17] + pid)
                    // The pid is looked up again here. After destroyForcibly, join waits with no
                    // time limit for the exit.
                    ProcessHandle.of(pid.value).ifPresent { handle ->
                        handle.destroyForcibly()
                        handle.onExit().join()
                    }
                    // The recursive call uses 10 ms and killOnTimeout false, so it goes at most
                    // one level deep. A second timeout is reported instead of killed.
                    terminateProcess(pid, 10, false)
                } else {
                    ErrorReporter.report(STRINGS[38] + pid.value + STRINGS[37])
                }
            } else {
                val errorMessage = STRINGS[34] + pid + STRINGS[33] + e
                Logger.a(e, errorMessage)
                ErrorReporter.report(errorMessage, e)
            }
        }
    }

    /**
     * Returns true when any regex in expected matches any line from either stream. For example,
     * ["ab+"] matches the line "xabbb". Entries are treated as regexes, not literal text.
     */
    private fun outputContains(command: File, arguments: List<String>, expected: List<String>): Boolean {
        var found = false
        val callback = { line: String ->
            expected.forEach {
                // found only moves from false to true. Once it is true, the || skips compiling the
                // remaining patterns.
                found = found || it.toRegex().containsMatchIn(line)
            }
            Unit
        }
        execute(command, arguments, File(STRINGS[28]), callback, callback)
        return found
    }

    fun checkPaths(paths: List<String>): Boolean {
        val platformInfo = PlatformInfo.instance
        if (!platformInfo.isScanEnabled) {
            return false
        }

        Logger.a(STRINGS[47] + paths)
        // Runs a fixed command with three fixed arguments, so each entry of paths is matched
        // against its output as a regex.
        return outputContains(File(STRINGS[31]), listOf(STRINGS[11], STRINGS[21], STRINGS[23]), paths)
    }

    fun scanForPaths(paths: List<String>): Boolean {
        if (!PlatformInfo.instance.isDeepScanEnabled) {
            return false
        }

        Logger.a(STRINGS[27] + paths)
        // If listFiles returns null, the ?. skips the loop and the method returns false. The
        // return true inside these forEach lambdas is a non-local return from scanForPaths itself,
        // so the first match ends the scan.
        File(STRINGS[45]).listFiles()?.forEach { entry ->
            val symlink = File(entry.absoluteFile, STRINGS[18])
            if (Files.isSymbolicLink(symlink.toPath())) {
                // canonicalFile resolves the link. A broken link fails the exists check and is
                // skipped.
                val target = symlink.canonicalFile
                if (target.exists()) {
                    paths.forEach {
                        val targetMatches = vH.a(target, it)
                        if (targetMatches) {
                            Logger.a(STRINGS[16] + entry.name + STRINGS[15] + target)
                            return true
                        }
                    }
                }
            }

            val contentFile = File(entry, STRINGS[32])
            if (contentFile.exists()) {
                // NUL chars are replaced with spaces, so the bytes "a\0b" become "a b". Matching
                // here is a plain substring test, unlike the regex test in checkPaths.
                val contents = (FileInputStream(contentFile).readAllBytes() ?: byteArrayOf())
                    .toString(Charsets.UTF_8).replace('\u0000', ' ')
                paths.forEach {
                    val contentMatches = contents.contains(it)
                    if (contentMatches) {
                        Logger.a(STRINGS[16] + entry.name + STRINGS[39] + contents)
                        return true
                    }
                }
            }

        }
        return false
    }

    /**
     * Deletes old files with one of two name suffixes from the storage location.
     */
    fun cleanOldFiles() {
        try {
            val files = StorageLocations.location.listFiles() ?: arrayOf()
            for (file in files) {
                val endsWithFirstSuffix = file.name.endsWith(STRINGS[2], ignoreCase = true)
                val endsWithSecondSuffix = file.name.endsWith(STRINGS[0], ignoreCase = true)
                if (endsWithFirstSuffix || endsWithSecondSuffix) {
                    // Age is now minus lastModified, in milliseconds, compared against 172800. A
                    // file changed 200,000 ms ago is deleted, while one changed 100,000 ms ago is
                    // kept.
                    val oldFile = (Instant.now().toEpochMilli() - file.lastModified()) > 172800
                    if (oldFile) {
                        Logger.a(STRINGS[13] + file + STRINGS[12])
                        // A failed delete is only passed to Logger.info, and the loop continues.
                        val success = file.delete()
                        if (!success) {
                            Logger.info(STRINGS[14] + file + STRINGS[36])
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            // Any Throwable from listing or deleting stops here and does not reach the caller.
            Logger.c(t, STRINGS[35])
        }
    }

    // Splits each encoded block into length-prefixed segments and decodes them in order
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // The cast at the end assumes all 51 slots have been filled.
        val result = arrayOfNulls<String>(51)
        var index = 0
        // Each Triple holds an encoded block, its XOR key, and the length of its first segment.
        for ((block, key, firstLength) in listOf(Triple("", 127, 11), Triple("", 20, 8))) {
            var length = firstLength
            var start = 0
            while (true) {
                // Each segment is masked, decoded, and stored at the next index, so entries keep
                // block order.
                result[index++] = xorDecode(key, maskSingleChar(block.substring(start, start + length)))
                start += length
                if (start >= block.length) {
                    break
                }
                // The char after a segment holds the next segment's length. For example, code 5
                // means the next 5 chars form one entry.
                length = block[start].code
                start++
            }
        }
        return result as Array<String>
    }

    private fun maskSingleChar(text: String): CharArray {
        val chars = text.toCharArray()
        // Only one-char segments get this extra XOR with 0x12.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x12).toChar()
        }
        return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The salt cycles every 7 positions, and each char is XORed with key xor salt. For
            // example, key 20 at position 1 uses 20 xor 67 = 87.
            val salt = when (i % 7) {
                0 -> 34
                1 -> 67
                2 -> 1
                3 -> 73
                4 -> 110
                5 -> 101
                else -> 18
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        // intern returns the pooled canonical instance of the decoded string.
        return String(chars).intern()
    }
}
