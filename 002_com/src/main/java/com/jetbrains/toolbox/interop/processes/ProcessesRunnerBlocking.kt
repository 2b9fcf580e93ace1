/*
 * Runs an external program to completion while blocking the calling thread, feeding it a byte
 * array on stdin and streaming its stdout and stderr to callbacks. The environment comes from
 * ProcessRunnerEnvironment. Three daemon threads are started: one writes the input and closes
 * stdin, and two read the output streams through ProcessOutputDecoder and pass the text through
 * safeHandler. The caller then waits for exit with an optional timeout and kills the process if it
 * is still alive. In a finally block it interrupts and joins the helper threads before the exit
 * code is checked.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.errorResult
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import org.tinylog.kotlin.Logger

internal object ProcessesRunnerBlocking {
  private val processCounter = AtomicLong(42)

  /**
   * Starts a daemon thread and blocks until its body has begun running, using the semaphore as the
   * start signal. If the caller is interrupted while waiting, the new thread is interrupted
   * instead and is still returned.
   */
  private fun thread(processName: String, threadName: String, action: () -> Unit): Thread {
      val readerStarted = Semaphore(0)
      val thread = kotlin.concurrent.thread(true, true, name = "$processName-$threadName") {
        try {
          readerStarted.release()
          action()
        }
        catch (t: Throwable) {
          // Interruption is how the runner stops these threads, so it is not logged as an error.
          if (t !is InterruptedException) {
            Logger.error(t, "Unhandled exception in process thread $processName, $threadName. ${t.message}")
          }
        }
      }

      try {
        readerStarted.acquire()
      }
      catch (e: InterruptedException) {
        Logger.warn(e, "Process $processName interrupted waiting for reader thread to start. ${e.message}")
        thread.interrupt()
      }
      return thread
  }

  private fun readThread(charset: Charset, processName: String, threadName: String, process: Process, processStream: (Process) -> InputStream, callback: (String) -> Unit) = thread(processName, threadName) {
    val buffer = CharBuffer.allocate(8192 * 2)
    val decoder = ProcessOutputDecoder(charset, buffer, callback)
    val buff = ByteBuffer.allocate(8192 * 4)

    processStream(process).use {
      var tooQuietHappen = 0
      try {
        // Reads until the process exits or the thread is interrupted. After that, the loop below
        // drains whatever the stream still yields.
        while (process.isAlive && !Thread.currentThread().isInterrupted) {
          val result = readAvailableByteBuffer(it, buff)
          when (result) {
            ReadResult.NOT_AVAILABLE -> {
              tooQuietHappen++
              process.waitFor(100, TimeUnit.MILLISECONDS)
            }
            ReadResult.NEW_DATA_ARRIVED -> {
              tooQuietHappen = 0
              decoder.decode(buff)
            }
            else -> {}
          }
          // Six empty reads in a row, each waiting up to 100 ms, emit the held partial line so
          // text without a trailing line break is not held indefinitely.
          if (tooQuietHappen > 5) {
            tooQuietHappen = 0
            decoder.force()
          }
        }
        // flush the buffer
        while (readToEnd(it, buff) != ReadResult.NOT_AVAILABLE) decoder.decode(buff)
      }
      finally {
        // end runs even when reading throws, so the decoder's final bytes and held text still
        // reach the callback.
        decoder.end(buff)
      }
    }
  }

  /**
   * Wraps a callback so every line is logged at debug level. An exception from the callback is
   * logged instead of ending the reader thread.
   */
  private fun safeHandler(processName: String, threadName: String, anotherHandler: (String) -> Unit): (String) -> Unit {
    return { lines ->
      lines.lineSequence().forEach { line -> Logger.debug("$processName: [$threadName]: $line") }
      try {
        anotherHandler(lines)
      }
      catch (e: Exception) {
        Logger.error(e, "Process `$processName`: $threadName handler failed, skipping.")
      }
    }
  }

  /**
   * Run a child process, but before wait the process will close 'stdin' for it
   */
  fun executeProcessWithInputAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    input: ByteArray,
    additionalEnvironment: Map<String, String>,
    timeout: Duration,
    onOutput: (String) -> Unit = {},
    onError: (String) -> Unit = {},
  ) {
    assertNotMainThread()
    Logger.info("Executing ${path} args: ${arguments.joinToString("|")}")
    val builder = ProcessBuilder()

    ProcessRunnerEnvironment.prepareUserEnvironment(builder, OS.type, additionalEnvironment)

    if (workingDir != null) {
      builder.directory(workingDir)
    }

    // ensures we have three pipes as well as do not have a merged stream
    builder.redirectError(ProcessBuilder.Redirect.PIPE)
    builder.redirectInput(ProcessBuilder.Redirect.PIPE)
    builder.redirectOutput(ProcessBuilder.Redirect.PIPE)
    builder.redirectErrorStream(false) // better to explicitly
    builder.command(path.path, *arguments.toTypedArray())


    val process = try {
      builder.start()
    }
    catch (t: Throwable) {
      Logger.debug(t, "Process $path (args: ${arguments.joinToString("|")}) failed to start. ${t.message}")
      errorResult("Failed to start process. ${t.message}", t)
    }

    val processName = "[${path.name}]-${processCounter.getAndIncrement()}"

    val charset = com.jetbrains.toolbox.OS.systemCharset
    Logger.debug("Process $processName uses $charset to decode output")
    // The stdin thread writes all the input and closes the pipe, so the child sees end of input.
    val threads = listOf(
      thread(processName, "stdin") { process.outputStream.use { os -> os.write(input); os.close() } },
      readThread(charset, processName, "stdout", process, Process::getInputStream, safeHandler(processName, "stdout", onOutput)),
      readThread(charset, processName, "stderr", process, Process::getErrorStream, safeHandler(processName, "stderr", onError)),
    )

    val exitValue = try {
      try {
        when {
          // A zero or negative timeout waits without limit.
          timeout <= Duration.ZERO -> process.waitFor()
          !process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS) -> Logger.debug("Failed to wait for process finish")
        }
      }
      catch (t: Throwable) {
        Logger.warn(t, "Failed to wait for process to exit. ${t.message}")
      }

      // A process still alive after the wait, whether from a timeout or a failed wait, is killed
      // before errorResult is called.
      if (process.isAlive) {
        process.destroyForcibly()
        errorResult("Process did not finish within the timeout.")
      }
      process.exitValue()
    }
    finally {
      // Interrupting ends the read loops, which then drain and flush their decoders. join waits
      // for that, so the output has been delivered before the exit code is checked.
      threads.forEach(Thread::interrupt)
      threads.forEach(Thread::join)
    }

    Logger.debug("Process $processName exited with code: $exitValue")
    if (exitValue != 0) {
      errorResult("Process exit code: $exitValue")
    }
  }

}
