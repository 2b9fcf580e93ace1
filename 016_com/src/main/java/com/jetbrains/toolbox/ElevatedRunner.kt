package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.Constants
import com.jetbrains.toolbox.process.ProcessLauncher
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.tinylog.a.W8

/**
 * Provides various functionalities to launch, interact, and manage both normal and elevated processes.
 * It also includes utilities for checking application state and handling file operations related to the runner.
 */
object ElevatedRunner {

    private val strings: Array<String> = decodeTable()

    /**
     * Executes a process and provides callbacks for its standard output (stdout) and standard error (stderr) streams.
     *
     * @param runningProcess path to the executable file
     * @param arguments command-line arguments
     * @param workingDirectory directory to run the process in
     * @param stdout consumer for stdout
     * @param stderr consumer for stderr
     * @param env additional environment variables
     */
    fun launchWithCallbacks(
        runningProcess: File,
        arguments: List<String>,
        workingDirectory: File,
        stdout: (String) -> Unit,
        stderr: (String) -> Unit,
        env: Map<String, String> = mapOf(),
    ) {
        Constants.launchWithCallbacks(runningProcess, arguments, workingDirectory, ByteArray(0), env, -1L, stdout, stderr)
    }

    /**
     * Executes a process without capturing its output, with a timeout in milliseconds.
     *
     * @param runningProcess path to the executable file
     * @param arguments command-line arguments
     * @param workingDirectory directory to run the process in
     * @param env additional environment variables
     * @param timeout the time to wait for the process to finish, in milliseconds
     */
    fun launchWithTimeout(
        runningProcess: File,
        arguments: List<String>,
        workingDirectory: File? = null,
        env: Map<String, String> = mapOf(),
        timeout: Long = 1200000L,
    ) {
        Constants.launchWithCallbacks(runningProcess, arguments, workingDirectory, ByteArray(0), env, timeout)
    }

    /**
     * Executes a process with a specified execution mode.
     *
     * @param runningProcess path to the executable file
     * @param arguments command-line arguments
     * @param workingDirectory directory to run the process in
     * @param env additional environment variables
     * @param runMode mode of running
     */
    fun launchWithMode(
        runningProcess: File,
        arguments: List<String>,
        workingDirectory: File? = null,
        env: Map<String, String> = mapOf(),
        runMode: RunMode = RunMode.RunAsUser,
    ) {
        ProcessLauncher.launch(runningProcess, arguments, workingDirectory, env, runMode)
    }

    /**
     * Waits up to [timeout] milliseconds for the process of [pidWatcher] to exit.
     *
     * If the process is already dead or doesn't exist, the method will log a message and return.
     *
     * @param pidWatcher the watcher object containing the process ID.
     * @param timeout the time in milliseconds to wait for the process to exit.
     * @param destroyForcibly if true, the process will be destroyed forcibly if it doesn't exit before the timeout.
     */
    fun terminateProcess(pidWatcher: PidWatcher, timeout: Int, destroyForcibly: Boolean) {
        val handle = ProcessHandle.of(pidWatcher.pid).orElse(null)
        if (handle == null) {
            W8.i.a("${strings[29]}$pidWatcher${strings[36]}")
            return
        }
        if (!handle.isAlive) {
            W8.i.a("${strings[18]}$pidWatcher${strings[21]}")
            return
        }
        try {
            handle.onExit().orTimeout(timeout.toLong(), TimeUnit.MILLISECONDS).join()
            W8.i.a("${strings[18]}$pidWatcher${strings[47]}")
        } catch (e: CompletionException) {
            when (e.cause) {
                is TimeoutException -> {
                    W8.i.a("${strings[34]}$pidWatcher${strings[1]}$timeout${strings[46]}")
                    if (!destroyForcibly) {
                        ErrorUtils.throwWrapped("${strings[26]}${pidWatcher.pid}${strings[39]}")
                    }

                    W8.i.a("${strings[5]}$pidWatcher")
                    ProcessHandle.of(pidWatcher.pid)
                        .ifPresent(ProcessDestroyer)

                    terminateProcess(pidWatcher, 10, false)
                }

                else -> {
                    val reason = "${strings[41]}$pidWatcher${strings[3]}$e"
                    W8.i.a(e, reason)
                    ErrorUtils.throwWrapped(reason, e)
                }
            }
        }
    }

