/*
 * Runs an external executable with stdin, stdout and stderr each on its own pipe, waits for it to
 * end and throws when it fails to start or exits nonzero. Three daemon threads serve each run: one
 * writes the given stdin bytes and two pump the output streams line by line into the caller's
 * handlers. All waiting goes through runProcess: after the wait ends or times out, a survivor is
 * killed, and every helper thread is interrupted and joined before the call returns. Log and error
 * text comes from the companion's message table, which is built once.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.wrapError
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.tinylog.a.W7

class ProcessRunner private constructor() {
  companion object {
    /**
     * Shared by all runs, so each process ID gets its own suffix; the first run gets 42.
     */
    private val processCounter = AtomicLong(42)

    @Suppress("MayBeConstant")
    private var sessionTag: String? = ""

    /**
     * Built when the companion is initialised; runProcess reads indexes up to 27 of its 28 slots.
     */
    private val messages: Array<String> = decodeMessages()

    fun setSessionTag(tag: String) {
      sessionTag = tag
    }

    fun getSessionTag(): String? = sessionTag
    val INSTANCE = ProcessRunner()

    // decodes the obfuscated message table
    private fun decodeMessages(): Array<String> {
      val result = arrayOfNulls<String>(28)
      var count = 0
      var data = ""
      var chunkLength = 21
      var key = 112
      var pos = -1
      while (true) {
        pos++
        result[count++] = decodeChars(key, prepareChars(data.substring(pos, pos + chunkLength)))
        // The char right after a chunk gives the next chunk's length; when the data runs out, a
        // second pass with key 124 follows, and the loop ends after that pass.
        pos += chunkLength
        if (pos < data.length) {
          chunkLength = data[pos].toInt()
          continue
        }
        if (key == 124) {
          break
        }
        data = ""
        chunkLength = 4
        key = 124
        pos = -1
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun prepareChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x16).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with the key XORed with a mask picked by index mod 7, and the result is
     * interned.
     */
    private fun decodeChars(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 24
          1 -> 125
          2 -> 112
          3 -> 56
          4 -> 6
          5 -> 66
          else -> 22
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

  }


  /**
   * The semaphore starts with zero permits and is handed to SemaphoreReleaser along with the
   * block, so acquire waits for a permit from that side.
   */
  private fun startNamedThread(processID: String, streamName: String, r: () -> Unit): Thread {
    val threadStarted = Semaphore(0)
    val thread = thread(start = true,
        isDaemon = true,
        name = "$processID-$streamName",
        block = SemaphoreReleaser(threadStarted, r, processID, streamName))
    try {
      threadStarted.acquire()
    }
    catch (e: InterruptedException) {
      // If interrupted while waiting, the thread is still returned after being interrupted, so the
      // caller's later join still covers it.
      W7.i.c(e, messages[13] + processID + messages[23] + e.message)
      thread.interrupt()
    }
    return thread
  }

  private fun startStreamPump(encoding: Charset,
                              processID: String,
                              streamName: String,
                              process: Process,
                              streamGetter: Function1<Process, InputStream>,
                              lineSink: Function1<String, Unit>): Thread {
    return startNamedThread(processID, streamName,
        ProcessOutputPump(encoding, lineSink, streamGetter, process))
  }

  private fun createLineSink(processID: String, streamName: String, logger: (String) -> Unit) =
      LineLogger(processID, streamName, logger)

  /**
   * Blocks the caller until the process ends or is killed; the default handlers are used when no
   * stdout or stderr handler is given.
   */
  fun runProcess(executable: File, args: List<String>, cwd: File?, stdin: ByteArray,
                 extraEnvironment: Map<String, String>,
                 maxTimeoutMillis: Long,
                 stdoutLineHandler: Function1<String, Unit> = ArgumentNotNullCheck,
                 stderrLineHandler: Function1<String, Unit> = StringArgumentNotNullCheck) {
    val toolName = getSessionTag()
    W7.i.b(messages[5] + executable + messages[18] + "${args.joinToString("")}")
    run {
      val processBuilder = ProcessBuilder()
      ProcessEnvironment.buildEnvironment(processBuilder, extraEnvironment)

      if (cwd != null) {
        processBuilder.directory(cwd)
      }

      processBuilder.redirectError(ProcessBuilder.Redirect.PIPE)
      processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)
      processBuilder.redirectOutput(ProcessBuilder.Redirect.PIPE)
      // stderr stays on its own pipe, so each output stream gets its own pump and line handler.
      processBuilder.redirectErrorStream(false)

      processBuilder.command(arrayOf(executable.path, *args.toTypedArray()))
      val process: Process
      try {
        process = processBuilder.start()
      }
      catch (t: Throwable) {
        W7.i.a(t, messages[27] + executable + messages[12] + "${args.joinToString("")}" +
                messages[10] + t.message)
        throw wrapError(messages[15] + t.message, t)
      }

      // For example, executable "git" on the first run gets "[git", then messages[16], then "42".
      val processID = "[${executable.name}" + messages[16] + processCounter.getAndIncrement()
      val encoding = PlatformInfo.getDefaultCharset()
      W7.i.a(messages[13] + processID + messages[17] + encoding + messages[21])
      val threads = listOf(
          startNamedThread(processID, messages[25], StdinWriter(process, stdin)),
          startStreamPump(encoding, processID, messages[24], process, ProcessOutputGetter,
              createLineSink(processID, messages[3], stdoutLineHandler)),
          startStreamPump(encoding, processID, messages[8], process, ErrorStreamGetter,
              createLineSink(processID, messages[7], stderrLineHandler))
      )

      val exitCode: Int
      try {
        try {
          // A zero or negative timeout waits with no limit; 5000 waits at most five seconds and
          // then logs.
          if (maxTimeoutMillis <= 0) {
            process.waitFor()
          }
          else {
            val exited = process.waitFor(maxTimeoutMillis, TimeUnit.MILLISECONDS)
            if (!exited) {
              W7.i.a(messages[2])
            }
          }
        }
        catch (t: Throwable) {
          // A failed wait is logged and not rethrown, so the kill and thread cleanup below still
          // run.
          W7.i.c(t, messages[14] + t.message)
        }
        if (process.isAlive) {
          // Waiting after destroyForcibly lets exitValue read a real code instead of throwing for
          // a live process.
          process.destroyForcibly().waitFor()
        }
        exitCode = process.exitValue()
      }
      finally {
        // All threads are interrupted before any join, so no join waits on a thread that was not
        // yet told to stop; this also runs when exitValue throws.
        threads.forEach { t ->
          t.interrupt()
        }
        threads.forEach { t ->
          t.join()
        }
      }
      W7.i.a(messages[13] + processID + messages[4] + exitCode)

      // The nonzero exit is raised only after every output thread has been joined.
      if (exitCode != 0) {
        throw wrapError(messages[19] + exitCode)
      }
    }
  }
}
