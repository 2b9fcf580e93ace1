/*
 * Starts external programs through ProcessRunner or ProcessLauncher, waits on an already running
 * process by pid, and forcibly ends it through ProcessKiller when the caller allows. It checks for
 * entries matching given identifiers and removes old files from DataDirectory. The Linux check
 * reads per-process directory entries itself, while the Mac check runs a command and scans its
 * output lines through MatchFlagUpdater. Every message, path and argument comes from the strings
 * table, which is filled when the object is first used, so all methods depend on decodeStringTable
 * having completed.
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
import kotlin.b.b
import kotlin.h.a
import kotlin.jvm.internal.Ref
import org.tinylog.a.W7

object ProcessManager {
    // Encoded string table, decoded when the object is initialized.
    private val strings: Array<String> = decodeStringTable()

    internal fun runWithCallbacks(
        exe: File, args: List<String>, workingDir: File,
        stdoutCallback: (String) -> Unit, stderrCallback: (String) -> Unit,
        env: Map<String, String> = emptyMap()
    ) {
        // Passes an empty byte array and -1 in the positions where runWithTimeout passes an empty
        // byte array and its timeout, and routes both output streams to the caller's callbacks.
        ProcessRunner.runProcess(exe, args, workingDir, ByteArray(0), env, -1, stdoutCallback, stderrCallback)
    }

    fun runWithTimeout(
        exe: File, args: List<String>, workingDir: File? = null,
        env: Map<String, String> = emptyMap(),
        timeoutMs: Long = 1_200_000
    ) {
        // With the default timeoutMs of 1_200_000 the limit is 1,200 seconds, which is 20 minutes.
        ProcessRunner.runProcess(exe, args, workingDir, ByteArray(0), env, timeoutMs)
    }

    fun runWithMode(
        exe: File, args: List<String>, workingDir: File? = null,
        env: Map<String, String> = emptyMap(),
        runMode: RunMode = RunMode.RunAsUser
    ) {
        ProcessLauncher.launch(exe, args, workingDir, env, runMode)
    }

    /**
     * Returns at once when no process has the pid or it has already exited; otherwise it joins the
     * exit future, bounded by timeoutMs.
     */
    internal fun waitForExit(expected: ProcessDescriptor, timeoutMs: Int, killOnTimeout: Boolean) {
        val process = ProcessHandle.of(expected.pid).orElse(null)
        if (process == null) {
            W7.i.a("${strings[26]}$expected${strings[31]}")
            return
        }
        if (!process.isAlive) {
            W7.i.a("${strings[27]}$expected${strings[30]}")
            return
        }
        try {
            // orTimeout completes the future exceptionally once timeoutMs passes, so join throws a
            // CompletionException whose cause is a TimeoutException.
            val current = process
                .onExit()
                .orTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            current.join()
        } catch (exception: CompletionException) {
            // Any cause other than a timeout is passed to stop together with the exception.
            if (exception.cause !is TimeoutException) {
                val message = "${strings[16]}$expected${strings[3]}$exception"
                W7.i.a(exception, message)
                stop(message, exception)
            }

            W7.i.a("${strings[2]}$expected${strings[23]}$timeoutMs${strings[17]}")
            // Without killOnTimeout, a timeout goes to stop instead of killing the process.
            if (!killOnTimeout) {
                stop("${strings[32]}${expected.pid}${strings[38]}")
            }
            W7.i.a("${strings[15]}$expected")
            // The pid is looked up again, and ifPresent skips the kill if no process has that pid
            // any more.
            ProcessHandle.of(expected.pid).ifPresent(ProcessKiller)
            // The recursive wait uses 10 ms with killOnTimeout false, so if the killed process is
            // still alive it reaches stop instead of killing again, which limits the recursion to
            // one level.
            waitForExit(expected, 10, false)
            return
        }

        W7.i.a("${strings[36]}$expected${strings[10]}")
    }

    private fun hasMatchingLine(
        commandOrBinary: File,
        args: List<String>,
        identifiers: List<String>
    ): Boolean {
        // The flag is held in a Ref so that MatchFlagUpdater can set it from inside the callback.
        val found = Ref.BooleanRef()
        found.element = false

        val callback: (String) -> Unit = MatchFlagUpdater(found, identifiers)
        // The same callback receives both stdout and stderr lines, so a match on either stream
        // counts; the flag is read as it stands when runWithCallbacks returns.
        runWithCallbacks(commandOrBinary, args, File(strings[1]), callback, callback)

        return found.element
    }

    fun checkListed(identifiers: List<String>): Boolean {
        // On any non-Mac platform this returns false without running anything, so false does not
        // by itself mean the identifiers are absent.
        if (!PlatformInfo.isMac) {
            return false
        }

        W7.i.a("${strings[48]}$identifiers")
        if (hasMatchingLine(
                File(strings[50]),
                b(strings[29], strings[28], strings[39]),
                identifiers
            )
        ) {
            return true
        }

        return false
    }

    fun findMatchingEntry(matches: List<String>): Boolean {
        if (!PlatformInfo.isLinux) {
            return false
        }

        W7.i.a("${strings[14]}$matches")

        // A null listFiles result skips the loop, and the method returns false. Each entry is
        // checked first by its resolved link and then by its command line file; the first match
        // returns true.
        File(strings[13]).listFiles()?.forEach { processDir ->
            val exeLink = File(processDir.absoluteFile, strings[22])
            if (Files.isSymbolicLink(exeLink.toPath())) {
                // canonicalFile resolves the symbolic link, and the exists check skips links whose
                // target does not exist.
                val entry = exeLink.canonicalFile
                if (entry.exists()) {
                    for (matchKey in matches) {
                        if (entry.a(matchKey)) {
                            W7.i.a("${strings[36]}${processDir.name}${strings[8]}$entry")
                            return true
                        }
                    }
                }
            }
            val cmdlineFile = File(processDir, strings[40])
            if (cmdlineFile.exists()) {
                val cmdletBytes = FileInputStream(cmdlineFile).readAllBytes()
                // Replacing NUL bytes with spaces joins the arguments into one string; for
                // example, the bytes "a\0-b\0" become "a -b ".
                val cmdlineFull = String(cmdletBytes ?: ByteArray(0), Charsets.UTF_8).replace('\u0000', ' ')
                for (matchKey in matches) {
                    if (cmdlineFull.d(matchKey)) {
                        W7.i.a("${strings[36]}${processDir.name}${strings[41]}$cmdlineFull")
                        return true
                    }
                }
            }
        }
        return false
    }

    fun cleanOldFiles() {
        @Suppress("TooGenericExceptionCaught")
        try {
            // A null listing is treated as an empty array.
            for (file in DataDirectory.directory.listFiles() ?: arrayOf()) {
                if (file.name.c(strings[9], true) || file.name.c(strings[42], true)) {
                    val currentEpochMillis = Instant.now()
                        .toEpochMilli()
                    val fileModifiedMillis = file.lastModified()
                    val diff = currentEpochMillis - fileModifiedMillis
                    // 1000 × 60 × 60 × 24 × 2 = 172,800,000 ms. A file modified 49 hours ago has a
                    // diff of 176,400,000 and is deleted; one modified exactly 48 hours ago is
                    // kept, because the test is strictly greater.
                    val twoDaysMs = 1000L * 60 * 60 * 24 * 2

                    if (diff > twoDaysMs) {
                        W7.i.a("${strings[46]}$file${strings[20]}")
                        // A failed delete only reaches W7.i.b, and the loop continues with the
                        // next file.
                        if (!file.delete()) {
                            W7.i.b("${strings[21]}$file${strings[35]}")
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Any Throwable from listing, reading timestamps or deleting ends the whole pass here
            // instead of reaching the caller.
            W7.i.c(e, strings[33])
        }
    }

    private fun decodeStringTable(): Array<String> {
        // The table has 51 slots; the second blob is written starting at the index where the first
        // blob stopped.
        val table = Array(51) { "" }
        val next = decodeBlob("", 69, table, 0)
        decodeBlob("", 56, table, next)
        return table
    }

    // Each blob is a run of chunks, every chunk after the first prefixed by its length.
    private fun decodeBlob(blob: String, key: Int, table: Array<String>, start: Int): Int {
        var count = start
        var chunkLength = 5
        var offset = -1
        do {
            // Incrementing before the substring skips each length character. The first chunk
            // covers offsets 0 to 4, blob[5] gives the next chunk length, and that chunk starts at
            // offset 6.
            offset++
            table[count++] = decodeChunk(key, blob.substring(offset, offset + chunkLength))
            offset += chunkLength
            if (offset < blob.length) {
                chunkLength = blob[offset].code
            }
        } while (offset < blob.length)
        // Returns the index just past the last slot filled.
        return count
    }

    private fun decodeChunk(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        // A one-character chunk gets an extra XOR with 0x19 before the per-position masks are
        // applied.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x19).toChar()
        }
        for (index in chars.indices) {
            // The masks repeat every seven characters, so index 8 uses the same mask as index 1,
            // which is 115.
            val mask = when (index % 7) {
                0 -> 57
                1 -> 115
                2 -> 82
                3 -> 114
                4 -> 102
                5 -> 29
                else -> 25
            }
            // Each character is XORed with key XOR mask; for key 69 at index 0 that gives 69 xor
            // 57 = 124.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
