/*
 * Runs, launches and stops external processes and performs a few platform-specific checks against
 * fixed commands and paths. Timed and callback-driven runs delegate to
 * process.ProcessRunner.runProcess, and mode-based launches go to ProcessLauncher.
 * terminateProcess waits for a process to exit and can fall back to ProcessKiller. Log text, paths
 * and command arguments come from the strings table, which is built once when the object
 * initializes. The remaining methods scan command output, scan installed application folders or
 * prune aged temp files.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.ProcessLauncher
import kotlin.h.vh
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.tinylog.a.W9

/**
 * Provides methods for running commands with various configurations
 */

object ProcessRunner {
    /**
     * Table of 51 entries indexed by the code below. Entries are filled in decode order, so an
     * index refers to a chunk's position across both blocks.
     */
    private val strings: Array<String> = Array(51) { "" }.also { s ->
        var index = 0
        var data = ""
        var length = data.length
        var chunkLength = 21
        var key = 45
        var secondBlock = false
        var pos = -1
        // Two encoded blocks; every chunk after the first one is preceded by its length
        while (true) {
            // pos starts at -1, so this increment lands on the first chunk. Later it steps over
            // the length character that precedes each following chunk.
            pos++
            s[index++] = xorDecode(key, toCharBuffer(data.substring(pos, pos + chunkLength)))
            pos += chunkLength
            // While characters remain, the character at pos gives the length of the next chunk.
            if (pos < length) {
                chunkLength = data[pos].code
                continue
            }
            // When the first block runs out, the data, key and first chunk length are swapped for
            // the second block. When the second block runs out, the loop ends.
            if (secondBlock) {
                break
            }
            secondBlock = true
            data = ""
            length = data.length
            chunkLength = 6
            key = 76
            pos = -1
        }
    }

    /**
     * Runs the command and waits for a result.
     */

    fun runWithTimeout(
        executable: File,
        arguments: List<String>,
        currentDirectory: File? = null,
        extraEnv: Map<String, String> = mapOf(),
        timeoutMillis: Long = TimeUnit.MINUTES.toMillis(20)
    ) {
        // Sends an empty stdin byte array. The timeout defaults to 20 minutes.
        com.jetbrains.toolbox.process.ProcessRunner.runProcess(
            executable, arguments, currentDirectory, ByteArray(0), extraEnv, timeoutMillis
        )
    }

    /**
     * Runs the command without a timeout and prints all stdout lines into [onStandardOut]
     * and all stderr outputs into [onErrorOut]
     */

    fun runWithCallbacks(
        executable: File,
        arguments: List<String>,
        currentDirectory: File,
        onStandardOut: (String) -> Unit,
        onErrorOut: (String) -> Unit,
        extraEnv: Map<String, String> = mapOf()
    ) {
        // Passes -1 as the timeout, matching the documented no-timeout behaviour. Stdout and
        // stderr lines go to the two separate callbacks.
        com.jetbrains.toolbox.process.ProcessRunner.runProcess(executable, arguments, currentDirectory, ByteArray(0), extraEnv, -1, onStandardOut, onErrorOut)
    }

    /**
     * Delegates to ProcessLauncher with the given RunMode, which defaults to RunAsUser. No output
     * or timeout handling happens here.
     */
    fun runWithMode(
        executable: File,
        arguments: List<String>,
        currentDirectory: File? = null,
        extraEnv: Map<String, String> = mapOf(),
        runMode: RunMode = RunMode.RunAsUser
    ) {
        ProcessLauncher.launchProcess(executable, arguments, currentDirectory, extraEnv, runMode)
    }


    /**
     * A missing or already dead process is only logged. Otherwise it waits up to timeoutMillis for
     * exit. On a timeout with killIfTimeout set, it kills the process and calls itself once more
     * with 10 ms and killIfTimeout false, so recursion goes at most one level deep.
     */
    fun terminateProcess(processInfo: ProcessInfo, timeoutMillis: Int, killIfTimeout: Boolean) {
        val process = ProcessHandle.of(processInfo.pid).orElse(null)
        if (process == null) { // Do nothing for a missing process
            W9.a("${strings[40]}${processInfo}${strings[4]}")
            return
        }
        if (!process.isAlive) {
            W9.a("${strings[44]}${processInfo}${strings[16]}")
            return
        }
        try {
            // orTimeout makes join fail with a CompletionException that wraps a TimeoutException
            // once the limit passes.
            process.onExit().orTimeout(timeoutMillis.toLong(), TimeUnit.MILLISECONDS).join()
            W9.a("${strings[28]}${processInfo}${strings[27]}")
        } catch (e: CompletionException) {
            @Suppress("RedundantCast", "CanBeVal")var originalException = e
            // Any failure other than a timeout is logged with its message and handed to
            // ErrorReporter.throwWrapped.
            @Suppress("RedundantCast")if (e.cause !is TimeoutException) {
                val msg = "${strings[37]}${processInfo}${strings[30]}${originalException}"
                W9.a(originalException, msg)
                ErrorReporter.throwWrapped(msg, originalException)
            } // Don't throw for a timeout
            W9.a("${strings[9]}${processInfo}${strings[14]}${timeoutMillis}${strings[48]}")
            // Without killIfTimeout, the timeout is passed to ErrorReporter.throwWrapped together
            // with the pid.
            if (!killIfTimeout) {
                ErrorReporter.throwWrapped("${strings[32]}${processInfo.pid}${strings[1]}")
            }
            W9.a("${strings[24]}${processInfo}")
            // Looks the pid up again because the process may have exited in the meantime.
            // ifPresent skips the kill when it is gone.
            ProcessHandle.of(processInfo.pid).ifPresent(ProcessKiller)
            terminateProcess(processInfo, 10, false)
            return
        }
    }