    /**
     * Runs [binary] and reports whether any line of its output contains one of the [keywords].
     *
     * @param binary the executable to run
     * @param arguments List of command line arguments
     * @param keywords The keywords to search for in the process output.
     * @return `true` if a keyword was seen in the output, `false` otherwise.
     */
    private fun scanOutput(binary: File, arguments: List<String>, keywords: List<String>): Boolean {
        var confirmed = false
        val matcher: (String) -> Unit = { line ->
            if (keywords.any { line.contains(it) }) {
                confirmed = true
            }
        }
        launchWithCallbacks(binary, arguments, File(strings[9]), matcher, matcher)
        return confirmed
    }

    /**
     * Checks on macOS whether a running process matches one of the [keywords], by scanning the output of a helper binary.
     *
     * @return `true` if a running instance is detected, `false` otherwise.
     */
    fun hasRunningDarwinInstance(keywords: List<String>): Boolean {
        if (!PlatformInfo.isMac) {
            return false
        }
        W8.i.a("${strings[10]}$keywords")

        return scanOutput(File(strings[40]), listOf(strings[27], strings[14], strings[20]), keywords)
    }

    /**
     * Checks on Linux the entries of a system directory: a symbolic link in an entry whose target ends with
     * one of the [keywords], or a command line file that contains one of them, counts as a match.
     *
     * @param keywords A list of keywords to search for.
     * @return `true` if any of the keywords is matched, `false` otherwise.
     */
    fun hasMatchingLockFile(keywords: List<String>): Boolean {
        if (!PlatformInfo.isLinux) return false

        W8.i.a("${strings[19]}$keywords")

        val directories = File(strings[43]).listFiles()
        directories?.forEach { directory ->
            val candidate = File(directory.absoluteFile, strings[24])
            if (Files.isSymbolicLink(candidate.toPath())) {
                val resolvedPath = candidate.canonicalFile
                if (resolvedPath.exists()) {
                    keywords.forEach { keyword ->
                        if (resolvedPath.endsWith(keyword)) {
                            W8.i.a("${strings[30]}${directory.name}${strings[4]}$resolvedPath")
                            return true
                        }
                    }
                }
            }

            val processCmdLine = File(directory, strings[48])
            if (processCmdLine.exists()) {
                val bytes = FileInputStream(processCmdLine).use { it.readAllBytes() } ?: ByteArray(0)
                val cmdLine = String(bytes, Charsets.UTF_8)
                    .replace('\u0000', ' ')
                keywords.forEach { arg ->
                    if (cmdLine.contains(arg)) {
                        W8.i.a("${strings[18]}${directory.name}${strings[2]}$cmdLine")
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Deletes files in the [DataDirectory.getFile] that are old and match certain naming patterns.
     *
     * Only files whose name ends with one of two suffixes and that are older than two days are deleted.
     */
    fun deleteStaleFiles() {
        runCatching {
            DataDirectory.getFile().listFiles()?.forEach { file ->
                if (!file.name.endsWith(strings[7], true)
                    && !file.name.endsWith(strings[38], true)
                ) return@forEach

                if (Instant.now().toEpochMilli() - file.lastModified() > TimeUnit.SECONDS.toMillis(172800)) {
                    W8.i.a("${strings[44]}$file${strings[16]}")
                    if (!file.delete()) {
                        W8.i.b("${strings[0]}$file${strings[23]}")
                    }
                }
            }
        }.onFailure { e -> W8.i.c(e, strings[17]) }
    }

    // The table is stored in two segments; each chunk after the first one of a segment is preceded by its length.
    private fun decodeTable(): Array<String> {
        val table = arrayOfNulls<String>(51)
        var index = 0
        val segments = arrayOf("", "")
        val firstLengths = intArrayOf('\''.code, '\t'.code)
        val keys = intArrayOf(106, 47)
        for (segment in segments.indices) {
            val data = segments[segment]
            var chunk = firstLengths[segment]
            var offset = -1
            while (true) {
                offset++
                table[index++] = decode(keys[segment], toChars(data.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= data.length) break
                chunk = data[offset].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 107
                1 -> 110
                2 -> 70
                3 -> 26
                4 -> 18
                5 -> 113
                else -> 123
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
