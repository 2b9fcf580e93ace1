/*
 * Launches external processes and inspects the host system through them. runWithCallbacks,
 * runWithTimeout and runAs hand their arguments to ProcessExecutor or ProcessLauncher.
 * waitForProcess blocks on an existing PID and can force-kill it once. The macOS and Linux checks
 * look for any of the given paths, in command output or in per-entry files under a directory.
 * Every literal text comes from the strings table, which decodeStrings fills once when the object
 * is initialised, so the table must be complete before any method reads it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.ProcessExecutor
import com.jetbrains.toolbox.process.ProcessLauncher
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.tinylog.kotlin.Logger

@Suppress("TooManyFunctions")
object ProcessRunner {
    private val strings: Array<String> = decodeStrings()

    /**
     * Run the process, passing its output to [onStdout] and [onStderr].
     */
    fun runWithCallbacks(
        path: File,
        arguments: List<String>,
        workingDir: File,
        onStdout: (String) -> Unit,
        onStderr: (String) -> Unit,
        additionalEnvironment: Map<String, String> = emptyMap(),
    ) {
        // An empty byte array and -1L are passed for the input and timeout slots, and both
        // callbacks are forwarded.
        ProcessExecutor.run(
            path, arguments, workingDir, ByteArray(0), additionalEnvironment, -1L, onStdout, onStderr
        )
    }

    @Suppress("SameParameterValue")
    fun runWithTimeout(
        path: File, arguments: List<String>, workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(), timeout: Long = 1_200_000L
    ) {
        ProcessExecutor.run(path, arguments, workingDir, ByteArray(0), additionalEnvironment, timeout)
    }

    @Suppress("SameParameterValue")
    fun runAs(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        runAs: RunMode = RunMode.RunAsUser
    ) {
        ProcessLauncher.launch(path, arguments, workingDir, additionalEnvironment, runAs)
    }

    /**
     *  Wait for a process for a given [timeoutInMs] ms.
     */
    @Suppress("SameParameterValue")
    fun waitForProcess(pid: Revision, timeoutInMs: Int, killOnTimeout: Boolean) {
        // ProcessHandle.of gives an empty Optional when no such process exists; that case becomes
        // null here and returns without waiting.
        val handle = ProcessHandle.of(pid.value).orElse(null)
        if (handle == null) {
            Logger.a("${strings[7]}${pid}${strings[25]}")
            return
        }

        if (!handle.isAlive()) {
            Logger.a("${strings[45]}${pid}${strings[3]}")
            return
        }

        try {
            // orTimeout completes the exit future exceptionally with a TimeoutException, and join
            // wraps any failure in the CompletionException handled below.
            handle.onExit().orTimeout(timeoutInMs.toLong(), TimeUnit.MILLISECONDS).join()
            Logger.a("${strings[45]}${pid}${strings[10]}")
        } catch (ex: CompletionException) {
            // We don't care to log the whole stack trace in case of timeout.
            when (ex.cause) {
                is TimeoutException -> {
                    val error = "${strings[16]}${pid}${strings[38]}${timeoutInMs}${strings[12]}"
                    Logger.a(error)
                    if (! killOnTimeout) {
                        // Without killOnTimeout, a timeout is passed to throwWithCause with the
                        // raw PID value.
                        throwWithCause("${strings[1]}${pid.value}${strings[4]}")
                    } else {
                        Logger.a("${strings[33]}${pid}")
                        // The handle is looked up again, so a process that exited in the meantime
                        // is simply skipped.
                        ProcessHandle.of(pid.value).ifPresent { it.destroyForcibly() }
                        // This retry uses 10 ms and killOnTimeout = false, so the recursion goes
                        // at most one level deep. If the process still lives after the kill, the
                        // retry reaches the throwWithCause branch.
                        waitForProcess(pid, 10, false)
                    }
                }
                else -> {
                    val error = "${strings[34]}${pid}${strings[29]}${ex}"
                    Logger.a(ex, error)
                    throwWithCause(error, ex)
                }
            }
        }
    }

    /**
     * Checks whether any stdout or stderr line contains any pattern.
     */
    private fun runAndMatchOutput(command: File, args: List<String>, patterns: List<String>): Boolean {
        var anyMatchFound = false
        // One callback serves both streams and sets a captured flag. It is read only after
        // runWithCallbacks returns, so only lines delivered before then count.
        val onOutput: (String) -> Unit = { line ->
            if (patterns.any { line.contains(it) }) anyMatchFound = true
        }
        runWithCallbacks(command, args, File(strings[21]), onOutput, onOutput)
        return anyMatchFound
    }

    fun checkCommandPasses(paths: List<String>): Boolean {
        // Returns false on any host where config.isMacOs is false, without running anything.
        if (! config.isMacOs) return false

        Logger.a("${strings[26]}${paths}")
        val matches = runAndMatchOutput(
            File(
                strings[27]
            ), listOf(strings[31], strings[2], strings[14]), paths
        )
        return matches
    }

    /**
     * Returns true on the first entry whose resolved link or data file refers to one of paths. An
     * empty paths list, or a missing directory where listFiles gives null, yields false.
     */
    fun matchesInstalledFiles(paths: List<String>): Boolean {
        if (! config.isLinuxOs) return false

        Logger.a("${strings[28]}${paths}")
        val candidatesDirectory = File(strings[13])
        candidatesDirectory.listFiles()?.forEach { file ->
            val symlinkFile = File(file.absoluteFile, strings[9])
            if (Files.isSymbolicLink(symlinkFile.toPath())) {
                val canonicalFile = symlinkFile.canonicalFile
                if (canonicalFile.exists()) {
                    paths.forEach { pathToMatch ->
                        if (canonicalFile.startsWith(pathToMatch)) {
                            Logger.a("${strings[35]}${file.name}${strings[40]}${canonicalFile}")
                            return true
                        }
                    }
                }
            }

            val dataFile = File(file, strings[49])
            if (dataFile.exists()) {
                // NUL characters become spaces, so separated fields read as one text that contains
                // can search.
                val fileContents = String(FileInputStream(dataFile).readAllBytes() ?: ByteArray(0)).replace(
                    '\u0000', ' '
                )
                paths.forEach { pathToMatch ->
                    if (fileContents.contains(pathToMatch)) {
                        Logger.a("${strings[45]}${file.name}${strings[41]}${fileContents}")
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Deletes old files from the data directory whose names start with known prefixes.
     */
    fun deleteStaleFiles() {
        // We discard files older than two days.
        try {
            (dataDirectory.listFiles() ?: emptyArray()).forEach { file ->
                if (file.name.startsWith(strings[5], ignoreCase = true)
                    || file.name.startsWith(strings[37], ignoreCase = true)
                ) {
                    // 172_800 s × 1000 = 172,800,000 ms, which is two days. Files modified exactly
                    // at that age are kept.
                    if (Instant.now().toEpochMilli() - file.lastModified() > 172_800L * 1000) {
                        Logger.a("${strings[39]}${file}${strings[22]}")
                        // A failed delete is only reported; the loop goes on to the next file.
                        if (! file.delete()) {
                            Logger.info("${strings[47]}${file}${strings[18]}")
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Any Throwable, including one from listing the directory, is caught, so the method
            // never fails to its caller.
            Logger.c(e, strings[19])
        }
    }

    // Builds the string table from its encoded form.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // There are 51 slots. The cast at the end assumes both passes together fill every one of
        // them.
        val result = arrayOfNulls<String>(51)
        var index = 0
        var data = ""
        var length = data.length
        var chunkLength = 9
        var position = -1
        var key = 17
        while (true) {
            // The increment skips the length character that precedes each chunk after the first.
            position++
            result[index++] = decode(key, prepare(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                // The character after a chunk gives, by its code, the length of the next chunk.
                chunkLength = data[position].code
                continue
            }
            // The first pass uses key 17 and a first chunk of 9; the second uses key 38 and 7. The
            // loop ends after the second pass.
            if (key == 38) break
            data = ""
            length = data.length
            chunkLength = 7
            position = -1
            key = 38
        }
        return result as Array<String>
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only one-character chunks get this extra XOR with 0x2a before decode.
            chars[0] = (chars[0].code xor 0x2a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 35
                1 -> 118
                2 -> 89
                3 -> 48
                4 -> 80
                5 -> 52
                else -> 42
            }
            // Each char is XORed with key xor mask. For key 17 at i = 0, mask 35 gives 17 xor 35 =
            // 50.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the pooled instance of the decoded text.
        return String(chars).intern()
    }
}
