/*
 * Runs an external executable to completion, logs what it does and reports a start failure or a
 * nonzero exit code through Failures.failWith. The environment comes from ProcessEnvironment, and
 * all three standard streams are piped. Each stream is served by its own daemon thread: one writes
 * the given stdin bytes, and two pump stdout and stderr into line loggers. After the process ends
 * or is killed, those threads are interrupted and joined. Log texts are built from the strings
 * table, which is filled once when the object is initialized.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.Charsets
import com.jetbrains.toolbox.Failures
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.tinylog.kotlin.Logger

object ProcessRunner {

    var path: String? = ""
    private val strings: Array<String> = decodeStrings()
    /**
     * Each run takes the next number for its thread and log names, so the first run is tagged 42
     * and the next 43, even across threads.
     */
    private val processCounter = AtomicLong(42L)

    // Message texts are kept scrambled and decoded once when the object is initialized.
    private fun decodeStrings(): Array<String> {
        val decoded = ArrayList<String>(28)
        decodeBlob("", 5, 73, decoded)
        decodeBlob("", 8, 46, decoded)
        return decoded.toTypedArray()
    }

    // Each entry is preceded by a char holding its length; the first length is given.
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var length = firstLength
        var index = -1
        while (true) {
            // Skips the length char before each entry; with firstLength 5 the first entry is chars
            // 0 to 4, the length then sits at index 5 and the next entry starts at 6.
            index++
            out.add(unscramble(key, flipSingle(blob.substring(index, index + length))))
            index += length
            if (index >= blob.length) {
                break
            }
            length = blob[index].code
        }
    }

    private fun flipSingle(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Only one-char entries get this extra xor before unscrambling; longer ones pass
            // through unchanged.
            chars[0] = (chars[0].code xor 0x2e).toChar()
        }
        return chars
    }

    private fun unscramble(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 chars, so char 8 uses 8 % 7 = 1, mask 35, and is xored with
            // key xor 35.
            val mask = when (i % 7) {
                0 -> 39
                1 -> 35
                2 -> 38
                3 -> 28
                4 -> 6
                5 -> 79
                else -> 46
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    // Starts a daemon thread and waits until it signals that it is running.
    private fun startThread(name: String, description: String, task: () -> Unit) =
            Semaphore(0).let { semaphore ->
                thread(start = true, isDaemon = true, name = "$name-$description",
                        block = SemaphoreReleasingTask(semaphore, task, name, description)).apply {
                    // The semaphore starts with no permits, so this blocks until the task releases
                    // it from the new thread.
                    try {
                        semaphore.acquire()
                    } catch (e: InterruptedException) {
                        val msg = "${strings[26]}$name${strings[21]}${e.message}"
                        Logger.c(e, msg)
                        // If interrupted while waiting, the new thread is interrupted too, and the
                        // Thread is still returned.
                        interrupt()
                    }
                }
            }

    private fun startStreamThread(charset: Charset,
                                  name: String,
                                  description: String,
                                  process: Process,
                                  streamSupplier: (Process) -> InputStream,
                                  lineLogger: (String) -> Unit): Thread =
            startThread(name, description, ProcessOutputPump(charset, lineLogger, streamSupplier, process))

    private fun createLineLogger(loggingContext: String, targetName: String, targetLogger: (String) -> Unit): (String) -> Unit =
            LineLogger(loggingContext, targetName, targetLogger)

    fun runProcess(executable: File,
                   args: List<String>,
                   workingDirectory: File?,
                   stdin: ByteArray,
                   env: Map<String, String>,
                   timeoutMillis: Long,
                   stdoutLogger: (String) -> Unit = {},
                   stderrLogger: (String) -> Unit = {}) {
        Logger.info("${strings[27]}$executable${strings[20]}${args.joinToString("")}")

        val pb = ProcessBuilder().apply {
            // The environment is prepared before the directory and command are set on the same
            // builder.
            ProcessEnvironment.instance.prepareEnvironment(this, env)

            if (workingDirectory != null) {
                directory(workingDirectory)
            }

            // All three streams are pipes and stderr stays separate, which is why each one gets
            // its own thread below.
            redirectError(ProcessBuilder.Redirect.PIPE)
            redirectInput(ProcessBuilder.Redirect.PIPE)
            redirectOutput(ProcessBuilder.Redirect.PIPE)
            redirectErrorStream(false)
            command(executable.path, *args.toTypedArray())
        }

        val process = try {
            pb.start()
        } catch (t: Throwable) {
            Logger.a(t, "${strings[14]}$executable${strings[24]}${args.joinToString("")}${strings[23]}${t.message}")
            Failures.failWith("${strings[13]}${t.message}", t)
        }

        val baseName = "[${executable.name}${strings[18]}${processCounter.getAndIncrement()}"

        val charset = Charsets.charset
        Logger.a("${strings[26]}$baseName${strings[10]}$charset${strings[8]}")

        val logPrefix = baseName
        val stdoutDescription = strings[3]
        val stdErrDescription = strings[7]
        val stdinDescription = strings[0]


        // The threads start before the wait, so the child can read input and write output while it
        // runs; each call returns only once its thread is running.
        val threads =
                listOf(
                        startThread(logPrefix, stdinDescription, StdinWriter(process, stdin)),
                        startStreamThread(charset, logPrefix, stdoutDescription, process, ProcessInputGetter, createLineLogger(logPrefix, strings[4], stdoutLogger)),
                        startStreamThread(charset, logPrefix, stdErrDescription, process, ErrorStreamGetter, createLineLogger(logPrefix, strings[16], stderrLogger))
                )

        val code: Int
        try {
            try {
                when {
                    // Zero or a negative timeout waits with no limit; a timeout is only logged
                    // here, and the process is then killed below.
                    timeoutMillis > 0 -> {
                        if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                            Logger.a(strings[15])
                        }
                    }
                    else -> process.waitFor()
                }
            } catch (t: Throwable) {
                // Errors while waiting are logged and swallowed, so the kill and the exit code
                // read still happen.
                Logger.c(t, "${strings[1]}${t.message}")
            }
            if (process.isAlive) {
                // Waiting after the forced kill makes sure the process has ended before exitValue
                // reads its code.
                process.destroyForcibly().waitFor()
            }
            code = process.exitValue()
        } finally {
            // Runs even if exitValue throws; all threads are interrupted first and then joined one
            // by one.
            threads.forEach {
                it.interrupt()
            }

            threads.forEach {
                it.join()
            }
        }

        Logger.a("${strings[26]}$logPrefix${strings[25]}$code")

        // Only exit code 0 lets the method return normally.
        if (code != 0) {
            Failures.failWith("${strings[22]}$code")
        }
    }
}
