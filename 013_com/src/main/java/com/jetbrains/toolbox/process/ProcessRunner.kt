/*
 * Runs an external program to completion by building a ProcessBuilder with a merged environment,
 * an optional working directory and piped stdin, stdout and stderr. Input is written and both
 * output streams are read on three daemon threads, each started through startNamedThread.
 * runProcess then waits, with or without a millisecond limit, kills the process if it is still
 * alive, interrupts and joins the I/O threads, and passes any non-zero exit code to propagate. Log
 * texts come from the strings array, which the init block fills once using decode and
 * toKeyedChars.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.propagate
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.tinylog.Za.ZVk

object ProcessRunner {

  private var verbose = false

  /**
   * Encoded message texts, decoded when the object is initialised.
   */
  private val strings: Array<String>

  /**
   * Fills strings one segment at a time: each pass decodes the current segment with the current
   * key, then reads the next segment length from the character just after it. When the first blob
   * runs out, the loop switches once to the second blob with its own starting length and key, and
   * stops when that one runs out.
   */
  init {
    setVerbose(false)
    val decoded = arrayOfNulls<String>(30)
    var count = 0
    var blob = ""
    var blobLength = blob.length
    var segmentLength = 7
    var key = 11
    var pos = -1
    var secondBlob = false
    // Each segment is prefixed by its length; two blobs are decoded with different keys
    while (true) {
      pos++
      decoded[count++] = decode(key, toKeyedChars(blob.substring(pos, pos + segmentLength)))
      pos += segmentLength
      if (pos < blobLength) {
        segmentLength = blob[pos].code
        continue
      }
      if (secondBlob) {
        break
      }
      secondBlob = true
      blob = ""
      blobLength = blob.length
      segmentLength = 17
      key = 117
      pos = -1
    }
    @Suppress("UNCHECKED_CAST")
    strings = decoded as Array<String>
  }

  /**
   * Counter that makes the process ids in thread names and log messages unique.
   */
  private val idCounter = AtomicLong(42L)

  @JvmStatic
  fun setVerbose(verbose: Boolean) {
    ProcessRunner.verbose = verbose
  }

  @JvmStatic
  fun isVerbose() = verbose

  @JvmStatic
  fun isQuiet() = !isVerbose()

  /**
   * Blocks until the process has ended or been killed. By default, stdout lines are logged at one
   * level and stderr lines at another.
   */
  fun runProcess(
    cli: File,
    args: List<String>,
    cwd: File?,
    input: ByteArray,
    env: Map<String, String>,
    timeoutMillis: Long,
    outputHandler: (String)->Unit = { ZVk.Zd("stdout: $it") },
    errorHandler: (String) -> Unit = { ZVk.Za("stderr: $it") }
  ) {
    ZVk.Zd("${strings[27]}$cli${strings[23]}${args.joinToString("")}")

    // Modify external process environment
    val pb = ProcessBuilder()
    ProcessEnvironment.mergeShellEnvironment(pb, env)


    // Modify working directory
    if (null != cwd) {
      pb.directory(cwd)
    }

    // Send all streams to pipes (capture them)
    pb.redirectError(ProcessBuilder.Redirect.PIPE)
    pb.redirectInput(ProcessBuilder.Redirect.PIPE)
    pb.redirectOutput(ProcessBuilder.Redirect.PIPE)
    // Stderr stays separate from stdout so that each stream gets its own reader thread and
    // handler.
    pb.redirectErrorStream(false)

    // Setup process arguments
    pb.command(cli.path, *args.toTypedArray())

    // Start the process
    val process: Process
    try {
      process = pb.start()
    } catch (t: Throwable) {
      ZVk.Zd(t, "${strings[7]}$cli${strings[8]}${args.joinToString("")}${strings[19]}${t.message}")
      // A start failure is logged with the whole command line and handed to propagate with its
      // cause, before any I/O thread exists.
      propagate("${strings[6]}${t.message}", t)
    }

    ZVk.Za("${strings[2]}$cli${strings[17]}${args.joinToString("")}")

    // The counter value is taken and then incremented, so the first run gets suffix 42 and the
    // next gets 43. The id prefixes thread names and log lines.
    val processId = "[${cli.name}${strings[21]}${idCounter.andIncrement}"
    val lineEnding = PlatformInfo.getDefaultCharset()

    ZVk.Za("${strings[29]}$processId${strings[18]}$lineEnding${strings[28]}")

    // === START ALL IO THREADS ===
    // Send text input
    val threads = listOf(
        startNamedThread(processId, strings[22], ProcessStdinWriter(process, input)),
        startStreamThread(lineEnding, processId, strings[20], process, ProcessInputStreamGetter, wrapLineHandler(processId, strings[12], outputHandler)),
        startStreamThread(lineEnding, processId, strings[1], process, ProcessErrorStreamGetter, wrapLineHandler(processId, strings[9], errorHandler))
    )

    var exitCode: Int? = null

    try {
      var waitForStatus = false
      try {
        // === WAIT FOR EXIT STATUS ===
        // Wait for the process, bounded by the timeout if one is given
        if (timeoutMillis <= 0L) {
          process.waitFor()
          waitForStatus = true
        }
        if (!waitForStatus) {
          val timeouted = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)
          // false means the time ran out and the process is still alive; it is killed below.
          if (!timeouted) {
            ZVk.Za(strings[11])
          }
        }
      } catch (ex: Throwable) {
        // Any failure while waiting, interruption included, is only logged so that the kill and
        // cleanup still run.
        ZVk.Za(ex, "${strings[4]}${ex.message}")
      }

      if (process.isAlive) {
        // Waiting after destroyForcibly lets exitValue succeed, since exitValue throws for a
        // process that has not terminated.
        process.destroyForcibly().waitFor()
      }
      exitCode = process.exitValue()
    } finally {
      // The I/O threads are interrupted and joined even when exitValue throws, so none outlives
      // this call.
      threads.forEach { it.interrupt() }
      threads.forEach { it.join() }
    }
    ZVk.Za("${strings[29]}$processId${strings[16]}$exitCode")
    if (0 != exitCode) {
      propagate("${strings[25]}$exitCode")
    }
  }

  private fun startNamedThread(processId: String, streamType: String,
                               runnable: () -> Unit
  ): Thread {
    // The semaphore makes the caller wait until the new thread body has actually begun before the
    // thread is returned.
    val sem = Semaphore(0)
    val thread = thread(start = true, isDaemon = true, name = "$processId-$streamType") {
      // Let the starting thread know this thread is running
      sem.release()
      runnable()
    }
    try {
      sem.acquire()
    } catch (e: InterruptedException) {
      ZVk.Za(e, "${strings[29]}$processId${strings[15]}${e.message}")
      // If the caller is interrupted while waiting, the new thread is interrupted too but is still
      // returned, so runProcess joins it later.
      thread.interrupt()
    }
    return thread
  }


  private fun startStreamThread(
    lineSeparator: Charset,
    processId: String,
    streamType: String,
    process: Process, property: (Process) -> InputStream,
    lineHandler: (String) -> Unit
  ): Thread {
    return startNamedThread(processId, streamType, ProcessOutputReader(lineSeparator, lineHandler, property, process))
  }

  private fun wrapLineHandler(processId: String,
                              streamType: String,
                              lineHandler: (String) -> Unit): (String) -> Unit {
    return ProcessLineForwarder(processId, streamType, lineHandler)
  }

  private fun toKeyedChars(text: String): CharArray {
    val chars = text.toCharArray()
    // Only single-character text gets its one character pre-XORed with 0x75; longer text is passed
    // through unchanged.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x75).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The mask cycles through seven values by position and is combined with the key, so index 7
      // uses the same mask as index 0.
      val mask = when (index % 7) {
        0 -> 50
        1 -> 7
        2 -> 126
        3 -> 111
        4 -> 77
        5 -> 71
        else -> 117
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded texts share one String instance.
    return String(chars).intern()
  }
}
