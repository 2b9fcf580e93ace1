package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.withProcessLoggingContext
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.io.use
import org.tinylog.kotlin.Logger

object ProcessesRunnerUtil {
  /**
   * @param [processName] Used for thread name and logging.
   * @param [threadName] Used for thread name and logging.
   * @param [action] work to perform in the background thread
   *
   * @return [Thread] started thread.
   *
   * @see [withProcessLoggingContext]
   */
  fun thread(
    processName: String,
    threadName: String,
    action: () -> Unit,
  ): Thread {
    // Lets thread() return only once the new thread is running.
    val readerStarted = Semaphore(0)
    // Daemon threads never keep the JVM alive after the child process outlives it.
    return kotlin.concurrent.thread(start = true, isDaemon = true, name = "$processName-$threadName", contextClassLoader = null) {
      try {
        readerStarted.release()
        withProcessLoggingContext(processName, threadName) {
          action()
        }
      } catch (t: Throwable) {
        // Interruption is the normal way to stop a reader, so it is not logged.
        if (t !is InterruptedException) {
          Logger.error(t, "Unhandled exception in process thread $processName, $threadName. ${t.message}")
        }
      }
    }.also {
      try {
        readerStarted.acquire()
      }
      catch (e: InterruptedException) {
        Logger.warn(e, "Process $processName interrupted waiting for reader thread to start. ${e.message}")
        // The caller was interrupted, so the reader is asked to stop too.
        it.interrupt()
      }
    }
  }

  fun readThread(charset: Charset, processName: String, threadName: String, process: Process, processStream: (process: Process) -> InputStream, callback: (v: String) -> Unit): Thread = thread(processName, threadName) {

    val buffer = CharBuffer.allocate(16 * 1024)

    val decoder = ProcessOutputDecoder(charset, buffer, callback)

    val buff = ByteBuffer.allocate(32768)

    processStream(process).use { processStream ->
      var tooQuietHappen = 0 // number of consecutive polls without new data
      try {
        while (process.isAlive && !Thread.currentThread().isInterrupted) {
          when (processStream.readAvailableByteBuffer(buff)) {
            ReadResult.NOT_AVAILABLE -> {
              tooQuietHappen += 1
              // Waits up to 100 ms, returning early if the process exits.
              process.waitFor(100, TimeUnit.MILLISECONDS) // wait or break if process ends meanwhile
            }

            ReadResult.NEW_DATA_ARRIVED -> {
              tooQuietHappen = 0
              decoder.decode(buff)
            }
          }

          // force output of detected line once it's too quiet, so we do not wait "forever"
          if (tooQuietHappen > 5) { // we are at least 500 ms quiet
            tooQuietHappen = 0
            decoder.force()
          }
        }

        // The process has exited or the thread was interrupted; output still buffered in the pipe
        // is drained.
        while (true) { // read all remaining output
          if (processStream.readToEnd(buff) == ReadResult.NOT_AVAILABLE) {
            break
          }
          decoder.decode(buff)
        }
      }
      finally {
        // Runs even on failure, so decoded text still pending reaches the callback.
        decoder.end(buff)
      }
    }
  }

  fun safeHandler(processName: String, anotherHandler: (String) -> Unit): (String) -> Unit = { str ->
    // do not let crash of original process due to handler errors
    try {
      anotherHandler(str)
    } catch (e: Exception) {
      Logger.error(e, "Process `$processName`: stdout handler failed, skipping.")
    }
  }


  fun setUpIORedirection(builder: ProcessBuilder, onOutput: ProcessOutputHandler, onError: ProcessOutputHandler) {
    when (onOutput) {
      is ProcessOutputHandler.Discard -> builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)

      is ProcessOutputHandler.ReadLineByLine -> builder.redirectOutput(ProcessBuilder.Redirect.PIPE)

      is ProcessOutputHandler.RedirectToFile -> builder.redirectOutput(ProcessBuilder.Redirect.to(onOutput.file.toFile()))
    }

    when (onError) {
      is ProcessOutputHandler.Discard -> builder.redirectError(ProcessBuilder.Redirect.DISCARD)

      is ProcessOutputHandler.ReadLineByLine -> builder.redirectError(ProcessBuilder.Redirect.PIPE)

      is ProcessOutputHandler.RedirectToFile -> builder.redirectError(ProcessBuilder.Redirect.to(onError.file.toFile()))
    }

    builder.redirectInput(ProcessBuilder.Redirect.PIPE)

    // Keeps stdout and stderr apart so each handler sees only its own stream.
    builder.redirectErrorStream(false)
  }
}
