/*
 * Provides helpers that start external commands, wait for a process by id with an optional forced
 * kill, test whether given paths show up in a command's output on Windows or in per-entry files
 * under a directory on Linux, and delete aged files from dataDir. All log text, command names and
 * paths come from versionStrings, which the init block fills once, before any method can run.
 * Commands go to ProcessExecutor or ProcessLauncher, and output reaches callers through callbacks
 * or a Boolean.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.ProcessExecutor
import com.jetbrains.toolbox.process.ProcessLauncher
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.tinylog.kotlin.Logger

@Suppress("SameParameterValue")
object ProcessRunner {
    /**
     * Read only by index, so every index used below must be below 51, the size the init block
     * allocates.
     */
    private val versionStrings: Array<String>

    init {
        // The string table is stored packed and is decoded chunk by chunk
        val decoded = arrayOfNulls<String>(51)
        // count advances once per chunk, so the two tables together must yield at most 51 chunks.
        var count = 0
        var packed = ""
        var length = packed.length
        var chunkLength = 29
        var offset = -1
        var key = 26
        // Each pass decodes chunkLength chars that start one past offset, then reads the char
        // right after them as the next chunk's length. When the first table (key 26) runs out, the
        // loop restarts on a second table with key 100 and length 10, and it stops when that one
        // ends.
        while (true) {
            offset++
            decoded[count++] = decode(key, toChars(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < length) {
                chunkLength = packed[offset].code
            } else if (key == 26) {
                packed = ""
                length = packed.length
                chunkLength = 10
                offset = -1
                key = 100
            } else {
                break
            }
        }
        @Suppress("UNCHECKED_CAST")
        versionStrings = decoded as Array<String>
    }

    /**
     * Passes an empty input array and a timeout of -1 to ProcessExecutor, and sends stdout and
     * stderr lines to the two callbacks.
     */
    fun execute(command: File, arguments: List<String>, workingDir: File, onOutput: ((String)->Unit), onError: ((String)->Unit), additionalEnvironment: Map<String, String> = emptyMap()) {
        ProcessExecutor.execute(command, arguments, workingDir, byteArrayOf(), additionalEnvironment, -1L, onOutput, onError)
    }

    /**
     * The default timeout is 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes.
     */
    fun executeWithTimeout(path: File,
                           arguments: List<String>,
                           workingDir: File? = null,
                           additionalEnvironment: Map<String, String> = emptyMap(),
                           timeout: Long = 20 * 60 * 1000L) {
        ProcessExecutor.execute(path, arguments, workingDir, byteArrayOf(), additionalEnvironment, timeout)
    }

    fun executeAs(path: File,
                  arguments: List<String>,
                  workingDir: File? = null,
                  additionalEnvironment: Map<String, String> = emptyMap(),
                  runAs: RunAsMode = RunAsMode.RunAsUser) {
        ProcessLauncher.launch(path, arguments, workingDir, additionalEnvironment, runAs)
    }

    /**
     * The process id is read from pid.timestamp. A missing or already-exited process is only
     * logged. A live one is awaited through onExit, bounded by orTimeout.
     */
    fun terminateAfterTimeout(pid: VersionStamp, timeoutInMs: Int, killOnTimeout: Boolean) {
        ProcessHandle.of(pid.timestamp).orElse(null).let { handle ->
            if (handle == null) {
                Logger.a("${versionStrings[22]}$pid${versionStrings[2]}")
            } else if (!handle.isAlive) {
                Logger.a("${versionStrings[45]}$pid${versionStrings[24]}")
            } else {
                try {
                    // orTimeout completes the future exceptionally, and join wraps that in a
                    // CompletionException, so the cause is inspected below.
                    handle.onExit().orTimeout(timeoutInMs.toLong(), TimeUnit.MILLISECONDS).join()
                    Logger.a("${versionStrings[45]}$pid${versionStrings[30]}")
                } catch (e: CompletionException) {
                    when (e.cause) {
                        is TimeoutException -> {
                            Logger.a("${versionStrings[8]}$pid${versionStrings[25]}$timeoutInMs${versionStrings[7]}")
                            if (killOnTimeout) {
                                Logger.a("${versionStrings[23]}$pid")
                                ProcessHandle.of(pid.timestamp)
                                    .ifPresent { pHandle: ProcessHandle -> pHandle.destroyForcibly() }
                                // A second wait of 10 ms with killOnTimeout false. If the process
                                // still outlives it, that call goes to throwWithCause instead of
                                // recursing again.
                                terminateAfterTimeout(pid, 10, false)
                            } else
                                throwWithCause("${versionStrings[35]}${pid.timestamp}${versionStrings[49]}")
                        }
                        else -> {
                            val message =
                                "${versionStrings[6]}$pid${versionStrings[28]}$e"
                            Logger.a(e, message)
                            throwWithCause(message, e)
                        }
                    }
                }
            }
        }
    }

    /**
     * Both output streams share one matcher, which flips the captured flag once any line contains
     * any pattern. The flag is read after execute returns, so it reflects only the lines delivered
     * by then. An empty pattern list gives false.
     */
    private fun runAndMatch(command: File, args: List<String>, patterns: List<String>): Boolean {
        var result = false
        val matcher: (String)->Unit = { line ->
            for (pattern in patterns) {
                if (line.contains(pattern))
                    result = true
            }
        }
        execute(command, args, File(versionStrings[34]), matcher, matcher)
        return result
    }

    /**
     * Always returns false on anything but Windows. On Windows it runs one fixed command and looks
     * for the paths in its output.
     */
    fun isProcessRunning(paths: List<String>): Boolean {
        if (!OsType.Current.isWindows) {
            return false
        }
        Logger.a("${versionStrings[27]}$paths")
        if (runAndMatch(
                File(versionStrings[41]), listOf(
                    versionStrings[36],
                    versionStrings[38],
                    versionStrings[33]
                ), paths
            )
        ) {
            return true
        }
        return false
    }

    /**
     * Returns false on anything but Linux. An unreadable or missing root gives an empty list, so
     * the result is false. The first match in either check returns true.
     */
    fun hasMatchingFile(paths: List<String>): Boolean {
        if (!OsType.Current.isLinux) {
            return false
        }
        Logger.a("${versionStrings[14]}$paths")
        val appsRoot = File(versionStrings[21])

        // an entry matches if its resolved link or its listing file refers to one of the paths
        (appsRoot.listFiles() ?: arrayOf()).forEach { appFolder ->
            val file = File(appFolder.absoluteFile, versionStrings[46])
            if (Files.isSymbolicLink(file.toPath())) {
                val resolvedSymLink = file.canonicalFile
                if (resolvedSymLink.exists()) {
                    for (path in paths) {
                        // Kotlin's File.startsWith compares whole path components, so /opt/app/bin
                        // matches /opt/app but not /opt/ap.
                        if (resolvedSymLink.startsWith(path)) {
                            Logger.a("${versionStrings[1]}${appFolder.name}${versionStrings[39]}$resolvedSymLink")
                            return true
                        }
                    }
                }
            }
            val listingFile = File(appFolder, versionStrings[48])
            if (listingFile.exists()) {
                // NUL bytes become spaces, so a path stored between NUL separators can still be
                // found with contains.
                val contentString = (listingFile.inputStream().readAllBytes() ?: byteArrayOf()).toString(Charsets.UTF_8).replace('\u0000', ' ')
                for (path in paths) {
                    if (contentString.contains(path)) {
                        Logger.a("${versionStrings[45]}${appFolder.name}${versionStrings[18]}$contentString")
                        return true
                    }
                }
            }
        }
        return false
    }

    fun cleanOldFiles() {
        try {
            val list = dataDir.listFiles() ?: arrayOf()
            for (file in list) {
                if (file.name.endsWith(versionStrings[19], true) || file.name.endsWith(versionStrings[11], true)) {
                    // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms. Only files with one of the two
                    // suffixes, checked case-insensitively, are candidates.
                    if (Instant.now().toEpochMilli() - file.lastModified() > (2 * 24 * 60 * 60 * 1000L)) { // older than 2 days
                        Logger.a("${versionStrings[9]}$file${versionStrings[20]}")
                        // A failed delete is only logged, and the loop moves on to the next file.
                        if (!file.delete()) Logger.info("${versionStrings[13]}$file${versionStrings[0]}")
                    }
                }
            }
        } catch (e: Throwable) {
            // Any Throwable, including one from listFiles, ends the cleanup and is logged, not
            // rethrown.
            Logger.c(e, versionStrings[26])
        }
    }

    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        // Only a one-char chunk is changed here, by XOR with 0x43. Longer chunks pass through
        // untouched.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x43).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles through seven values by index. For example, key 26 at index 8 uses 8
            // % 7 = 1, so mask 58, and the char is XORed with 26 xor 58 = 32.
            val mask = when (index % 7) {
                0 -> 16
                1 -> 58
                2 -> 73
                3 -> 5
                4 -> 110
                5 -> 62
                else -> 67
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}
