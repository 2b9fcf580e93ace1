/*
 * Launches an external executable, gives it stdin, and passes its stdout and stderr to
 * caller-supplied loggers. Start failures and nonzero exit codes are reported through
 * ErrorThrower.fail. run prepares the environment through ProcessEnvironment, starts the process
 * with all three streams piped, and then starts one writer thread and two reader threads. It waits
 * for the process, with a bound if timeoutMillis is positive, and kills it if it is still alive.
 * Only then does it interrupt and join the helper threads and check the exit code. The string
 * table uses the same scheme as ProcessEnvironment's, with other keys and masks.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ErrorThrower
import com.jetbrains.toolbox.EnvironmentInfo
import com.jetbrains.toolbox.SerializableBase
import java.io.File
import java.io.InputStream
import java.lang.ProcessBuilder.Redirect.PIPE
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.tinylog.kotlin.Logger

object ProcessRunner {
    /**
     * Each launch takes the next value for its dialog name, so separate runs log under distinct
     * tags. The atomic increment keeps the values distinct across threads.
     */
    private val launchCounter = AtomicLong(42L)

    @JvmStatic
    var providers: Array<SerializableBase>? = null

    // Decoded string table
    private val strings: Array<String> =
        run {
            // The twenty-eight slots are filled by the same two-block chunk loop used in
            // ProcessEnvironment, here with keys 109 and 40.
            val elements = Array(28) { "" }

            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0007'.code
            var position = -1
            var key = 109
            var secondPart = false
            while (true) {
                position++
                elements[index++] = unscramble(key, prepare(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = data.length
                chunkLength = '\b'.code
                position = -1
                key = 40
                secondPart = true
            }

            elements
        }

    /**
     * Starts a daemon thread named kind-stream that runs block wrapped in AwaitedRunnable, and
     * blocks the caller until a permit is released on latch. Only that runnable is given the
     * latch. If the wait is interrupted, the error is logged and the new thread is interrupted,
     * but the thread is still returned so run can join it.
     */
    private fun startAwaitedThread(kind: String, stream: String, block: () -> Unit): Thread {
        val latch = Semaphore(0)

        return thread(start = true, isDaemon = true, name = kind + '-' + stream, block = AwaitedRunnable(latch, block, kind, stream)).apply {
            try {
                latch.acquire()
            } catch (e: InterruptedException) {
                Logger.c(e, strings[7] + kind + strings[20] + e.message)

                interrupt()
            }
        }
    }

    private fun startStreamThread(
        charset: Charset,
        id: String,
        stream: String,
        process: Process,
        getStream: (Process) -> InputStream,
        lineLogger: (String) -> Unit
    ): Thread =
        startAwaitedThread(id, stream,
            StreamReader(charset, lineLogger, getStream, process))

    private fun wrapLogger(label: String, id: String, lineLogger: (String) -> Unit): (String) -> Unit =
        LineLogger(label, id, lineLogger)

    fun run(
        executable: File,
        args: List<String>,
        workingDir: File?,
        stdin: ByteArray,
        environment: Map<String, String>,
        timeoutMillis: Long,
        stdoutLogger: (String) -> Unit = {},
        stderrLogger: (String) -> Unit = {}
    ) {
        Logger.info(strings[17]+executable+strings[10]+args.joinToString(""))

        val builder = ProcessBuilder()
        ProcessEnvironment.prepareEnvironment(builder, environment)
        if (workingDir != null) builder.directory(workingDir)

        // All three standard streams are piped and stderr is kept separate, so stdout and stderr
        // reach their own loggers.
        builder.redirectError(PIPE)
        builder.redirectInput(PIPE)
        builder.redirectOutput(PIPE)
        builder.redirectErrorStream(false)

        // The executable path becomes the first element of the command, followed by args.
        builder.command(executable.path, *args.toTypedArray())

        // If start fails, the failure is logged with the executable and its args, and
        // ErrorThrower.fail is given the original exception as cause.
        val process = try {
            builder.start()
        } catch (e: Throwable) {
            Logger.a(e, strings[25]+executable+strings[16]+args.joinToString("")+strings[9]+e.message)
            ErrorThrower.fail(strings[6]+e.message, e)
        }

        // This tag is used for thread names and log lines. On the first launch it is the
        // executable name with counter value 42.
        val dialogName = '[' + executable.name + strings[13] + launchCounter.andIncrement

        val charset = EnvironmentInfo.charset

        Logger.a(strings[7]+dialogName+strings[23]+charset+strings[1])

        // All three helpers start on their own daemon threads before the wait begins. Their list
        // order is the order used for interrupt and join below.
        val threads = listOf(
            startAwaitedThread(dialogName, strings[5], InputWriter(process, stdin)),
            startStreamThread(charset, dialogName, strings[22], process, { it.inputStream }, wrapLogger(dialogName, strings[19], stdoutLogger)),
            startStreamThread(charset, dialogName, strings[2], process, { it.errorStream }, wrapLogger(dialogName, strings[24], stderrLogger))
        )

        val exitValue: Int
        try {
            try {
                // A positive timeout bounds the wait, while zero or a negative value waits with no
                // limit. For example, with timeoutMillis 5000 and a child still running after 5 s,
                // waitFor returns false, which is only logged, and the forced destroy below then
                // ends the process.
                if (timeoutMillis > 0L) {
                    if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                        Logger.a(strings[3])
                    }
                } else {
                    process.waitFor()
                }
            } catch (e: Throwable) {
                Logger.c(e, strings[14]+e.message)
            }

            // Waiting after destroyForcibly makes sure the process has ended before exitValue is
            // read, since exitValue throws for a live process.
            if (process.isAlive) process.destroyForcibly().waitFor()

            exitValue = process.exitValue()
        } finally {
            // This block runs even if exitValue throws. Every thread is interrupted before any is
            // joined, so they can all stop together rather than one at a time.
            for (thread in threads) thread.interrupt()
            for (thread in threads) thread.join()
        }

        val exitCode = exitValue

        Logger.a(strings[7]+dialogName+strings[11]+exitCode)

        // A process killed after a timeout is judged like any other: a nonzero code is passed to
        // ErrorThrower.fail.
        if (exitCode != 0) {
            ErrorThrower.fail(strings[21]+exitCode)
        }
    }

    /**
     * Works as in ProcessEnvironment, except that single-character chunks are XORed with 0x57.
     */
    private fun prepare(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x57).toChar()
        }
        return chars
    }

    /**
     * The masks repeat every seven positions. For key 40 at index 0, the combined XOR is 40 xor
     * 126 = 86.
     */
    private fun unscramble(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 126
                1 -> 116
                2 -> 70
                3 -> 95
                4 -> 27
                5 -> 78
                else -> 87
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
