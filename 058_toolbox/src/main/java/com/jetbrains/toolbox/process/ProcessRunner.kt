/*
 * Starts an external command with stdin, stdout and stderr all piped, writes a byte array to its
 * stdin on one thread and hands stdout and stderr lines to callbacks on two others, then waits for
 * it and fails on a nonzero exit code. runProcess builds the ProcessBuilder, starts the process,
 * numbers it from a shared counter, and spawns its helper threads through startNamedThread, which
 * returns only once each thread is running. A process still alive after the wait is forcibly
 * destroyed, and the helpers are interrupted and joined in a finally block before the exit code is
 * checked. Message text comes from a string table built once when the object initializes.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.fail
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.tinylog.a.W7

object ProcessRunner {

    @JvmStatic
    var tag: String? = ""

    private val strings: Array<String> = decodeStrings()

    /**
     * Shared by all calls: getAndIncrement gives each started process its own number, so the first
     * is 42, the next 43, and so on.
     */
    private val nextId = AtomicLong(42)

    fun runProcess(
        cmd: File,
        args: List<String>,
        workDir: File?,
        stdIn: ByteArray,
        env: Map<String, String>,
        timeoutMs: Long,
        stdoutLineCallback: (String) -> Unit = NullCheckStringAction,
        stdErrLineCallback: (String) -> Unit = NullCheckStringConsumer
    ) {
        // Read once, so the wait and cleanup branches below all see the same value for this run
        // even if tag changes meanwhile.
        val nextTag = tag
        W7.b(strings[15] + cmd + strings[12] + args.joinToString(""))
        val builder = ProcessBuilder()
        ProcessEnvironment.configure(builder, env)
        if (workDir != null) builder.directory(workDir)
        builder.redirectError(ProcessBuilder.Redirect.PIPE)
        builder.redirectInput(ProcessBuilder.Redirect.PIPE)
        builder.redirectOutput(ProcessBuilder.Redirect.PIPE)
        builder.redirectErrorStream(false)
        builder.command(cmd.path, *args.toTypedArray())
        val process: Process
        try {
            process = builder.start()
        } catch (e: Throwable) {
            val msg = strings[5] + cmd + strings[23] + args.joinToString("") + strings[10] + e.message
            W7.a(e, msg)
            // fail must not return normally here, because process is a val that is only definitely
            // assigned when start succeeds.
            fail(strings[0] + e.message, e)
        }
        // For a command file named git and a counter at 42, the id starts with "[git", then a
        // table string, then 42.
        val processId = "[" + cmd.name + strings[8] + nextId.getAndIncrement()

        val charSet = PlatformInfo.getCharset()
        W7.a(strings[1] + processId + strings[24] + charSet + strings[14])
        // The stdin writer thread is already running before either reader thread is created.
        val stdInThread = startNamedThread(processId, strings[20], StdinWriter(process, stdIn))
        val stdOut = startStreamThread(charSet, processId, strings[26], process,
            ProcessInputStreamGetter,
            createLineHandler(processId, strings[16], stdoutLineCallback))
        val stdErr = startStreamThread(charSet, processId, strings[2], process,
            ProcessErrorStreamGetter,
            createLineHandler(processId, strings[17], stdErrLineCallback))

        val allThreads = listOf(stdInThread, stdOut, stdErr)

        val exitCode: Int
        try {
            try {
                if (timeoutMs <= 0) {
                    process.waitFor()
                }
                if (timeoutMs > 0 || nextTag == null) {
                    if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                        W7.a(strings[21])
                    }
                }
            } catch (e: Throwable) {
                W7.c(e, strings[13] + e.message)
            }

            // A wait that timed out or threw can leave the process running; killing it and waiting
            // keeps exitValue from throwing IllegalThreadStateException.
            if (process.isAlive) {
                process.destroyForcibly().waitFor()
            }

            exitCode = process.exitValue()
        } finally {
            // Threads are interrupted first and joined afterwards, each in stdin, stdout, stderr
            // order.
            for (thread in allThreads) {
                thread.interrupt()
                if (nextTag == null) break
            }
            for (thread in allThreads) {
                thread.join()
                if (nextTag == null) break
            }
        }

        W7.a(strings[1] + processId + strings[6] + exitCode)
        // A zero exit code returns normally; any other code goes to fail with the code appended.
        if (exitCode != 0) {
            fail(strings[3] + exitCode)
        }
    }

    /**
     * Threads are started at once as daemons, so they do not keep the JVM alive. The semaphore has
     * no permits, so acquire blocks until the new thread releases one just before its task runs.
     * If that wait is interrupted, the thread is interrupted too and still returned.
     */
    private fun startNamedThread(processId: String, threadName: String, task: () -> Unit): Thread {
        val latch = Semaphore(0)
        val thread = thread(true, true, name = "$processId-$threadName") {
            latch.release()
            task()
        }

        try {
            latch.acquire()
        } catch (e: InterruptedException) {
            W7.c(e, strings[1] + processId + strings[11] + e.message)
            thread.interrupt()
        }

        return thread
    }

    private fun startStreamThread(
        charSet: Charset,
        processId: String,
        threadName: String,
        process: Process,
        streamGetter: (Process) -> InputStream,
        lineCallback: (String) -> Unit
    ): Thread {
        val processStreamTask = StreamReaderTask(charSet, lineCallback, streamGetter, process)
        return startNamedThread(processId, threadName, processStreamTask)
    }

    private fun createLineHandler(
        processId: String,
        processDisplayName: String,
        lineCallback: (String) -> Unit
    ): (String) -> Unit = LineCallbackWrapper(processId, processDisplayName, lineCallback)

    // Decodes the obfuscated string table from its two encoded blocks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Fills 28 slots from two blocks: the first entry of each block has a fixed length (25,
        // then 6), and each later length is read from the character just before that entry.
        val result = arrayOfNulls<String>(28)
        var count = 0
        var data = ""
        var key = 91
        var length = 25
        var index = 0
        var lastBlock = false
        while (true) {
            result[count++] = decode(key, flipSingleChar(data.substring(index, index + length)))
            index += length
            if (index < data.length) {
                length = data[index].toInt()
                index++
                continue
            }
            if (lastBlock) break
            lastBlock = true
            data = ""
            key = 35
            length = 6
            index = 0
        }
        return result as Array<String>
    }

    /**
     * Only a one-character input gets this extra xor; longer input is returned unchanged.
     */
    private fun flipSingleChar(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x5e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 characters, so index 8 uses the same mask as index 1, which
            // is 84.
            val mask = when (i % 7) {
                0 -> 92
                1 -> 84
                2 -> 101
                3 -> 27
                4 -> 17
                5 -> 67
                else -> 94
            }
            chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
