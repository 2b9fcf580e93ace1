package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ErrorReporter
import com.jetbrains.toolbox.PlatformInfo
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * A helper class for launching a new process and reading its [Process.getInputStream] and [Process.getErrorStream] contents
 */
object ProcessExecutor {
    // encoded texts of the log and error messages
    private val strings: Array<String> = decodeStringTable()
	private val processCounter = AtomicLong(42)


    /**
     *
     * @param command to be executed
     * @param args optional command arguments
     * @param workDir an optional working dir
     * @param input a byte array with input data that will be forwarded to the launched process [Process.getOutputStream]
     * @param environment map of environment variables that will be passed on the child process
     * @param timeout to wait for process to complete, if the timeout is reached and the process doesn't finish
     *        it will be killed but this method won't be stopped, so the process output is properly read and forwarded
     * @param stdoutListener any text from [Process.getInputStream] will be sent to this [Function], the function
     * will be called only once for each new line
     * @param stderrListener any text from [Process.getErrorStream] will be sent to this [Function], the function
     * will be called only once for each new line
     */
    fun runProcess(
        command: File,
        args: List<String>,
        workDir: File?,
        input: ByteArray,
        environment: Map<String, String>,
        timeout: Long,
        stdoutListener: (String) -> Unit = {},
        stderrListener: (String) -> Unit = {}
    ) {
        Logger.info("${strings[16]}$command${strings[14]}${args.joinToString("")}")
        val pb = ProcessBuilder()
        ProcessEnvironmentSetup.instance.buildEnvironment(pb, environment)

        workDir?.let {pb.directory(it)}

        pb.redirectError(ProcessBuilder.Redirect.PIPE)
        pb.redirectInput(ProcessBuilder.Redirect.PIPE)
        pb.redirectOutput(ProcessBuilder.Redirect.PIPE)
        pb.redirectErrorStream(false) // stderr <> stdout
        pb.command(command.path, *args.toTypedArray())

        val process: Process
        try {
            process = pb.start()
        } catch (throwable: Throwable) {
            Logger.a(throwable, "${strings[1]}$command${strings[15]}${args.joinToString("")}" +
                    "${strings[20]}${throwable.message}")
            ErrorReporter.reportInstallationProblem(
                "${strings[26]}${throwable.message}",
                throwable
            )
        }
        val procName = "[${command.name}${strings[9]}${processCounter.getAndIncrement()}"
        val systemCharset = PlatformInfo.instance.getCharset()
        Logger.a("${strings[3]}$procName${strings[10]}$systemCharset${strings[4]}")
        val threadGroup = arrayOf(
            startNamedThread(procName, strings[12]) { process.outputStream.use { it.write(input) } },
            startStreamThread(systemCharset, procName, strings[17], process, { it.inputStream }, createLineLogger(procName, strings[24], stdoutListener)),
            startStreamThread(systemCharset, procName, strings[6], process, { it.errorStream }, createLineLogger(procName, strings[27], stderrListener))
        ).asList()
        val exitValue = try {
            try {
                if (timeout <= 0) {
                    process.waitFor()
                } else if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                    Logger.a(strings[5])
                }
            } catch (e: Throwable) {
                Logger.c(e, "${strings[18]}${e.message}")
            }
            if (process.isAlive) {
                process.destroyForcibly().waitFor()
            }

            process.exitValue()
        } finally {
            threadGroup.forEach {
                it.interrupt()
            }
            threadGroup.forEach {
                it.join()
            }
        }
        Logger.a("${strings[3]}$procName${strings[22]}$exitValue")
        if (exitValue != 0) {
            ErrorReporter.reportInstallationProblem("${strings[11]}$exitValue")
        }
    }


    /**
     * Returns a [Thread] instance and starts it.
     *
     * It will simply start the thread and wait, using a [Semaphore] to be sure the new thread
     * get past the initial setup before starting any other ones
     */
    private fun startNamedThread(
        procName: String,
        threadName: String,
        function: () -> Unit
    ): Thread {
        val sweat = Semaphore(0)
        val namedThread = thread(
            start = true,
            isDaemon = true,
            name = "$procName-$threadName"
        ) {
            sweat.release()
            function()
        }
        try {
            sweat.acquire()
        } catch (e: InterruptedException) {
            Logger.c(e, "${strings[3]}$procName${strings[21]}${e.message}")
            namedThread.interrupt()
        }
        return namedThread
    }

    /**
     * Spawns a new thread that forwards the selected stream of the process line by line
     */
    private fun startStreamThread(
        systemCharset: Charset,
        procName: String,
        streamName: String,
        pb: Process,
        streamSelector: (Process) -> InputStream,
        fwd: (String) -> Unit
    ): Thread = startNamedThread(
        procName,
        streamName
    ) {
        streamSelector(pb).bufferedReader(systemCharset).useLines { lines -> lines.forEach(fwd) }
    }

    /**
     * Returns a [Function] instance that acts as a method for logging the stdout/stderr of the started process.
     */
    private fun createLineLogger(procName: String, streamName: String, commandTextForwarder: (String) -> Unit): (String) -> Unit =
        { line ->
            Logger.info("$procName $streamName: $line")
            commandTextForwarder(line)
        }

    @Suppress("UNCHECKED_CAST")
    private fun decodeStringTable(): Array<String> {
        val table = arrayOfNulls<String>(28)
        var index = 0
        var blob = ""
        var length = blob.length
        var chunkLength = '4'.code
        var key = 105
        var lastBlob = false
        var pos = -1
        while (true) {
            pos++
            table[index++] = decode(key, toMaskedChars(blob.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < length) {
                chunkLength = blob[pos].code
                continue
            }
            if (lastBlob) {
                break
            }
            lastBlob = true
            blob = ""
            length = blob.length
            chunkLength = '\u0019'.code
            key = 119
            pos = -1
        }
        return table as Array<String>
    }

    private fun toMaskedChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x78).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 22
                1 -> 42
                2 -> 31
                3 -> 56
                4 -> 97
                5 -> 114
                else -> 120
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
