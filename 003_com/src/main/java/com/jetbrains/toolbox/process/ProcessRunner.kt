/*
 * Runs an external executable with the given arguments, working directory and environment, and
 * blocks until it ends. It starts three daemon threads: one writes the input bytes to the child's
 * stdin, and two read stdout and stderr line by line into the caller's callbacks. It then waits
 * for the child, with an optional timeout, and force-kills it if it is still alive. Afterwards it
 * interrupts and joins all three threads, logs the exit code and throws through throwWrapped on
 * any non-zero exit. Log texts come from the shared strings table, and run ids come from the
 * shared counter.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.throwWrapped
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.tinylog.a.W7

object ProcessRunner {

    // The string table is kept XOR-encoded in two packed blobs and decoded on first use of the object
    private val strings: Array<String> = run {
        val decoded = arrayOfNulls<String>(28)
        // The table has 28 slots, and the second blob fills them from the index the first call
        // returns, so these two calls must keep this order.
        val next = decodeBlob("", 2, 117, decoded, 0)
        decodeBlob("", 25, 42, decoded, next)
        @Suppress("UNCHECKED_CAST")
        decoded as Array<String>
    }

    /**
     * getAndIncrement makes the first run's id end in 42 and the next in 43, so concurrent runs
     * get distinct ids.
     */
    private val processCounter = AtomicLong(42)

    /**
     * A timeout of zero or less waits with no limit. On exit code 0 it returns normally;
     * otherwise, and when the start fails, it throws.
     */
    fun execute(
        executable: File,
        arguments: List<String>,
        directory: File?,
        input: ByteArray,
        environment: Map<String, String>,
        timeout: Long,
        stdoutLogger: (String) -> Unit = {},
        stderrLogger: (String) -> Unit = {}
    ) {
        W7.i.b(strings[15] + executable + strings[1] + arguments.joinToString(""))
        val builder = ProcessBuilder()
        ProcessEnvironment.buildEnvironment(builder, environment)
        if (directory != null) {
            builder.directory(directory)
        }
        builder.redirectError(ProcessBuilder.Redirect.PIPE)
        builder.redirectInput(ProcessBuilder.Redirect.PIPE)
        builder.redirectOutput(ProcessBuilder.Redirect.PIPE)
        // Stderr stays a separate pipe, so each pump gets its own stream and its own logger.
        builder.redirectErrorStream(false)
        builder.command(executable.path, *arguments.toTypedArray())
        val process = try {
            builder.start()
        } catch (e: Throwable) {
            W7.i.a(e, strings[7] + executable + strings[13] + arguments.joinToString("") + strings[9] + e.message)
            throwWrapped(strings[26] + e.message, e)
        }
        // For an executable named tool on the first run, the id is "[tool" plus strings[0] plus
        // 42.
        val id = "[" + executable.name + strings[0] + processCounter.getAndIncrement()
        val charset = PlatformInfo.getCharset()
        W7.i.a(strings[7] + id + strings[20] + charset + strings[25])
        val stdin = startNamedThread(id, strings[6]) {
            // use closes stdin after the write, so a child reading to end of input can finish.
            process.outputStream.use { it.write(input) }
        }
        val stdoutPump = charset.pumpStreamToUser(id, strings[21], process, { inputStream }, wrapLineHandler(id, strings[23], stdoutLogger))
        val stderrPump = charset.pumpStreamToUser(id, strings[4], process, { errorStream }, wrapLineHandler(id, strings[3], stderrLogger))
        val pumpThreads = listOf(stdin, stdoutPump, stderrPump)
        val exitCode = try {
            try {
                if (timeout > 0) {
                    // An expired timeout is only logged here; the isAlive check below is what
                    // stops the child.
                    if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                        W7.i.a(strings[18])
                    }
                } else {
                    process.waitFor()
                }
            } catch (processInterruptedException: Throwable) {
                W7.i.c(processInterruptedException, strings[14] + processInterruptedException.message)
            }
            // Interruption is logged and not rethrown, so a still-running child is killed here
            // before exitValue, which would throw on a live process.
            if (process.isAlive) {
                process.destroyForcibly().waitFor()
            }
            process.exitValue()
        } finally {
            // Joining every thread in finally means no logger callback runs after execute returns
            // or throws.
            for (thread in pumpThreads) {
                thread.interrupt()
            }
            for (thread in pumpThreads) {
                thread.join()
            }
        }
        W7.i.a(strings[7] + id + strings[12] + exitCode)
        if (exitCode != 0) {
            throwWrapped(strings[5] + exitCode)
        }
    }

    /**
     * The semaphore makes the caller wait until the new thread has begun running. If the caller is
     * interrupted while waiting, it interrupts the new thread but still returns it.
     */
    private fun startNamedThread(processName: String, threadName: String, proc: () -> Unit): Thread {
        val preSuccess = Semaphore(0)
        val thread = thread(start = true, isDaemon = true, name = "$processName-$threadName") {
            preSuccess.release()
            proc()
        }
        try {
            preSuccess.acquire()
        } catch (initException: InterruptedException) {
            W7.i.c(initException, strings[19] + processName + strings[16] + initException.message)
            thread.interrupt()
        }
        return thread
    }

    private fun Charset.pumpStreamToUser(processName: String, name: String, process: Process, getter: Process.() -> InputStream, consumer: (String) -> Unit): Thread {
        val charset = this
        return startNamedThread(processName, name) {
            // Each line reaches the consumer without its terminator, and the reader is closed once
            // the stream ends.
            process.getter().bufferedReader(charset).forEachLine(consumer)
        }
    }

    private fun wrapLineHandler(processName: String, streamName: String, consumer: (String) -> Unit): (String) -> Unit {
        return { line -> consumer(line) }
    }

    /**
     * The first chunk starts at index 0 with the given length. The character after each chunk
     * gives the next chunk's length, and the chunk begins right after it. With firstLength 2, the
     * chunk is chars 0–1, the length is at 2 and the next chunk starts at 3. Returns the next free
     * slot in target.
     */
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var index = start
        var chunkLength = firstLength
        var position = -1
        while (true) {
            position++
            target[index++] = decode(key, toChars(blob.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= blob.length) {
                return index
            }
            // Each following chunk is prefixed with its length
            chunkLength = blob[position].code
        }
    }

    private fun toChars(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            // One-character chunks get this extra XOR before decode applies its own.
            chars[0] = (chars[0].code xor 0x6c).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles every 7 characters. For key 117, index 0 XORs with 117 xor 60 = 73.
            val mask = when (i % 7) {
                0 -> 60
                1 -> 20
                2 -> 27
                3 -> 125
                4 -> 21
                5 -> 50
                else -> 108
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
