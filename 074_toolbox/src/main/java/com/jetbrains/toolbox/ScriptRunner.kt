/*
 * Wraps process execution and inspection in one singleton. Three entry points start a command
 * through ProcessRunner or ProcessLauncher, and terminateProcess waits for a process by id and can
 * force-kill it. Two platform-gated checks look for a running process that refers to given paths,
 * and cleanOldFiles prunes aged files from dataDirectory. Every fixed text, such as log messages,
 * command names and file names, is taken by index from the strings table, which unpackStrings
 * builds once when the object is initialised.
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
import kotlin.h.wv
import kotlin.text.StringsKt
import org.tinylog.kotlin.Logger

/**
 * Provides utilities for executing processes.
 *
 * This singleton allows executing a command with callbacks for output,
 * with a timeout, or with a given run mode, and also checks for running processes.
 */
object ScriptRunner {

    // Encoded string table, unpacked once when the object is initialised
    private val strings: Array<String> = unpackStrings()

    /**
     * Runs with empty input and a timeout of -1, passing each output string to the callbacks. The
     * same callback may serve both streams, as executeAndMatch uses it.
     */
    fun executeWithCallbacks(
        command: File,
        arguments: List<String>,
        directory: File,
        onStdOut: (String) -> Unit,
        onStdErr: (String) -> Unit,
        env: Map<String, String> = mapOf()
    ) {
        ProcessRunner.run(
            command = command,
            arguments = arguments,
            workingDir = directory,
            input = byteArrayOf(),
            additionalEnvironment = env,
            timeout = -1,
            onStdOut = onStdOut,
            onStdErr = onStdErr
        )
    }

    fun executeWithTimeout(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = mapOf(),
        // 20 minutes
        timeout: Long = 1200000L
    ) {
        // Unlike executeWithCallbacks, no output callbacks are given, and the working directory
        // may be null.
        ProcessRunner.run(
            command = path,
            arguments = arguments,
            workingDir = workingDir,
            input = byteArrayOf(),
            additionalEnvironment = additionalEnvironment,
            timeout = timeout
        )
    }

    fun executeAs(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = mapOf(),
        runAs: ElevationMode = ElevationMode.RunAsUser
    ) {
        // Goes through ProcessLauncher rather than ProcessRunner, so no input, timeout or output
        // callbacks apply. runAs picks the elevation mode and defaults to RunAsUser.
        ProcessLauncher.launch(
            command = path,
            arguments = arguments,
            workingDir = workingDir,
            runAs = runAs,
            additionalEnvironment = additionalEnvironment
        )
    }

    /**
     * Force a termination of a process, feel free to set all timeouts as you need.
     *
     *  Steps:
     *  1) Check if a process is alive
     *  2) If not - do nothing
     *  3) If alive - wait a little bit for the app to exit by itself
     *  4) If timeout - kill it when allowed, otherwise fail
     */
    fun terminateProcess(pid: LongId, timeoutInMs: Int, killOnTimeout: Boolean) {
        // ProcessHandle.of yields an empty Optional when no process has this id, and orElse turns
        // that into null for the first branch.
        val handle = ProcessHandle.of(pid.value).orElse(null); when {
            handle == null -> Logger.a("${strings[31]}$pid${strings[48]}")
            !handle.isAlive -> Logger.a("${strings[4]}$pid${strings[22]}")
            else -> try {
                // onExit completes when the process ends. orTimeout fails it with TimeoutException
                // after timeoutInMs, and join rethrows that wrapped in CompletionException, which
                // the catch unpacks.
                handle.onExit()
                    .orTimeout(timeoutInMs.toLong(), TimeUnit.MILLISECONDS)
                    .join()
                Logger.a("${strings[21]}$pid${strings[32]}")
            } catch (ce: CompletionException) {
                val cause = ce.cause
                if (cause is TimeoutException) {
                    Logger.a("${strings[41]}$pid${strings[26]}$timeoutInMs${strings[15]}")
                    if (killOnTimeout) {
                        Logger.a("${strings[28]}$pid")
                        // The process is looked up again because it may have ended during the
                        // wait. Joining onExit after destroyForcibly makes sure it is gone before
                        // the recheck.
                        ProcessHandle.of(pid.value).ifPresent { process ->
                            process.destroyForcibly()
                            process.onExit().join()
                        }
                        // This recursive call waits 10 ms and has killOnTimeout false, so it
                        // cannot kill again. A process still alive reaches the abort branch;
                        // otherwise the call ends in one of the first two branches.
                        terminateProcess(pid, 10, killOnTimeout = false)
                    } else {
                        abort("${strings[12]}${pid.value}${strings[1]}")
                    }
                } else {
                    // Any failure other than a timeout goes to Logger.a with the exception and is
                    // passed on to abort as the cause.
                    val message = "${strings[7]}$pid${strings[42]}$ce"
                    Logger.a(ce, message)
                    abort(message, ce)
                }
            }
        }
    }

    private fun executeAndMatch(command: File, arguments: List<String>, list: List<String>): Boolean {
        // The callback sets this and it is read after executeWithCallbacks returns. The or keeps
        // it true once set.
        var contains = false
        val stdOutFunc: (String) -> Unit = { stdOut ->
            contains = contains or list.any {
                // Matching is done per output string, so a path counts only if it appears whole
                // within one string given to the callback.
                it in stdOut
            }
        }
        // One callback handles both stdout and stderr, so a match on either stream counts.
        executeWithCallbacks(command, arguments, File(strings[30]), stdOutFunc, stdOutFunc)
        return contains
    }

