/*
 * Runs an external executable to completion, writing a byte array to its stdin and passing its
 * stdout and stderr line by line to consumers that log them. run builds the ProcessBuilder with a
 * patched environment and piped streams, then starts one writer thread and two reader daemon
 * threads. It then waits, with an optional timeout, and force-kills a process that is still
 * running. Every thread is interrupted and joined before the exit code is checked. Log text comes
 * from a string table built at object initialisation, and a shared counter tags each run with a
 * cookie.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.throwPlatformError
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.tinylog.a.W8

object Constants {
    // String table decoded at class initialisation
    private val strings: Array<String> = decodeStrings()
    /**
     * Incremented once per run, so the first run's cookie carries 42 and the next carries 43,
     * keeping log lines and thread names apart.
     */
    private val counter = AtomicLong(42)

    fun run(
        terminalExecutable: File,
        arguments: List<String>,
        workingDir: File?,
        inputStream: ByteArray,
        environment: Map<String, String>,
        timeoutInMs: Long,
        outputLineConsumer: (String) -> Unit = {},
        errorLineConsumer: (String) -> Unit = {}
    ) {
        W8.i.b("${strings[2]}$terminalExecutable${strings[3]}${arguments.joinToString("")}")
        val pb = ProcessBuilder()
        EnvironmentPatcher.applyEnvironment(pb, environment)

        if (workingDir != null) {
            pb.directory(workingDir)
        }

        pb.redirectError(ProcessBuilder.Redirect.PIPE)
        pb.redirectInput(ProcessBuilder.Redirect.PIPE)
        pb.redirectOutput(ProcessBuilder.Redirect.PIPE)
        pb.redirectErrorStream(false)

        pb.command(terminalExecutable.path, *arguments.toTypedArray())
        val process: Process = try {
            pb.start()
        } catch (e: Throwable) {
            W8.i.a(e, "${strings[20]}$terminalExecutable${strings[7]}${arguments.joinToString("")}${strings[21]}${e.message}")
            throwPlatformError("${strings[9]}${e.message}", e)
        }

        val processCookie = "[${terminalExecutable.name}${strings[27]}${counter.getAndIncrement()}"

        val encoding = PlatformInfo.defaultCharset

        W8.i.a("${strings[16]}$processCookie${strings[18]}$encoding${strings[0]}")

        // The writer closes the process stdin through use after writing, so the child sees end of
        // input.
        val threads = listOf(
            startOutputThread(processCookie, strings[10]) {
                process.outputStream.use { it.write(inputStream) }
            },
            startStreamThread(
                encoding,
                processCookie,
                strings[24],
                process,
                { it.inputStream },
                lineLogger(processCookie, strings[19], outputLineConsumer)
            ),
            startStreamThread(
                encoding,
                processCookie,
                strings[25],
                process,
                { it.errorStream },
                lineLogger(processCookie, strings[15], errorLineConsumer)
            )
        )

        val exitCode = try {
            try {
                // A timeout of zero or less waits without limit; when a positive timeout expires,
                // only a log line is written here and the kill below ends the process.
                if (timeoutInMs > 0) {
                    if (!process.waitFor(timeoutInMs, TimeUnit.MILLISECONDS)) {
                        W8.i.a(strings[12])
                    }
                } else {
                    process.waitFor()
                }
            } catch (e: Throwable) {
                W8.i.c(e, "${strings[5]}${e.message}")
            }
            if (process.isAlive) {
                // Waiting after destroyForcibly lets exitValue succeed instead of throwing for a
                // process that has not yet ended.
                process.destroyForcibly().waitFor()
            }
            process.exitValue()
        } finally {
            // Runs in finally, so no worker thread outlives run even when exitValue throws.
            threads.forEach { thread ->
                thread.interrupt()
            }
            threads.forEach { thread ->
                thread.join()
            }
        }

        W8.i.a("${strings[16]}$processCookie${strings[26]}$exitCode")

        // A non-zero exit code is raised as a platform error only after the result has been
        // logged.
        if (exitCode != 0) {
            throwPlatformError("${strings[14]}$exitCode")
        }
    }

    /**
     * Starts a named daemon thread and blocks until its body begins. Exceptions from the workload
     * are logged and swallowed, so a failing stream never propagates to run.
     */
    private fun startOutputThread(cookie: String, name: String, workload: () -> Unit): Thread {
        val semaphore = Semaphore(0)
        val releasingWorkload: () -> Unit = {
            try {
                // Released before the workload runs, so the starter is not held up by a long write
                // or read.
                semaphore.release()
                workload()
            } catch (e: Throwable) {
                W8.i.c(e, "$cookie $name: ${e.message}")
            }
        }
        val thread = thread(
            start = true,
            isDaemon = true,
            name = "$cookie-$name",
            block = releasingWorkload
        )
        try {
            semaphore.acquire()
        } catch (e: InterruptedException) {
            W8.i.c(e, "${strings[16]}$cookie${strings[17]}${e.message}")
            thread.interrupt()
        }
        return thread
    }

    private fun startStreamThread(
        encoding: Charset,
        cookie: String,
        threadName: String,
        process: Process,
        provider: (Process) -> InputStream,
        lineConsumer: (String) -> Unit
    ): Thread {
        // Reads the selected process stream in the given charset and hands every line to the
        // consumer until end of stream.
        return startOutputThread(cookie, threadName) {
            provider(process).bufferedReader(encoding).forEachLine(lineConsumer)
        }
    }

    private fun lineLogger(cookie: String, streamName: String, lineConsumer: (String) -> Unit): (String) -> Unit {
        return { line ->
            W8.i.a("$cookie $streamName: $line")
            lineConsumer(line)
        }
    }

    /**
     * Fills a fixed 28-entry table by walking an encoded string chunk by chunk and unmasking each
     * chunk with the current key. When the first block ends, it switches once to a second block
     * with a different key and starting chunk length. It stops when that block ends.
     */
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(28)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 17
        var position = -1
        var key = 63
        while (true) {
            position++
            result[count++] = unmask(key, toChars(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                // After the first chunk, the character following each chunk holds the next chunk's
                // length as its code.
                chunkLength = encoded[position].code
            } else if (key == 63) {
                // the second block is masked with another key
                encoded = ""
                length = encoded.length
                chunkLength = 19
                position = -1
                key = 13
            } else {
                break
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    /**
     * Only a single-character chunk gets an extra xor with 0x70 before unmasking.
     */
    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x70).toChar()
        }
        return chars
    }

    /**
     * XORs each character with the key combined with a mask that cycles every seven positions, so
     * index 8 reuses the mask of index 1. Results are interned.
     */
    private fun unmask(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 41
                1 -> 111
                2 -> 40
                3 -> 81
                4 -> 115
                5 -> 104
                else -> 112
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
