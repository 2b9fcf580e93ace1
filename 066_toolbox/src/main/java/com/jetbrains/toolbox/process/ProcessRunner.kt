/*
 * Runs an external executable with stdin, stdout and stderr all piped, and reports a non-zero exit
 * code as an exception. execute configures a ProcessBuilder, with the environment filled in by
 * ProcessEnvironment, and starts the process. It then starts three daemon helper threads: one
 * writes stdinContent and two feed stdout and stderr through PipeReaderTask into the handlers. It
 * waits for the process, with an optional timeout, forcibly kills it if it is still alive, and
 * interrupts and joins every helper thread before checking the exit code. Log texts come from the
 * strings table, which is built when the object is initialized.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.OsType
import com.jetbrains.toolbox.throwWithCause
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.tinylog.kotlin.Logger

object ProcessRunner {

    // Encoded string table, decoded once when the object is initialized
    private val strings: Array<String> = run {
        val ss = Array(28) { "" }
        var i = 0
        var s = ""
        var n = s.length
        var c = 9
        var key = 110
        var i1 = -1
        while (true) {
            i1++
            ss[i++] = decryptString(key, stringToChars(s.substring(i1, i1 + c)))
            i1 += c
            if (i1 < n) {
                c = s[i1].code
            } else if (key == 110) {
                // switch to the second encoded block
                s = ""
                n = s.length
                c = 7
                key = 49
                i1 = -1
            } else {
                break
            }
        }
        ss
    }

    /**
     * Counter appended to each run's identifier, so that repeated or concurrent runs of one
     * executable get distinct thread names and log ids; each execute call takes the current value
     * and increments it atomically.
     */
    private val idSequence = AtomicLong(42L)

    /**
     * Blocks until the process ends and its helper threads are joined; throws through
     * throwWithCause if the process cannot start or exits with a non-zero code.
     */
    fun execute(
        executable: File,
        arguments: List<String>,
        workingDirectory: File?,
        stdinContent: ByteArray,
        extraEnvironment: Map<String, String>,
        waitTimeMillis: Long,
        stdoutHandler: (String) -> Unit = { it.process() },
        stderrHandler: (String) -> Unit = { it.process() },
    ) {
        Logger.info("${strings[18]}$executable${strings[14]}${arguments.joinToString(separator = "")}")

        val processBuilder = ProcessBuilder()

        ProcessEnvironment.buildEnvironment(processBuilder, extraEnvironment)

        workingDirectory?.let { processBuilder.directory(it) }

        with(processBuilder) {
            // stderr stays separate from stdout so that each stream gets its own reader thread and
            // its own handler.
            redirectError(ProcessBuilder.Redirect.PIPE)
            redirectInput(ProcessBuilder.Redirect.PIPE)
            redirectOutput(ProcessBuilder.Redirect.PIPE)
            redirectErrorStream(false)
            command(executable.path, *arguments.toTypedArray())
        }

        // A start failure is logged and rethrown before any helper thread exists, so there is
        // nothing to clean up on this path.
        val process = try {
            processBuilder.start()
        } catch (e: Throwable) {
            Logger.a(
                e,
                "${strings[11]}$executable${strings[12]}${arguments.joinToString(separator = "")}${strings[8]}${e.message}"
            )
            throwWithCause("${strings[7]}${e.message}", e)
        }

        // With an executable named tool and a counter value of 42, the id is "[tool" followed by
        // strings[23] and "42".
        val id = "[${executable.name}${strings[23]}${idSequence.getAndIncrement()}"

        val charset = OsType.systemDefaultCharset()
        Logger.a("${strings[20]}$id${strings[3]}$charset${strings[16]}")

        val threads = listOf(
            startThread(
                identifier = id,
                name = strings[6],
                task = ProcessInputWriter(process, stdinContent),
            ),
            startPipeReader(
                charset = charset,
                streamIdentifier = id,
                processName = strings[2],
                process = process,
                pipeGetter = { it.inputStream },
                logger = wrapHandler(id, strings[9], stdoutHandler),
            ),
            startPipeReader(
                charset = charset,
                streamIdentifier = id,
                processName = strings[24],
                process = process,
                pipeGetter = { it.errorStream },
                logger = wrapHandler(id, strings[17], stderrHandler),
            ),
        )

        val exitValue = try {
            try {
                // Zero or a negative wait means waiting with no limit; a timeout is only logged,
                // and control falls through to the kill below.
                if (waitTimeMillis <= 0) {
                    process.waitFor()
                } else {
                    if (process.waitFor(waitTimeMillis, TimeUnit.MILLISECONDS).not()) {
                        Logger.a(strings[10])
                    }
                }
            } catch (throwable: Throwable) {
                // A failure while waiting, such as an interrupt, is logged and swallowed so that
                // the kill and the thread cleanup still run.
                Logger.c(throwable, "${strings[22]}${throwable.message}")
            }

            // Killing and then waiting for a live process ensures that exitValue() has an exit
            // code to return.
            if (process.isAlive) {
                process.destroyForcibly().waitFor()
            }

            process.exitValue()
        } finally {
            // Every thread is interrupted before any join, so one slow thread cannot delay the
            // interrupt to the others; the joins have no timeout.
            threads.forEach { thread -> thread.interrupt() }

            threads.forEach { thread -> thread.join() }
        }

        Logger.a("${strings[20]}$id${strings[21]}$exitValue")
        // This check runs only after the joins, so the handlers have already received all output
        // their reader threads delivered.
        if (exitValue != 0) {
            throwWithCause("${strings[15]}$exitValue")
        }
    }

    /**
     * The caller's handler always sees the line first; only when StaticConfig.isOnEAP is set is
     * the line also passed to process() inside a logging context tagged with the run id and stream
     * type.
     */
    private fun wrapHandler(identifier: String, type: String, handler: (String) -> Unit): (String) -> Unit {
        return {
            handler(it)
            withLoggingContext(mapOf("identifier" to identifier, "type" to type)) {
                if (StaticConfig.isOnEAP) it.process()
            }
        }
    }

    private fun startPipeReader(
        charset: Charset,
        streamIdentifier: String,
        processName: String,
        process: Process,
        pipeGetter: (Process) -> InputStream,
        logger: (String) -> Unit
    ): Thread {

        return startThread(
            identifier = streamIdentifier,
            name = processName,
            task = PipeReaderTask(
                charset = charset,
                logger = logger,
                pipeGetter = pipeGetter,
                process = process,
            ),
        )
    }

    /**
     * Starts a named daemon thread, so it does not keep the JVM alive, then blocks on a
     * zero-permit semaphore until ThreadStarterTask, which holds that semaphore, releases a
     * permit.
     */
    private fun startThread(identifier: String, name: String, task: () -> Unit): Thread {
        val threadInitSemaphore = Semaphore(0)
        val thread = thread(
            start = true,
            isDaemon = true,
            name = "$identifier-$name",
            block = ThreadStarterTask(threadInitSemaphore, task, identifier, name),
        )

        try {
            threadInitSemaphore.acquire()
        } catch (e: InterruptedException) {
            // If this wait is interrupted, the new thread is interrupted too, but it is still
            // returned so that execute can interrupt and join it later.
            Logger.c(e, "${strings[20]}$identifier${strings[19]}${e.message}")
            thread.interrupt()
        }
        return thread
    }

    private fun stringToChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x49).toChar()
        }
        return cs
    }

    /**
     * Each char is XORed with key XORed with a per-position value that repeats every seven
     * positions; the result is interned.
     */
    private fun decryptString(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            cs[index] = (cs[index].code xor (key xor when (index % 7) {
                0 -> 111
                1 -> 22
                2 -> 120
                3 -> 36
                4 -> 71
                5 -> 127
                else -> 73
            })).toChar()
        }
        return String(cs).intern()
    }
}
