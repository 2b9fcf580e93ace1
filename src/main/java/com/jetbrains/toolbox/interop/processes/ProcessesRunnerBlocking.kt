/*
 * Runs an external program off the main thread, writes a byte array to its stdin and optionally
 * streams stdout and stderr to handlers on separate threads. It then blocks until the program
 * exits or the timeout passes. The worker threads are interrupted and joined before the call
 * returns. A non-zero exit code, or a process still alive after waiting, goes to errorResult. The
 * file-level readToEnd fills a byte buffer in chunks that stop at line breaks.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.app.os.AdvancedOsInfo
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import org.tinylog.kotlin.Logger

object ProcessesRunnerBlocking {

    fun executeProcessWithInputAndWait(
        processEnvironment: ProcessRunnerEnvironment,
        path: File,
        arguments: List<String>,
        workingDir: File?,
        input: ByteArray,
        additionalEnvironment: Map<String, String>,
        timeout: Duration,
        onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
        onError: ProcessOutputHandler = ProcessOutputHandler.Discard
    ) {
        assertNotMainThread()
        Logger.info("Executing $path args: ${arguments.joinToString("|")}")
        val builder = ProcessBuilder()
        processEnvironment.prepareUserEnvironment(builder, Os.current, additionalEnvironment)
        if (workingDir != null) {
            builder.directory(workingDir)
        }
        ProcessesRunnerUtil.setUpIORedirection(builder, onOutput, onError)
        builder.command(path.path, *arguments.toTypedArray())
        val process = try {
            builder.start()
        } catch (t: Throwable) {
            Logger.debug(t, "Process $path (args: ${arguments.joinToString("|")}) failed to start. ${t.message}")
            errorResult("Failed to start process. ${t.message}", t)
        }

        // Names look like [tool.exe]-42 and tag log lines and worker threads. The shared atomic
        // counter keeps them distinct across concurrent calls.
        val processName = "[${path.name}]-${processCounter.getAndIncrement()}"
        val charset = AdvancedOsInfo.current.systemCharset
        Logger.debug("Process $processName uses $charset to decode output")
        // Reader threads are created only for ReadLineByLine handlers, and each callback is
        // wrapped by safeHandler.
        val outputThread = if (onOutput is ProcessOutputHandler.ReadLineByLine) {
            ProcessesRunnerUtil.readThread(charset, processName, "stdout", process, { it.inputStream },
                ProcessesRunnerUtil.safeHandler(processName, onOutput::read))
        }
        else {
            null
        }
        val errorThread = if (onError is ProcessOutputHandler.ReadLineByLine) {
            ProcessesRunnerUtil.readThread(charset, processName, "stderr", process, { it.errorStream },
                ProcessesRunnerUtil.safeHandler(processName, onError::read))
        }
        else {
            null
        }
        val stdinThread = ProcessesRunnerUtil.thread(processName, "stdin") {
            // Closing the stream after writing all input signals end of input to the child, so a
            // program that reads stdin until it ends can finish.
            process.outputStream.use {
                it.write(input)
                it.close()
            }
        }
        val readerThreads = listOfNotNull(stdinThread, outputThread, errorThread)

        val exitValue = try {
            try {
                // A zero or negative timeout waits without a limit. A positive one is bounded in
                // whole milliseconds, so 1.5 seconds becomes a 1500 ms wait.
                if (timeout <= Duration.ZERO) {
                    process.waitFor()
                }
                else {
                    if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                        Logger.debug("Failed to wait for process finish")
                    }
                }
            } catch (t: Throwable) {
                // A failed or interrupted wait is only logged here; the isAlive check below
                // decides what happens next.
                Logger.warn(t, "Failed to wait for process to exit. ${t.message}")
            }

            // This is reached when the bounded wait ran out or the wait itself failed, and the
            // process is killed before the timeout error is reported.
            if (process.isAlive) {
                process.destroyForcibly()
                errorResult("Process did not finish within the timeout.")
            }

            process.exitValue()

        } finally {
            // This runs on every path out of the wait, and the join means no worker thread
            // outlives this call.
            readerThreads.forEach(Thread::interrupt)
            readerThreads.forEach(Thread::join)
        }

        Logger.debug("Process $processName exited with code: $exitValue")
        if (exitValue != 0) {
            errorResult("Process exit code: $exitValue")
        }
    }

    private val processCounter = AtomicLong(42)
}

private const val BYTES_BUFFER_SIZE: Int = 32 * 1024

private const val CHAR_BUFFER_SIZE: Int = 16 * 1024

private const val LF: Byte = '\n'.code.toByte() // line feed

private const val CR: Byte = '\r'.code.toByte() // carriage return

/**
 * Reads into the array that backs buff, starting at its position and advancing it, until a chunk
 * holds CR or LF, the buffer fills, or a read returns no bytes. For example, with 10 free bytes,
 * reads of "ab" then "c\n" take two reads, advance the position by 4 and return NEW_DATA_ARRIVED.
 * A buffer that is already full, or an immediate end of stream, gives NOT_AVAILABLE.
 */
internal fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
  var newBytesCount = 0

  do {
    val array = buff.array()
    val offset = buff.arrayOffset() + buff.position()
    val bytesRead = read(array, offset, buff.remaining())
    if (bytesRead > 0) {
      newBytesCount += bytesRead
      buff.position(buff.position() + bytesRead)
      // Only the slice just read is scanned, from offset for bytesRead bytes.
      val newLineBreakWasFound = array.asSequence().drop(offset).take(bytesRead).any { char -> char == CR || char == LF }

      if (newLineBreakWasFound) {
        break
      }
      // Lets other threads run before the next read.
      Thread.yield()
      if (buff.hasRemaining().not()) {
        break
      }
    }
    else {
      break
    }
  }
  while (true)

  return if (newBytesCount > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}

/**
 * Behaves exactly like readToEnd under a second name.
 */
internal fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult = readToEnd(buff)