    /**
     * Both output streams feed one callback. found becomes true when any line from either stream
     * contains any flag. An empty flags list therefore always yields false.
     */
    private fun containsOutput(executable: File, arguments: List<String>, flags: List<String>): Boolean {
        var found = false

        val containsAnyFlag: (String) -> Unit = { line ->
            if (flags.any { line.contains(it) }) {
                found = true
            }
        }
        runWithCallbacks(executable, arguments, File(strings[19]), containsAnyFlag, containsAnyFlag)
        return found
    }


    /**
     * Returns false on every non-macOS platform without running anything. On macOS, the given
     * arguments act as search strings in the output of a fixed command with three fixed arguments.
     */
    fun isSafeToRun(arguments: List<String>): Boolean {// Only bother checking on macOS
        if (!CurrentPlatform.isMac()) {
            return false
        }
        W9.a("${strings[15]}${arguments}")
        return containsOutput(File(strings[20]), listOf(strings[17], strings[50], strings[26]), arguments)
    }


    /**
     * Checks whether an installed application matches the given command line
     *
     * @param arguments list of program and arguments command line which will be used to start new version
     * @return true if a matching installation was found
     */
    fun hasMatchingInstall(arguments: List<String>): Boolean {
        if (!CurrentPlatform.isLinux()) {// Only bother checking on Linux
            return false
        }
        W9.a("${strings[33]}${arguments}")
        // If the directory cannot be listed, listFiles returns null and the method returns false.
        val applications = File(strings[25]).listFiles() ?: return false
        for (application in applications) {
            // Each application is checked twice: first a symbolic link resolved to its target,
            // then a file whose contents are searched.
            val osDependencyPath = File(application.absoluteFile, strings[43])
            if (Files.isSymbolicLink(osDependencyPath.toPath())) {
                // canonicalFile resolves the link. The exists check then skips links whose target
                // is missing.
                val realPath = osDependencyPath.canonicalFile
                if (realPath.exists()) {
                    for (arg in arguments) {
                        if (vh.a(realPath, arg)) {
                            W9.a("${strings[28]}${application.name}${strings[35]}$realPath")
                            return true
                        }
                    }
                }
            }
            val applicationPathFile = File(application, strings[38])
            if (applicationPathFile.exists()) {
                // Reads the whole file. NUL separators become spaces, so for example "a\0b" turns
                // into "a b" before the substring search.
                val content = String(applicationPathFile.inputStream().readAllBytes() ?: ByteArray(0), Charsets.UTF_8)
                val path = content.replace('\u0000', ' ')
                for (arg in arguments) {
                    // This is a substring match, so an argument that appears anywhere in the path
                    // counts as a match.
                    if (path.contains(arg)) {
                        W9.a("${strings[28]}${application.name}${strings[46]}${path}")
                        return true
                    }
                }
            }
        }
        return false
    }


    /**
     * Deletes old temp files left in the temp directory
     */

    fun cleanOldFiles() {
        // Every Throwable is caught and logged, so cleanup failures never reach the caller.
        try {
            val tempDir = TempDirectory.get()
            val filesToCheck = tempDir.listFiles() ?: arrayOf<File>()
            for (tempFile in filesToCheck) {
                // Only names starting with either of two prefixes are considered, compared without
                // regard to case.
                if (tempFile.name.startsWith(strings[39], true)
                    || tempFile.name.startsWith(strings[13], true)
                ) {
                    val currentTime = Instant.now().toEpochMilli()
                    // Delete any file older than 2 days
                    if (currentTime - tempFile.lastModified() > TimeUnit.DAYS.toMillis(2)) {
                        W9.a("${strings[12]}${tempFile}${strings[36]}")
                        // A failed delete is only logged, and the loop moves on to the next file.
                        if (!tempFile.delete()) {
                            W9.b("${strings[41]}${tempFile}${strings[7]}")
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            W9.c(throwable, strings[45])
        }
    }
    /**
     * XORs each character in place with seed combined with a constant that repeats every 7
     * positions, then returns the interned result.
     */
    private fun xorDecode(seed: Int, cs: CharArray): String {
        val size: Int = cs.size
        for (i in 0 until size) {
            cs[i] = (cs[i].code xor (seed xor (when (i % 7) {
                0 -> 95
                1 -> 39
                2 -> 77
                3 -> 99
                4 -> 86
                5 -> 101
                else -> 1
            }))).toChar()
        }
        return String(cs).intern()
    }

    private fun toCharBuffer(str: String): CharArray {
        val cs = str.toCharArray()
        // A one-character input has its lowest bit flipped before decoding. Longer inputs pass
        // through unchanged.
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 1).toChar()
        }
        return cs
    }

}
