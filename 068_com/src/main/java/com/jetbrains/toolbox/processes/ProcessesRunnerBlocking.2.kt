/*
 * Starts an external program with piped standard input, output and error, feeds it a byte array,
 * streams its decoded output text to callbacks and waits for it to exit.
 * executeProcessWithInputAndWait configures a ProcessBuilder, starts the process and then starts
 * three daemon threads through thread(): one writes the input, and two run readThread, which
 * decodes bytes with ProcessOutputDecoder and passes the text through a safeHandler wrapper. After
 * the wait, a process that is still alive is killed, its exit code is read, and the threads are
 * interrupted and joined. Log and error text comes from string tables that unpackStrings fills
 * when the object is initialised. sharedProperty is read once at the start of each looping
 * function, and when it is non-null those loops stop after their first pass.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.errorResult
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.tinylog.kotlin.Logger

object ProcessesRunnerBlocking {

  // Marker consulted by the loops below; a reader thread sets it once it finishes
  // while ApplicationHandler's marker is still unset.
  @JvmStatic
  var sharedProperty: IntArray? = null

  /**
   * Each table lists entries in the order its segments are unpacked; the messages below pick
   * entries from it by fixed index.
   */
  private val strings: Array<String> = ArrayList<String>().also {
    unpackStrings("", 8, 76, 0x6F, intArrayOf(0x34, 0x7C, 0x7A, 0x14, 0x5F, 0x26, 0x6F), it)
    unpackStrings("", 5, 3, 0x6F, intArrayOf(0x34, 0x7C, 0x7A, 0x14, 0x5F, 0x26, 0x6F), it)
  }.toTypedArray()

  private val threadStrings: Array<String> = ArrayList<String>().also {
    unpackStrings("", 2, 64, 0x6F, intArrayOf(0x7F, 0x3C, 0x44, 0x32, 0x48, 0x75, 0x6F), it)
  }.toTypedArray()

  private val handlerStrings: Array<String> = ArrayList<String>().also {
    unpackStrings("", 3, 5, 0x10, intArrayOf(0x1B, 0x2C, 0x76, 0x38, 0x01, 0x1A, 0x10), it)
    unpackStrings("", 5, 109, 0x10, intArrayOf(0x1B, 0x2C, 0x76, 0x38, 0x01, 0x1A, 0x10), it)
  }.toTypedArray()

  /**
   * Each started process appends the next value to its name, so thread and log names from
   * concurrent runs stay distinct.
   */
  private val processCounter = AtomicLong(42)

  private fun thread(processName: String, threadName: String, action: () -> Unit): Thread {
    // A zero-permit semaphore makes the caller block until the new thread is actually running. If
    // the caller is interrupted while it waits, the new thread is interrupted too and still
    // returned.
    val readerStarted = Semaphore(0)
    val th = kotlin.concurrent.thread(start = true, isDaemon = true, name = "$processName$threadName") {
      try {
        readerStarted.release()
        action()
      }
      catch (t: Throwable) {
        // InterruptedException is expected when executeProcessWithInputAndWait interrupts its
        // threads, so it is not logged.
        if (t !is InterruptedException) Logger.error(t, "${threadStrings[1]}$processName${threadStrings[0]}$threadName${threadStrings[2]}${t.message}")
      }
    }
    try {
      readerStarted.acquire()
    }
    catch (e: InterruptedException) {
      Logger.warn(e, "${strings[0]}$processName${strings[24]}${e.message}")
      th.interrupt()
    }
    return th
  }


  private fun readThread(charset: Charset, processName: String, threadName: String, process: Process, processStream: (Process) -> InputStream, callback: (String) -> Unit): Thread =
    thread(processName, threadName) {
      val buffer = CharBuffer.allocate(CHAR_BUFFER_SIZE)
      val decoder = ProcessOutputDecoder(charset, buffer, callback)
      val flag = sharedProperty
      val byteBuffer = ByteBuffer.allocate(BYTES_BUFFER_SIZE)
      processStream(process).use {
        // Counts consecutive polls that found no new bytes; any arrival resets it.
        var unavailableDataReceived = 0

        // Fills the buffer from its current position until the stream returns nothing or the
        // buffer is full. For example, with 10 bytes remaining, reads of 4 and then 6 fill it, the
        // loop breaks and NEW_DATA_ARRIVED is returned.
        fun readNewBytes(): ReadResult {
          var read = 0
          while (true) {
            // The offset is added because array() exposes the whole backing array, not just the
            // region after position.
            val count = it.read(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), byteBuffer.remaining())
            if (count <= 0) break
            read += count
            byteBuffer.position(byteBuffer.position() + count)
            Thread.yield()
            if (!byteBuffer.hasRemaining()) {
              break
            }
          }
          return if (read > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
        }

        fun readProcessOutput() {
          try {
            // Polling stops once the process exits or the thread is interrupted, and the drain
            // loop below then handles bytes still buffered in the pipe.
            while (process.isAlive && !Thread.currentThread().isInterrupted) {
              when (readAvailableByteBuffer(it, byteBuffer)) {
                ReadResult.NOT_AVAILABLE -> {
                  unavailableDataReceived += 1
                  // wait while the process finishes
                  process.waitFor(100, TimeUnit.MILLISECONDS)
                  if (flag != null) {
                    decoder.decode(byteBuffer)
                    unavailableDataReceived = 0
                  }
                }
                ReadResult.NEW_DATA_ARRIVED -> {
                  decoder.decode(byteBuffer)
                  unavailableDataReceived = 0
                }
                else -> {}
              }
              // After six empty polls in a row, each waiting up to 100 ms unless the process exits
              // sooner, the decoder is forced so partial text is not held back indefinitely.
              if (unavailableDataReceived > 5) {
                decoder.force()
                unavailableDataReceived = 0
                if (flag != null) break
              }
            }
            // read what is left in the stream
            while (readNewBytes() != ReadResult.NOT_AVAILABLE) {
              decoder.decode(byteBuffer)
              if (flag != null) break
            }
          }
          finally {
            // Runs even when reading throws, so the decoder always gets its final end call.
            decoder.end(byteBuffer)
          }

        }

        readProcessOutput()
      }
      // This runs only after the stream has been closed by use.
      if (ApplicationHandler.sharedProperty == null)
        sharedProperty = IntArray(5)
    }

  /**
   * Logs each line of a chunk at debug level, then passes the whole chunk to the callback. A
   * callback exception is logged and swallowed, so the reader thread keeps reading.
   */
  private fun safeHandler(processName: String, threadName: String, anotherHandler: (String) -> Unit): (String) -> Unit =
    { text: String ->
      val flag = sharedProperty
      for (line in text.lineSequence()) {
        Logger.debug("$processName${handlerStrings[2]}$threadName${handlerStrings[0]}$line")
        if (flag != null) break
      }
      val errorMsg = "${handlerStrings[1]}$processName${handlerStrings[4]}"
      try {
        anotherHandler(text)
      }
      catch (t: Throwable) {
        Logger.error(t,  errorMsg + t.message)
      }
    }

  fun executeProcessWithInputAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    input: ByteArray,
    additionalEnvironment: Map<String, String>,
    timeout: Long,
    onOutput: (String) -> Unit = {},
    onError: (String) -> Unit = {}): Unit {
    val flag = sharedProperty
    val fullCommand = arguments.joinToString("")
    Logger.info("${strings[12]}$path${strings[25]}$fullCommand")

    val builder = ProcessBuilder()
    // The environment is prepared before the directory and redirects are set.
    ProcessRunnerEnvironment.prepareUserEnvironment(builder, additionalEnvironment)

    workingDir?.let {
      builder.directory(it)
    }

    builder.redirectError(ProcessBuilder.Redirect.PIPE)
    builder.redirectInput(ProcessBuilder.Redirect.PIPE)
    builder.redirectOutput(ProcessBuilder.Redirect.PIPE)
    // Standard error stays a separate pipe, which is why two reader threads are started.
    builder.redirectErrorStream(false)
    builder.command(path.path, *arguments.toTypedArray())

    // If the start fails, nothing else is created; the error is logged and errorResult is
    // returned.
    val process: Process = try {
      builder.start()
    }
    catch (t: Throwable) {
      Logger.debug(t, "${strings[1]}$path${strings[23]}$fullCommand${strings[15]}${t.message}")
      return errorResult("${strings[19]}${t.message}", t)
    }

    val processName = "${path.name}${strings[8]}${processCounter.getAndIncrement()}"

    val systemCharset = OS.systemCharset

    Logger.debug("${strings[1]}$processName${strings[7]}$systemCharset${strings[17]}")
    // Threads are listed as writer, stdout reader and stderr reader. Each has started running
    // before the next is created.
    val readerThreads = listOf(
      thread(processName, strings[13]) {
        inputWriterAction(process, input)()
      },
      readThread(systemCharset, processName, strings[20], process, { it.inputStream }, safeHandler(processName, strings[14], onOutput)),
      readThread(systemCharset, processName, strings[27], process, { it.errorStream }, safeHandler(processName, strings[10], onError)))

    val exitCode: Int = try {
      try {
        // A timeout of zero or less waits with no limit. For example, a timeout of 5000 waits up
        // to five seconds and logs if the process is still running.
        if (timeout <= 0) {
          process.waitFor()
        }
        if (timeout > 0 || flag != null) {
          if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
            Logger.debug(strings[22])
          }
        }
      }
      catch (e: Throwable) {
        Logger.warn(e, "${strings[9]}${e.message}")
      }
      // Killing the process and waiting for it means exitValue below does not throw for a process
      // that is still running.
      if (process.isAlive) {
        process.destroyForcibly().waitFor()
      }

      process.exitValue()
    }
    finally {
      // All threads are interrupted before any join, so they can wind down at the same time rather
      // than one after another.
      for (readerThread in readerThreads) {
        readerThread.interrupt()
        if (flag != null) break
      }
      for (readerThread in readerThreads) {
        readerThread.join()
        if (flag != null) break
      }
    }

    Logger.debug("${strings[1]}$processName${strings[16]}$exitCode")
    // A non-zero exit code is passed to errorResult together with the code.
    if (exitCode != 0) {
      errorResult("${strings[3]}$exitCode")
    }
  }

  // Splits a packed segment into entries; each entry after the first is preceded by its length.
  private fun unpackStrings(packed: String, firstLength: Int, key: Int, singleCharMask: Int, masks: IntArray, out: MutableList<String>) {
    var index = 0
    var length = firstLength
    while (true) {
      // For example, with firstLength 2, characters 0–1 form the first entry. If the code of
      // character 2 is 3, characters 3–5 form the next entry, and unpacking stops when the index
      // reaches the end.
      out.add(decodeString(key, stringToChars(packed.substring(index, index + length), singleCharMask), masks))
      index += length
      if (index >= packed.length) break
      length = packed[index].code
      index++
    }
  }

  // One-character entries carry an extra mask on their only character.
  private fun stringToChars(s: String, singleCharMask: Int): CharArray {
    val s1 = s.toCharArray()
    if (s1.size < 2) {
      s1[0] = (s1[0].code xor singleCharMask).toChar()
    }
    return s1
  }

  private fun decodeString(s: Int, str: CharArray, masks: IntArray): String {
    val len = str.size
    var i: Int = 0
    while (len > i) {
      // Each character is XORed with the key combined with one of seven masks in rotation;
      // position 8, for instance, uses masks[1].
      str[i] = (str[i].code xor (s xor masks[i % 7])).toChar()
      i++
    }
    // Interning makes equal decoded strings share a single instance.
    return String(str).intern()
  }

}
