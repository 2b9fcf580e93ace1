/*
 * Starts external programs through ProcessRunner or ProcessLauncher, waits for a process by pid
 * and can force it to end, checks whether processes matching given patterns are running, and
 * deletes old files from the log directory. Log messages and fixed paths are read by index from a
 * table that is built once, on first use of the object, so every method relies on that table being
 * filled. waitForExit moves from a timed wait to ProcessKiller and then calls itself again with a
 * short grace and kill off, so it recurses at most once. runAndCheck sends both callbacks into one
 * line checker and reads its flag after the run call returns.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.ProcessLauncher
import com.jetbrains.toolbox.process.ProcessRunner
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.h.vg
import org.tinylog.a.W7

/**
 * Runs external processes and checks whether processes matching given patterns are running.
 */
object ProcessManager {
    /**
     * Fills 51 slots from two blocks of data: each chunk is passed through unmask and then decode
     * with that block's key, and other methods read the results by position.
     */
    private val strings: Array<String> = run {
        val decoded = arrayOfNulls<String>(51)
        var index = 0
        var data = ""
        var length = data.length
        var chunkLength = 5
        var position = -1
        var key = 123
        var secondPart = false
        // Each chunk is preceded by its length; the second block uses another key.
        while (true) {
            // The first step moves past the length character. The first chunk of each block has a
            // fixed length (5, then 10), and each later chunk's length is read from the character
            // just before it.
            position++
            decoded[index++] = decode(key, unmask(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = data[position].code
                continue
            }
            // When the first block runs out, the loop switches once to the second block with key
            // 41. Running out of the second block ends the loop.
            if (secondPart) break
            secondPart = true
            data = ""
            length = data.length
            chunkLength = 10
            position = -1
            key = 41
        }
        // The unchecked cast only holds if every one of the 51 slots was filled.
        @Suppress("UNCHECKED_CAST")
        (decoded as Array<String>)
    }

    /**
     * Runs a process, handing its output to [result] and [pidCallback].
     */
    fun executeWithCallbacks(
        processName: File,
        args: List<String>,
        toolUserHomeDir: File,
        result: (String) -> Unit,
        pidCallback: (String) -> Unit,
        env: Map<String, String> = emptyMap()
    ) {
        // Passes an empty input array and a timeout of -1. Both callbacks are forwarded unchanged.
        ProcessRunner.runProcess(
            file = processName,
            argsStr = args,
            workingDirectory = toolUserHomeDir,
            inputData = ByteArray(0),
            env = env,
            timeout = -1,
            result = result,
            pidCallback = pidCallback,
        )
    }

    /**
     * Runs a process with the given timeout in milliseconds.
     */
    fun executeWithTimeout(
        processName: File,
        args: List<String>,
        toolUserHomeDir: File? = null,
        env: Map<String, String> = emptyMap(),
        timeout: Long = 1200000L // 20 minutes
    ) {
        // Unlike executeWithCallbacks, this leaves the result and pid callbacks at ProcessRunner's
        // defaults.
        ProcessRunner.runProcess(
            file = processName,
            argsStr = args,
            workingDirectory = toolUserHomeDir,
            inputData = ByteArray(0),
            env = env,
            timeout = timeout
        )
    }

    /**
     * Starts a process through [ProcessLauncher] in the given execution mode.
     */
    fun executeAsUser(
        processName: File,
        args: List<String>,
        toolUserHomeDir: File? = null,
        env: Map<String, String> = emptyMap(),
        executionMode: ExecutionMode = ExecutionMode.RunAsUser
    ) {
        ProcessLauncher.launch(processName, args, toolUserHomeDir, env, executionMode)
    }

    /**
     * Waits up to [grace] milliseconds for the process to exit. On timeout it fails, or,
     * when [kill] is set, kills the process and waits for it once more.
     */
    fun waitForExit(processId: ProcessId, grace: Int, kill: Boolean) {
        // A pid with no handle is logged and returns normally, the same as a process that has
        // already exited.
        val processHandle = ProcessHandle.of(processId.pid).orElse(null)
        if (processHandle == null) {
            W7.i.a("${strings[12]}$processId${strings[30]}")
            return
        }

        if (!processHandle.isAlive) {
            W7.i.a("${strings[32]}$processId${strings[4]}")
            return
        }

        try {
            // orTimeout completes the exit future with a TimeoutException after grace
            // milliseconds, and join wraps it in a CompletionException; that is how a timeout
            // reaches the catch block.
            val exitHandle = processHandle.onExit().orTimeout(grace.toLong(), TimeUnit.MILLISECONDS)
            exitHandle.join()
            W7.i.a("${strings[32]}$processId${strings[29]}")
        } catch (completion: CompletionException) {
            // Any cause other than a timeout is logged with the exception and passed to
            // throwWrapped together with the original.
            if (completion.cause !is TimeoutException) {
                val message = "${strings[36]}$processId${strings[42]}$completion"
                W7.i.a(completion, message)
                throwWrapped(message, completion)
            }

            W7.i.a("${strings[2]}$processId${strings[18]}$grace${strings[3]}")

            // Without kill, a timeout is reported through throwWrapped and no kill is attempted.
            if (!kill) {
                throwWrapped("${strings[45]}${processId.pid}${strings[49]}")
            }

            W7.i.a("${strings[5]}$processId")

            // Looks the pid up again, so ifPresent skips the kill if the process has vanished
            // since the wait.
            ProcessHandle.of(processId.pid)
                .ifPresent(ProcessKiller)

            // A second wait of 10 ms with kill off ends the recursion: a process still alive then
            // goes to throwWrapped and is not killed again.
            waitForExit(processId, 10, false)
        }
    }

    private fun runAndCheck(
        file: File,
        args: List<String>,
        patterns: List<String>
    ): Boolean {
        // The lambda captures this flag and sets it; with no output it stays false.
        var hasMatch = false

        // Marks a match once an output line contains one of the patterns.
        val checkLine: (String) -> Unit = { line ->
            if (patterns.any { line.contains(it) }) hasMatch = true
        }
        // The same checker handles both callbacks, so the pid string can also produce a match.
        executeWithCallbacks(file, args, File(strings[41]), checkLine, checkLine)
        return hasMatch
    }

    /**
     * On macOS, runs an external command and reports whether its output matches any of [patterns].
     */
    fun hasMatchingEntry(patterns: List<String>): Boolean {
        // On any other operating system it returns false without starting a process.
        if (!OperatingSystem.instance.isMac())
            return false

        W7.i.a("${strings[27]}$patterns")
        val commandFile = File(strings[7])
        val commandArgs = listOf(strings[0], strings[44], strings[20])
        val result = runAndCheck(commandFile, commandArgs, patterns)
        if (result)
            return true
        return false
    }

    /**
     * On Linux, checks each entry of a directory for a linked executable or a name file
     * that matches any of [patterns].
     */
    fun scanDirectoriesFor(patterns: List<String>): Boolean {
        if (!OperatingSystem.instance.isLinux()) {
            return false
        }
        W7.i.a("${strings[9]}$patterns")

        // A null listing becomes an empty array, so the scan returns false.
        val procDir = File(strings[6])

        for (process in procDir.listFiles() ?: emptyArray()) {
            // Each entry is tested two ways. First, if the child path is a symbolic link, its
            // canonical target is passed to vg.a with each pattern, and the first true result
            // returns true.
            val linkFile = File(process.absoluteFile, strings[31])
            if (Files.isSymbolicLink(linkFile.toPath())) {
                val resolved = linkFile.canonicalFile
                if (resolved.exists()) {
                    for (pattern in patterns) {
                        if (vg.a(resolved, pattern)) {
                            W7.i.a("${strings[48]}${process.name}${strings[1]}$resolved")
                            return true
                        }
                    }
                }
            }

            // Second, an entry without this file is skipped. Otherwise the whole file is read, NUL
            // characters become spaces, and the text is tested against each pattern with d.
            val cmdFile = File(process, strings[38])
            if (!cmdFile.exists()) {
                continue
            }

            val bytes = cmdFile.inputStream().readAllBytes() ?: ByteArray(0)
            val procName = String(bytes).replace('\u0000', ' ')
            if (patterns.any { pattern -> procName.d(pattern) }) {
                W7.i.a("${strings[32]}${process.name}${strings[22]}$procName")
                return true
            }

        }

        return false
    }

    /**
     * Deletes files in the log directory whose names match the known patterns once they
     * are older than two days.
     *
     * Failures are logged and not rethrown.
     */
    fun deleteStaleFiles() {
        try {
            // A null listing means no candidates, so nothing is deleted.
            val candidates = LogDirectory.directory.listFiles() ?: emptyArray()

            for (entry in candidates) {
                // An entry is kept only if c returns true for one of the two table strings.
                if (!(entry.name.c(strings[21], true) || entry.name.c(strings[39], true))) {
                    continue
                }

                // Example: a file modified three days ago has an age of 259200000 ms, which is
                // more than the 172800000 ms of two days, so it is deleted.
                val ageMillis = Instant.now().toEpochMilli() - entry.lastModified()
                if (ageMillis > TimeUnit.DAYS.toMillis(2)) {
                    W7.i.a("${strings[17]}$entry${strings[14]}")
                    val deleted = entry.delete()
                    // A failed delete is logged and the loop goes on to the next entry.
                    if (!deleted) {
                        W7.i.b("${strings[23]}$entry${strings[10]}")
                    }
                }
            }
        } catch (throwable: Throwable) {
            // Errors as well as exceptions are caught here, so a failure ends the scan early but
            // never reaches the caller.
            W7.i.c(throwable, strings[47])
        }
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Only a one-character chunk is changed here, by XOR with 0xe. Longer chunks are
            // returned unchanged.
            chars[0] = (chars[0].code xor 0xe).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles through seven values by index modulo 7. Example: index 8 gives 8 % 7
            // = 1, mask 35, and with key 123 each character is XORed with 123 xor 35 = 88.
            val mask = when (i % 7) {
                0 -> 9
                1 -> 35
                2 -> 59
                3 -> 103
                4 -> 117
                5 -> 117
                else -> 14
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning returns the pooled instance for equal strings.
        return String(chars).intern()
    }
}