    /**
     * Returns false without running anything except on macOS. There it runs the command at table
     * entry 50 with entries 18, 45 and 14 as arguments and searches the output for any of paths.
     */
    fun hasMatchingProcess(paths: List<String>): Boolean = if (!AppEnvironment.instance.isMac()) {
        false
    } else {
        Logger.a("${strings[47]}$paths")
        executeAndMatch(
            File(strings[50]), listOf(strings[18], strings[45], strings[14]), paths
        )
    }

    /**
     * Linux only; on other systems it returns false. It walks the directory at table entry 24 and
     * stops at the first entry that matches any path, either through its resolved link or through
     * its text file.
     */
    fun hasMatchingEntry(paths: List<String>): Boolean = if (!AppEnvironment.instance.isLinux()) {
        false
    } else {
        Logger.a("${strings[43]}$paths")
        var result = false
        // listFiles returns null when the directory cannot be listed, and result then stays false.
        val processes = File(strings[24]).listFiles()
        if (processes != null) {
            val iterator = processes.iterator()
            while (iterator.hasNext()) {
                val process = iterator.next()
                val exeFile = File(process.absoluteFile, strings[44])
                // Only a symbolic link is resolved. canonicalFile follows it to its target, which
                // must still exist before the paths are compared.
                if (Files.isSymbolicLink(exeFile.toPath())) {
                    val exePathFile = exeFile.canonicalFile
                    if (exePathFile.exists()) {
                        var contains = false
                        val iterator2 = paths.iterator()
                        while (true) {
                            if (iterator2.hasNext()) {
                                // Each path goes to wv.a together with the resolved target, and
                                // the first true ends the inner loop.
                                if (wv.a(exePathFile, iterator2.next())) {
                                    contains = true
                                    break
                                }
                            } else {
                                break
                            }
                        }

                        if (contains) {
                            Logger.a("${strings[21]}${process.name}${strings[13]}$exePathFile")
                            result = true
                            break
                        }
                    }
                }

                // This check runs for every entry that did not already match through its link,
                // including entries that have no link.
                val cmdFile = File(process, strings[27])
                if (cmdFile.exists()) {
                    // NUL characters become spaces so that a path matches as a plain substring.
                    // For example, a NUL b becomes "a b".
                    val cmdlineText = String(FileInputStream(cmdFile).use { it.readAllBytes() } ?: ByteArray(0))
                        .replace('\u0000', ' ')
                    var containsCmd = false
                    val iterator2 = paths.iterator()
                    while (true) {
                        if (!iterator2.hasNext()) {
                            break
                        }
                        if (cmdlineText.contains(iterator2.next())) {
                            containsCmd = true
                            break
                        }
                    }

                    if (containsCmd) {
                        Logger.a("${strings[21]}${process.name}${strings[19]}$cmdlineText")
                        result = true
                        break
                    }
                }
            }
        }

        result
    }

    /**
     * Deletes matching files older than two days from the data directory.
     */
    fun cleanOldFiles() {
        try {
            for (file in dataDirectory.listFiles() ?: emptyArray()) {
                if (StringsKt.c(file.name, strings[29], true) || StringsKt.c(file.name, strings[5], true)) {
                    // 172800 seconds is two days. A file modified 49 hours ago is 176,400,000 ms
                    // old, which is over the 172,800,000 ms limit, so it is deleted; a file
                    // exactly at the limit is kept because the comparison is strict.
                    if (Instant.now().toEpochMilli() - file.lastModified() > TimeUnit.SECONDS.toMillis(172800)) {
                        Logger.a("${strings[0]}$file${strings[3]}")
                        val success = file.delete()
                        // A failed delete is only logged at info level, and the loop moves on to
                        // the next file.
                        if (!success) {
                            Logger.info("${strings[16]}$file${strings[46]}")
                        }
                    }
                }
            }
        } catch (ex: Throwable) {
            // Any Throwable from listing or deleting ends the pass and stops here, so nothing
            // reaches the caller.
            Logger.c(ex, strings[39])
        }
    }

    private fun unpackStrings(): Array<String> {
        // The cast below holds only if the two parts together fill all 51 slots, with the second
        // part starting at the index the first one returns.
        val table = arrayOfNulls<String>(51)
        val count = unpackPart(table, 0, "", 22, 63)
        unpackPart(table, count, "", 21, 115)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    /** Splits the length-prefixed chunks of [data] into [table] and returns the next free index. */
    private fun unpackPart(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
        var index = start
        var chunkLength = firstLength
        var position = -1
        // Each pass skips one character, which after the first pass is the length prefix, then
        // takes chunkLength characters. The loop ends once position reaches the end of data.
        while (true) {
            position++
            table[index++] = decode(key, toChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= data.length) {
                return index
            }
            // The character code that follows a chunk gives the length of the next chunk.
            chunkLength = data[position].code
        }
    }

    private fun toChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only a one-character chunk gets the extra XOR with 0x5e. An empty chunk would fail on
        // chars[0].
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 characters, so index 7 reuses the mask of index 0. Each
            // character is XORed with key XOR mask, which keeps the length unchanged.
            val mask = when (i % 7) {
                0 -> 36
                1 -> 21
                2 -> 16
                3 -> 69
                4 -> 59
                5 -> 61
                else -> 94
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the pooled canonical instance of the string.
        return String(chars).intern()
    }

}
