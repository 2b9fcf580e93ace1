/*
 * Starts external programs through ProcessRunner or RunAsLauncher, waits for a process given by
 * pid and optionally kills it, checks whether processes from given paths are running, and prunes
 * old files from the data directory. The log texts, command paths and file-name prefixes used
 * throughout are entries of a string table decoded once when the object is first initialised.
 * Process checks are platform specific: isRunningWithAnyPath answers only on macOS and
 * isLinkedToAnyPath only on Linux, and both return false elsewhere.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.ProcessRunner
import com.jetbrains.toolbox.process.RunAsLauncher
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.tinylog.kotlin.Logger

object ProcessLauncher {
    /**
     * Every message and path below indexes into this table, so each index used must stay below the
     * 51 slots allocated in decryptStrings.
     */
    private val strings: Array<String> = decryptStrings()

    // Decodes the two packed blocks of the string table; every entry is preceded by its length
    private fun decryptStrings(): Array<String> {
        val table = arrayOfNulls<String>(51)
        var count = 0
        var packed = ""
        var packedLength = "".length
        var chunkLength = '\r'.code
        var position = -1
        // The outer loop reads length-prefixed chunks from the first packed block with key 89;
        // once that block runs out it switches to the second block with key 106, and block 0 ends
        // the whole loop when that block is exhausted.
        outer@ while (true) {
            var key = 89
            position++
            var chunk = packed.substring(position, position + chunkLength)
            var block = -1
            while (true) {
                // Each chunk is decoded as soon as it is cut out, and the character after it gives
                // the length of the next chunk.
                val decoded = decrypt(key, toXorChars(chunk))
                when (block) {
                    0 -> {
                        table[count++] = decoded
                        position += chunkLength
                        if (position < packedLength) {
                            chunkLength = packed[position].code
                        } else {
                            break@outer
                        }
                    }
                    else -> {
                        table[count++] = decoded
                        position += chunkLength
                        if (position < packedLength) {
                            chunkLength = packed[position].code
                            continue@outer
                        }
                        packed = ""
                        packedLength = "".length
                        chunkLength = '\b'.code
                        position = -1
                    }
                }
                key = 106
                position++
                chunk = packed.substring(position, position + chunkLength)
                block = 0
            }
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun toXorChars(string: String): CharArray {
        val chars = string.toCharArray()
        // A chunk of a single character gets an extra XOR with 0x4a before the per-position
        // decoding in decrypt.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x4a).toChar()
        return chars
    }

    private fun decrypt(xorWith: Int, chars: CharArray): String {
        // Each character is XORed with the key combined with one of seven values chosen by index %
        // 7; for example, with key 89, index 8 uses 89 xor 18 = 75.
        chars.forEachIndexed { index, c ->
            chars[index] = (c.code xor (xorWith xor (when(index % 7) {0 -> 97 1 -> 18 2 -> 49 3 -> 39 4 -> 82 5 -> 3 else -> 74}))).toChar()
        }

        // Interning makes equal decoded entries share one String instance.
        return String(chars).intern()
    }

/**
 * Supplies an empty byte array and -1L for the two arguments of ProcessRunner that this signature
 * does not expose.
 */
fun runProcess(file: File, list: List<String>, file1: File, processErrorListener: (String) -> Unit, processListener: (String) -> Unit, map: Map<String, String> = emptyMap()) {
    ProcessRunner.runProcess(file, list, file1, ByteArray(0), map, -1L, processErrorListener, processListener)
}
    /**
     * The default timeout is 20 * 60 * 1000 = 1,200,000 ms, that is 20 minutes; workingDir may be
     * null.
     */
    fun runWithTimeout(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Long = 20 * 60 * 1000L
    ) {
        ProcessRunner.runProcess(
            path,
            arguments,
            workingDir,
            ByteArray(0),
            additionalEnvironment,
            timeout
        )
    }

    /**
     * Executes the process at [path] with the arguments from [arguments] in the working directory [workingDir],
     * adding [additionalEnvironment] to the environment of the launched process.
     * The process is run in the mode given by [runAs].
     */
    fun runAsUser(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        runAs: RunMode = RunMode.RunAsUser
    ) {
        RunAsLauncher.launch(path, arguments, workingDir, additionalEnvironment, runAs)
    }

    /**
     * Waits up to [timeoutInMs] milliseconds for the process specified by [pid] to exit.
     * On timeout the process is killed forcibly if [killOnTimeout] is set, otherwise a failure is reported.
     */
    fun terminateProcess(pid: LongHolder, timeoutInMs: Int, killOnTimeout: Boolean) {
        // ProcessHandle.of yields an empty Optional when no process has this pid, which is turned
        // into null here.
        val process = ProcessHandle.of(pid.value).orElse(null)
        if (process == null) {
            Logger.a(strings[27] + pid + strings[33])
            return
        }

        if (!process.isAlive) {
            Logger.a(strings[28] + pid + strings[0])
            return
        }

        try {
            // orTimeout makes the exit future complete exceptionally, and join then throws a
            // CompletionException whose cause is a TimeoutException.
            process.onExit().orTimeout(timeoutInMs.toLong(), TimeUnit.MILLISECONDS).join()
            Logger.a(strings[49] + pid + strings[8])
        } catch (exception: CompletionException) {
            val cause = exception.cause
            if (cause is TimeoutException) {
                Logger.a(strings[1] + pid + strings[39] + timeoutInMs + strings[47])
                // The forced kill below runs only if ErrorLog.failWith returns.
                if (!killOnTimeout) {
                    ErrorLog.failWith(strings[37] + pid.value + strings[41])
                }
                Logger.a(strings[13] + pid)
                ProcessHandle.of(pid.value).ifPresent(ProcessForceKiller)
                // The re-check uses 10 ms and killOnTimeout = false, so a process that survives
                // the kill goes to the failure branch instead of being killed again, and the
                // recursion stops after one level.
                terminateProcess(pid, 10, killOnTimeout = false)
            } else {
                // Any other completion failure is logged and reported together with the exception
                // itself.
                val msg = strings[42] + pid + strings[3] + exception
                Logger.a(exception, msg)
                ErrorLog.failWith(msg, exception)
            }
        }
    }

    // Runs the command and reports whether any of its output mentions one of the given paths
    private fun runAndCheckOutput(command: File, args: List<String>, paths: List<String>): Boolean {
        var result = false
        // The same listener handles both streams, and once result is true the short-circuit ||
        // keeps it true.
        val listener: (String) -> Unit = { output -> result = result || paths.any{output.contains(it)} }
        runProcess(command, args, File(strings[36]), listener, listener)
        return result
    }

    fun isRunningWithAnyPath(paths: List<String>): Boolean {
        if (!OsInfo.isMacOs) return false
        Logger.a(strings[31] + paths)

        // Returns true as soon as any output line of the command contains one of the paths.
        if (runAndCheckOutput(File(strings[24]), listOf(strings[10], strings[40], strings[20]), paths)) {
            return true
        }

        return false
    }

    fun isLinkedToAnyPath(paths: List<String>): Boolean {
        if (!OsInfo.isLinuxOs) return false
        Logger.a(strings[30] + paths)

        val baseDir = File(strings[29])

        // listFiles returns null when the directory is missing or unreadable, and the loop then
        // runs zero times.
        for (entryDir in baseDir.listFiles() ?: emptyArray()) {
            // Both the linked executable and the recorded content of each entry are checked against the paths.
            val linkFile = File(entryDir.absoluteFile, strings[4])
            if (Files.isSymbolicLink(linkFile.toPath())) {
                // canonicalFile resolves the link, and File.startsWith compares whole path
                // components, so "/opt/app" matches "/opt/app/bin" but not "/opt/application".
                val executablePath =  linkFile.canonicalFile
                if (executablePath.exists() && paths.any{executablePath.startsWith(it)}) {
                    Logger.a(strings[49] + entryDir.name + strings[5] + executablePath)
                    return true
                }
            }
            val infoFile = File(entryDir, strings[12])
            if (infoFile.exists()) {

                val contentBytes = FileInputStream(infoFile).use { it.readAllBytes() } ?: ByteArray(0)
                // NUL bytes become spaces so the file can be searched as one string, and a path
                // matches anywhere within it.
                var content = String(contentBytes).replace('\u0000', ' ')

                if (paths.any { content.contains(it) }) {
                    Logger.a(strings[49] + entryDir.name + strings[32] + content)
                    return true
                }
            }
        }

        return false
    }

    fun cleanOldFiles() {
        try {
            val dataDirectory = ToolboxPaths.dataDirectory
            for (file in dataDirectory.listFiles() ?: arrayOf()) {
                // Name prefixes are compared ignoring case, and the age limit is 172,800 s, which
                // is 172,800,000 ms or 48 hours since the last modification.
                if (file.name.startsWith(strings[34], true) || file.name.startsWith(strings[16], true)) {
                    // If older than 2 days - delete
                    if (Instant.now().toEpochMilli() - file.lastModified() > TimeUnit.SECONDS.toMillis(172800)) {
                        Logger.a(strings[50]+file+strings[11])
                        // A failed delete is only logged and does not stop the loop over the
                        // remaining files.
                        if (!file.delete()) {
                            Logger.info(strings[14]+file+strings[9])
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            // Any throwable raised while listing or deleting is logged here, so cleanOldFiles does
            // not pass errors on to its caller.
            Logger.c(throwable, strings[2])
        }
    }

}
