/*
 * Runs an external program, writes a byte array to its standard input and passes each line of its
 * standard output and error to callbacks, then fails if the exit code is not zero. runProcess
 * starts three daemon threads through startNamedThread: one writer and two line readers built by
 * startPipeThread. It then waits, with an optional timeout, and kills the process if it is still
 * alive. The threads are interrupted and joined in a finally block before the exit code is
 * checked. The process counter and the message table are shared by every call.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ErrorThrower
import com.jetbrains.toolbox.SystemInfo
import org.tinylog.a.W9
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

public object ProcessRunner {

    // Log and error message texts, stored in encoded form
    private val messages: Array<String?> = decodeMessages()

    /**
     * getAndIncrement is used, so the first process name gets 42, the next 43, and so on, which
     * keeps thread names distinct across concurrent runs.
     */
    private val s_processIdCounter = AtomicLong(42)

    private fun startNamedThread(processName: String, threadNameSuffix: String, body: () -> Unit): Thread {
        // The semaphore starts with no permits, so the caller blocks until the new thread has
        // begun running its body.
        val gate = Semaphore(0)
        val thread = thread(start = true, isDaemon = true, name = "$processName-$threadNameSuffix") {
            gate.release()
            body()
        }
        try {
            gate.acquire()
        } catch (interrupted: InterruptedException) {
            W9.i.c(interrupted, "${messages[4]}$processName${messages[10]}${interrupted.message}")
            thread.interrupt()
        }
        return thread
    }

    /**
     * Each line is logged with the process name and stream kind before the caller's callback sees
     * it.
     */
    private fun createLineHandler(sourceName: String, lineKind: String, callback: (String) -> Unit): (String) -> Unit = { line ->
        W9.i.a("[$sourceName] $lineKind line: $line")
        callback(line)
    }

    private fun startPipeThread(
        charset: Charset,
        processName: String,
        streamKind: String,
        process: Process,
        streamSelector: Process.() -> InputStream,
        lineHandler: (String) -> Unit
    ): Thread {
        return startNamedThread(processName, streamKind, {
            val stream = process.streamSelector()
            // forEachLine keeps reading until the process closes this pipe, then closes the
            // reader.
            stream.bufferedReader(charset).forEachLine { line -> lineHandler(line) }
        })
    }

    fun runProcess(
        executable: File,
        arguments: List<String>,
        workingDirectory: File?,
        input: ByteArray,
        environment: Map<String, String>,
        timeoutMs: Long,
        onStdLine: (String) -> Unit = {},
        onErrLine: (String) -> Unit = {}
    ) {
        W9.i.b("${messages[2]}$executable${messages[25]}${arguments.joinToString("")}")

        val pb = ProcessBuilder()
        ProcessEnvironment.buildEnvironment(pb, environment)
        workingDirectory?.let(pb::directory)
        pb.redirectError(ProcessBuilder.Redirect.PIPE)
        pb.redirectInput(ProcessBuilder.Redirect.PIPE)
        pb.redirectOutput(ProcessBuilder.Redirect.PIPE)
        // Standard error is kept separate so that each stream reaches its own callback.
        pb.redirectErrorStream(false)
        pb.command(executable.path, *arguments.toTypedArray())
        val process = try {
            pb.start()
        } catch (e: Throwable) {
            W9.i.a(e, "${messages[16]}$executable${messages[3]}${arguments.joinToString("")}${messages[11]}${e.message}")
            // throwWrapped never returns here, because process must be typed as Process.
            ErrorThrower.throwWrapped("${messages[8]}${e.message}", e)
        }

        val processName = "[${executable.name}${messages[12]}${s_processIdCounter.andIncrement}"

        val charset = SystemInfo.getCharset()
        W9.i.a("${messages[16]}$processName${messages[21]}$charset${messages[9]}")

        val threads = listOf(
            startNamedThread(processName, messages[6]!!, { // feeds the input bytes to the process
                // Closing standard input after the write signals end of input; a program that
                // reads to the end would otherwise wait forever.
                process.outputStream.use { stdin ->
                    stdin.write(input)
                    stdin.flush()
                }
            }),
            startPipeThread(
                charset,
                processName,
                messages[5]!!,
                process,
                { this.inputStream },
                createLineHandler(processName, messages[14]!!, onStdLine)
            ),

            startPipeThread(
                charset,
                processName,
                messages[24]!!,
                process,
                { this.errorStream },
                createLineHandler(processName, messages[7]!!, onErrLine)
            )
        )

        val exitValue = try {
            try {
                // A timeout of zero or less waits without limit; an expired timeout is only
                // logged.
                if (timeoutMs <= 0) {
                    process.waitFor()
                } else {
                    val processCompleted = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
                    if (!processCompleted) {
                        W9.i.a(messages[0])
                    }
                }
            } catch (e: Throwable) {
                // Errors while waiting are logged rather than rethrown, so cleanup and the exit
                // check still run.
                W9.i.c(e, "${messages[15]}${e.message}")
            }

            // Killing and waiting first ensures exitValue has a value to return instead of
            // throwing.
            if (process.isAlive) {
                process.destroyForcibly().waitFor()
            }

            process.exitValue()
        } finally {
            threads.forEach { it.interrupt() }
            // Joining means every callback has finished before runProcess returns or throws.
            threads.forEach { it.join() }
        }
        W9.i.a("${messages[16]}$processName${messages[22]}$exitValue")
        // Thrown only after the joins, so callers have seen all output lines first.
        if (exitValue != 0) ErrorThrower.throwWrapped("${messages[13]}$exitValue")
    }

    // Rebuilds the message table from its two encoded chunk sequences
    private fun decodeMessages(): Array<String?> {
        // Fills table slots in order from two chunk sequences, each with its own first chunk
        // length and key. After each chunk, the character that follows gives the next chunk's
        // length. The loop ends when the second sequence runs out.
        val table = arrayOfNulls<String>(28)
        var count = 0
        var encoded = ""
        var encodedLength = "".length
        var chunkLength = '!'.code
        var offset = -1
        var key = 31
        var secondPart = false
        while (true) {
            offset++
            table[count++] = unmask(key, scramble(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < encodedLength) {
                chunkLength = encoded[offset].code
                continue
            }
            if (secondPart) {
                break
            }
            secondPart = true
            encoded = ""
            encodedLength = "".length
            chunkLength = 8
            offset = -1
            key = 65
        }
        return table
    }

    private fun scramble(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only a one-character chunk is changed, by XOR with a constant; longer chunks pass
        // through as they are.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x79).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask depends on the index mod 7, so masks repeat every seven characters; each
            // character is XORed with key xor mask.
            val mask = when (index % 7) {
                0 -> 103
                1 -> 4
                2 -> 103
                3 -> 111
                4 -> 6
                5 -> 57
                else -> 121
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
