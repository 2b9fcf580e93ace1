/*
 * Starts an external program with stdin, stdout and stderr all piped, then blocks the calling
 * thread until the program ends or the wait gives up. Three daemon helper threads run alongside
 * the wait: one writes the given bytes to stdin, and one each pumps stdout and stderr line by line
 * to the caller's consumers. After the wait, a process that is still alive is killed, its exit
 * code is read, and the helpers are interrupted and joined before any non-zero code is reported.
 * The log and error texts come from a table of strings built once, when the object is initialized.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ErrorReporter
import com.jetbrains.toolbox.PlatformInfo2
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.tinylog.b.VX

object ProcessRunner {
  /**
   * Read and incremented atomically once per run, so concurrent runs get distinct numbers in their
   * thread labels; the first run gets 42, the next 43.
   */
  private val processCounter: AtomicLong = AtomicLong(42)

  /**
   * Read once per run. While it is null, a run also does a timed wait after an untimed one, and the
   * thread cleanup loops stop after the first thread.
   */
  @JvmStatic
  var sharedString : String? = ""

  /**
   * Runs [executable] with [command] as its arguments, writes [input] to its stdin and passes the lines of
   * stdout and stderr to the consumers. The current thread is blocked until the process completes or the
   * timeout expires; a timeout of zero or less waits without limit. A failed start or a non-zero exit code
   * is reported as an error.
   */
  fun runProcess(executable: File,
                 command: List<String>,
                 dir: File?,
                 input: ByteArray,
                 environment: Map<String, String>,
                 timeoutMs: Long,
                 stdoutConsumer: (String) -> Unit = NonNullStringConsumer.instance,
                 stderrConsumer: (String) -> Unit = NonNullArgConsumer.instance
  ) {
    // Taken once, so a change to the property during the run cannot switch the wait or cleanup
    // behaviour partway through.
    val prevRegister = sharedString

    logger.b(prefixString(6) + executable + withContext(5) + command.joinToString(""))

    // Stderr is kept separate from stdout so each stream gets its own pump thread and consumer.
    // The executable path comes first in the command line, followed by the arguments.
    val processBuilder = ProcessBuilder().apply {
      ProcessEnvironment.configure(this, environment)
      dir?.let { directory(it) }
      redirectError(ProcessBuilder.Redirect.PIPE)
      redirectInput(ProcessBuilder.Redirect.PIPE)
      redirectOutput(ProcessBuilder.Redirect.PIPE)
      redirectErrorStream(false)
      this.command(executable.path, *command.toTypedArray())
    }

    val process = try {
      processBuilder.start()
    } catch (e: Throwable) {
      logger.a(e, withContext(11) + executable + withContext(21) + command.joinToString("") + withContext(27) + e.message)
      ErrorReporter.fail(withContext(22) + e.message, e)
    }

    val threadLabel = "[" + executable.name + prefixString(8) + processCounter.andIncrement

    val encoding = PlatformInfo2.charset
    logger.a(prefixString(11) + threadLabel + prefixString(19) + encoding + prefixString(26))

    // Each start call returns only after its thread has begun running, so the stdin writer is
    // running before either pump is started.
    val internalThreads = listOf(
      startThread(threadLabel, prefixString(23), ProcessInputWriter(process, input)),
      startStreamThread(charset = encoding, groupName = threadLabel, taskName = prefixString(17), process = process, inputStreamGetter = ProcessStdoutGetter.instance, lineConsumer = createLineLogger(threadLabel, prefixString(25), stdoutConsumer)),
      startStreamThread(charset = encoding, groupName = threadLabel, taskName = prefixString(16), process = process, inputStreamGetter = ProcessErrorStreamGetter.INSTANCE, lineConsumer = createLineLogger(threadLabel, prefixString(9), stderrConsumer)),
    )


    val exitCode: Int
    try {
      try {
        // When the timeout is zero or less, the first wait has no limit. A timed wait that returns
        // false means the process is still running, and this is only logged.
        if (timeoutMs <= 0) {
          process.waitFor()
        }
        if ((timeoutMs > 0 || prevRegister == null) && !process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
          logger.a(withContext(15))
        }
      } catch (t: Throwable) {
        // A failed or interrupted wait is only logged, so the method still goes on to kill the
        // process and read its exit code.
        logger.c(t, withContext(7) + t.message)
      }
      if (process.isAlive) {
        // Waiting after the forced kill ensures the process has exited, so the exitValue call
        // below does not throw because the process is still running.
        process.destroyForcibly().waitFor()
      }
      exitCode = process.exitValue()
    } finally {
      // Every helper is sent an interrupt before the first join blocks. Because this runs in a
      // finally block, the threads are still stopped if reading the exit code throws.
      for (internalThread in internalThreads) {
        internalThread?.interrupt()
        if (prevRegister == null) break
      }

      for (internalThread in internalThreads) {
        internalThread?.join()
        if (prevRegister == null) break
      }
    }

    logger.a(prefixString(11) + threadLabel + prefixString(14) + exitCode)
    // This check runs only after the helper threads have been joined.
    if (exitCode != 0) {
      ErrorReporter.fail(prefixString(0) + exitCode)
    }
  }

  /**
   * The semaphore makes the caller wait until the new thread's body has started. If the caller is
   * interrupted during that wait, the new thread is interrupted as well and is still returned.
   */
  private fun startThread(groupName: String, taskName: String, task: () -> Unit): Thread {
    val sem = Semaphore(0)
    val thread = thread(start = true, isDaemon = true, name = "$groupName-$taskName") {
      sem.release()
      task()
    }
    try {
      sem.acquire()
    } catch (e: InterruptedException) {
      logger.c(e, prefixString(3) + groupName + prefixString(24) + e.message)
      thread.interrupt()
    }
    return thread
  }

  private fun startStreamThread(charset: Charset, groupName: String, taskName: String, process: Process, inputStreamGetter: (Process) -> InputStream, lineConsumer: (String) -> Unit): Thread =
    startThread(groupName, taskName, ProcessOutputPump(charset, lineConsumer, inputStreamGetter, process))

  private fun createLineLogger(threadLabel: String, prefix: String, userConsumer: (String) -> Unit): (String) -> Unit =
    PrefixedLineLogger(threadLabel, prefix, userConsumer)

  private val logger get() = VX.j

  // The strings are kept as length-prefixed chunks in two encoded blocks, each block with its own key.
  private val decodedStrings: Array<String> = run { val strings = Array<String>(28) { "" }; var i = 0
    // A single-character string has its one character XORed with 0x4d. Longer strings are returned
    // unchanged.
    fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4d).toChar()
      }
      return chars
    }

    // Each character is XORed with the key combined with a mask chosen by its position mod 7. For
    // example, with key 104, position 1 uses 104 xor 64 = 40.
    fun decodeString(key: Int, chars: CharArray): String {
      chars.forEachIndexed { j, _ ->
        chars[j] = ((chars[j].code xor (key xor (when (j % 7) { 0, 2 -> 118; 1 -> 64; 3 -> 39; 4 -> 125; 5 -> 89; else -> 77 }))).toChar())
      }
      return String(chars).intern()
    }

    var encoded = ""
    var length = encoded.length
    var chunkLength = 19
    var key = 104
    var j = -1
    // After each chunk, the character that follows holds the length of the next chunk. The loop
    // stops once the block decoded with key 108 is finished.
    while (true) {
      j++
      strings[i++] = decodeString(key, toChars(encoded.substring(j, j + chunkLength)))
      j += chunkLength
      if (j < length) {
        chunkLength = encoded[j].code
        continue
      }
      if (key == 108) break
      encoded = ""
      length = encoded.length
      chunkLength = 17
      key = 108
      j = -1
    }
    strings
  }

  /**
   * The index must be between 0 and 27, the size of the table.
   */
  private fun prefixString(index: Int): String {
    return decodedStrings[index]
  }

  private fun withContext(index: Int): String {
    return (decodedStrings[index])
  }
}
