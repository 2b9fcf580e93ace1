/*
 * Launches an external program with extra environment variables, an optional working directory and
 * bytes for its standard input, then waits for it and treats a non-zero exit code as fatal.
 * `execute` starts three daemon threads: one writes stdin, and two read stdout and stderr line by
 * line into caller-supplied loggers. It then waits for the process, kills it if it is still alive,
 * and interrupts and joins the threads. The log and dialog texts come from a table that is built
 * once by XOR-decoding length-prefixed segments. A non-null `helpers` array changes how `execute`
 * waits and how it stops threads.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.BaseRequest
import com.jetbrains.toolbox.Capabilities
import com.jetbrains.toolbox.Dialogs
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object ProcessRunner {
    /**
     * Set from outside through `setHelpers`; `execute` only checks whether it is null.
     */
    private var helpers: Array<BaseRequest>? = null

    // Message texts are kept encoded and decoded once when the object is initialized
    private val strings: Array<String> = decodeStrings()
    /**
     * Supplies a distinct numeric suffix for each process's debug name, starting at 42 and growing
     * by one per `execute` call.
     */
    private val counter: AtomicLong = AtomicLong(42)

    @JvmStatic
    fun setHelpers(newHelpers: Array<BaseRequest>?) {
        helpers = newHelpers
    }

    @JvmStatic
    fun getHelpers(): Array<BaseRequest>? {
        return helpers
    }

    /**
     * Blocks until the process ends or the wait gives up. A start failure or a non-zero exit is
     * reported through `Dialogs.showFatalError`, not by a return value.
     */
    fun execute(fileToExecute: File, args: List<String>, directory: File?, stdin: ByteArray, extraEnv: Map<String, String>, timeoutMillis: Long,
                stdoutLogger: (String) -> Unit = NonNullStringConsumer.instance,
                stderrLogger: (String) -> Unit = NonNullStringConsumerAlt.instance) {
        val s = strings
        val h = helpers
        Logger.info(s[13] + fileToExecute + s[16] + args.joinToString(""))

        val processBuilder = ProcessBuilder()
        with(ProcessEnvironment) { processBuilder.applyEnvironment(extraEnv) }
        directory?.let { processBuilder.directory(it) }
        processBuilder.redirectError(ProcessBuilder.Redirect.PIPE)
        processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)
        processBuilder.redirectOutput(ProcessBuilder.Redirect.PIPE)
        processBuilder.redirectErrorStream(false)
        // The executable path must come first in the command list, followed by the arguments in
        // order.
        processBuilder.command(fileToExecute.path, *args.toTypedArray())
        val process: Process = try {
            processBuilder.start()
        } catch (e: Throwable) {
            Logger.a(e, s[2] + fileToExecute + s[7] + args.joinToString("") + s[20] + e.message)
            Dialogs.showFatalError(s[8] + e.message, e)
        }
        val processDebugName = "[" + fileToExecute.name + s[22] + counter.getAndIncrement()
        val charsetName = Capabilities.charset
        Logger.a(s[2] + processDebugName + s[11] + charsetName + s[3])

        // All three pipes are serviced before waiting begins, so a child that fills its stdout or
        // stderr buffer, or waits for stdin, is not left blocked while `execute` waits.
        val threads = listOf(
                startNamedThread(processDebugName, s[5], ProcessStdinWriter(process, stdin)),
                startStreamThread(charsetName, processDebugName, s[19], process, ProcessInputStreamGetter.instance, createLineLogger(processDebugName, s[24], stdoutLogger)),
                startStreamThread(charsetName, processDebugName, s[4], process, ProcessStderrGetter.instance, createLineLogger(processDebugName, s[14], stderrLogger))
        )
        val result = try {
            try {
                // A non-positive timeout means waiting with no limit. The timed wait then runs
                // only when a timeout is positive or helpers are set; after an unbounded wait it
                // returns at once. An expired timeout is only logged.
                if (timeoutMillis <= 0) {
                    process.waitFor()
                }
                if (timeoutMillis > 0 || h != null) {
                    if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                        Logger.a(s[23])
                    }
                }
            } catch (e: Throwable) {
                Logger.c(e, s[18] + e.message)
            }

            // A process still running after the wait, for example on timeout, is killed and reaped
            // so that `exitValue` cannot throw.
            if (process.isAlive) {
                process.destroyForcibly().waitFor()
            }
            process.exitValue()
        } finally {
            // Reader and writer threads are interrupted and then joined. When helpers are set,
            // each loop stops after the first thread, the stdin writer.
            for (thread in threads) {
                thread.interrupt()
                if (h != null)
                    break
            }
            for (thread in threads) {
                thread.join()
                if (h != null)
                    break
            }
        }
        Logger.a(s[2] + processDebugName + s[21] + result)
        if (result != 0) {
            Dialogs.showFatalError(s[10] + result)
        }
    }

    /**
     * The thread is a daemon that starts immediately. The semaphore has no permits, so `acquire`
     * blocks until the task releases one; if the caller is interrupted while waiting, the new
     * thread is interrupted too.
     */
    private fun startNamedThread(threadName: String, name: String, task: () -> Unit): Thread {
        val s = strings
        val semaphore = Semaphore(0)
        val thread = thread(true, true, name = "$threadName-$name",
                          block = ProcessThreadTask(semaphore, task, threadName, name)
        )
        try {
            semaphore.acquire()
        } catch (e: InterruptedException) {
            Logger.c(e, s[1] + threadName + s[15] + e.message)
            thread.interrupt()
        }
        return thread
    }

    private fun createLineLogger(processName: String, loggerName: String, onLineLogged: (String) -> Unit): (String) -> Unit = LineLoggerFactory(processName, loggerName, onLineLogged)

    private fun startStreamThread(charset: Charset,
                                  processName: String,
                                  name: String,
                                  process: Process,
                                  streamExtractor: (Process) -> InputStream,
                                  lineLogger: (String) -> Unit
    ): Thread = startNamedThread(processName, name, StreamTask(charset, lineLogger, streamExtractor, process))

    /**
     * The second segment fills the table from the index where the first one stopped.
     */
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(28)
        val count = decodeSegment("", 52, 66, table, 0)
        decodeSegment("", 5, 23, table, count)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    // Each entry is prefixed by its length; the first entry's length is given separately
    private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var position = -1
        // `position` starts at -1, so the first entry begins at 0. After each entry, the character
        // at `position` holds the next length, and the pre-increment skips it. For example, with
        // firstLength 3, the entry spans 0–2, index 3 holds length L, and the next entry spans 4
        // to 3+L.
        while (true) {
            position++
            table[count++] = decodeChars(key, prepareChars(data.substring(position, position + length)))
            position += length
            if (position >= data.length) {
                return count
            }
            length = data[position].code
        }
    }

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        // One-character entries get an extra XOR with 0x27 before the common decoding step.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x27).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Each character is XORed with the key combined with a salt picked by its index modulo
            // 7, so the salts repeat every seven characters.
            val salt = when (i % 7) {
                0 -> 11
                1 -> 3
                2 -> 38
                3 -> 36
                4 -> 60
                5 -> 27
                else -> 39
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
