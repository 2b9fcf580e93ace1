/*
 * Parses and formats byte sizes in 1024-based units, measures a file or directory tree, writes
 * files and syncs them to disk, creates, copies and deletes trees, and wraps streams to count,
 * chunk, discard or defer flushing. The parser and the formatter share the KB to TB constants.
 * Unit suffixes and message texts come from a string table built while the object initializes.
 * Each wrapper stream delegates to the stream it is given, and closing the wrapper also closes
 * that stream.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.copyFile

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.RoundingMode
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

import org.tinylog.kotlin.Logger

object FileUtil {
  /**
   * Units are binary: each one is 1024 times the one before, so TB is 2^40 bytes.
   */
  val KB: Long = 1024
  val MB = 1024L * 1024
  val GB = 1024L * 1024 * 1024
  val TB = 1024L * 1024 * 1024 * 1024
  /**
   * The postfixes are assigned in the init block because decodedStrings is declared later and is
   * filled only in initialization order.
   */
  val B_POSTFIX: String
  val KB_POSTFIX: String
  val MB_POSTFIX: String
  val GB_POSTFIX: String
  val TB_POSTFIX: String

  /**
   * Spaces are removed and the text is lowercased before matching. A matching suffix is stripped,
   * the remainder is parsed recursively, and the result is multiplied by that suffix's unit. For
   * example, 3 followed by the entry-11 suffix yields 3 * MB = 3145728.
   */
  fun parseFileSize(fileSizeStr: String): Long {
    var fileSizeStr = fileSizeStr
    fileSizeStr = fileSizeStr.replace(" ", "")
    fileSizeStr = fileSizeStr.trim().lowercase(Locale.getDefault())
    // A length of at least 3 leaves at least one character after two are stripped.
    if (fileSizeStr.length >= 3) {
      if (fileSizeStr.endsWith(decodedStrings[36])) {
        return parseFileSize(fileSizeStr.substring(0, fileSizeStr.length - 2)) * KB
      } else if (fileSizeStr.endsWith(decodedStrings[11])) {
        return parseFileSize(fileSizeStr.substring(0, fileSizeStr.length - 2)) * MB
      } else if (fileSizeStr.endsWith(decodedStrings[21])) {
        return parseFileSize(fileSizeStr.substring(0, fileSizeStr.length - 2)) * GB
      } else if (fileSizeStr.endsWith(decodedStrings[7])) {
        return parseFileSize(fileSizeStr.substring(0, fileSizeStr.length - 2)) * TB
      }
    }
    // Three-character suffixes are tried only when no two-character suffix matched.
    if (fileSizeStr.length >= 4) {
      if (fileSizeStr.endsWith(decodedStrings[33])) {
        return parseFileSize(fileSizeStr.substring(0, fileSizeStr.length - 3)) * KB
      } else if (fileSizeStr.endsWith(decodedStrings[3])) {
        return parseFileSize(fileSizeStr.substring(0, fileSizeStr.length - 3)) * MB
      } else if (fileSizeStr.endsWith(decodedStrings[8])) {
        return parseFileSize(fileSizeStr.substring(0, fileSizeStr.length - 3)) * GB
      } else if (fileSizeStr.endsWith(decodedStrings[2])) {
        return parseFileSize(fileSizeStr.substring(0, fileSizeStr.length - 3)) * TB
      }
    }
    // Anything that is not a plain integer, including an empty string, makes toLong throw
    // NumberFormatException.
    return fileSizeStr.toLong()
  }

  fun formatFileSize(fileSize: Long): String {
    return formatFileSize(fileSize, 2)
  }

  /**
   * Picks the largest unit that does not exceed the size. For example, 1536 becomes 1536/1024 =
   * 1.5 with KB_POSTFIX, and 1073741823 divided by MB is 1023.999..., which floors to 1023.99
   * rather than rounding up to 1024.
   */
  fun formatFileSize(fileSize: Long, maxFractionDigits: Int): String {
    val df = DecimalFormat()
    val symbols = DecimalFormatSymbols()
    // Forcing '.' keeps the decimal separator the same in every default locale.
    symbols.decimalSeparator = '.'
    df.decimalFormatSymbols = symbols
    df.roundingMode = RoundingMode.FLOOR
    df.maximumFractionDigits = maxFractionDigits
    return if (fileSize >= TB) {
      df.format(fileSize.toDouble() / TB) + TB_POSTFIX
    } else if (fileSize >= GB) {
      df.format(fileSize.toDouble() / GB) + GB_POSTFIX
    } else if (fileSize >= MB) {
      df.format(fileSize.toDouble() / MB) + MB_POSTFIX
    } else if (fileSize >= KB) {
      df.format(fileSize.toDouble() / KB) + KB_POSTFIX
    } else {
      // Sizes below 1 KB, including negative ones, are printed as whole bytes.
      fileSize.toString() + B_POSTFIX
    }
  }

  /**
   * A regular file counts as one entry of its own length, clamped at zero. A directory is walked,
   * summing every entry that the visitor reports as a file. Null is returned when the walk fails
   * or the path is neither a file nor a directory.
   */
  fun directorySize(repositoryPath: File): DirectoryInfo? {
    // Usable space is read first, so it is reported for a single file as well.
    val free = repositoryPath.usableSpace
    if (repositoryPath.isFile) {
      return DirectoryInfo(max(0L, repositoryPath.length()), 1, free)
    } else if (repositoryPath.isDirectory) {
      try {
        val size = AtomicLong(0L)
        val num = AtomicInteger(0)
        val stopped = AtomicBoolean()
        Files.walkFileTree(repositoryPath.toPath(), object : SimpleFileVisitor<Path>() {
          // Directories themselves add neither size nor count; only the entries passed to
          // visitFile do.
          override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            size.addAndGet(attrs.size())
            num.incrementAndGet()
            return FileVisitResult.CONTINUE
          }

          // One unreadable entry ends the whole walk, and the flag turns that into null instead of
          // a partial total.
          override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
            stopped.set(true)
            return FileVisitResult.TERMINATE
          }
        })
        if (!stopped.get()) {
          return DirectoryInfo(size.get(), num.get(), free)
        }
      } catch (e: IOException) {
        // The exception is logged and the method falls through to return null.
        Logger.warn(e, decodedStrings[26] + e.message)
      }
    }
    return null // Failed to compute directory size
  }

  /**
   * Creates any missing parent directories, writes all bytes, and syncs to disk before use closes
   * the stream, even when the write throws.
   */
  @Throws(IOException::class)
  fun writeAndFlush(file: File, data: ByteArray) {
    if (file.parentFile != null) {
      mkdirs(file.parentFile)
    }
    FileOutputStream(file).use {
      fos -> fos.write(data); flush(fos)
    }
  }

  @Throws(IOException::class)
  fun flush(fos: FileOutputStream) {
    // force(true) also writes file metadata; the descriptor is then synced as well.
    fos.channel.force(true)
    fos.fd.sync()
  }

  @Throws(IOException::class)
  fun mkdirs(path: File) {
    // The boolean result of mkdirs is not used; the state afterwards decides, so an existing
    // directory passes.
    path.mkdirs()
    if (!path.isDirectory) {
      // A regular file at the path gets a different message from any other failure.
      if (path.isFile) {
        throw IOException(decodedStrings[1] + path)
      }
      throw IOException(decodedStrings[30] + path)
    }
  }

  /**
   * Accepts null. Only IOException from close is swallowed; any other exception propagates.
   */
  fun close(c: Closeable?) {
    if (c == null) return
    try {
      c.close()
    } catch (ignored: IOException) {
    }
  }

  /**
   * Null entries are skipped. Any Throwable from one flush is logged, and the remaining streams
   * are still flushed.
   */
  fun flushAndCatch(vararg streams: OutputStream?) {
    for (os in streams) {
      if (os == null) continue
      try {
        os.flush()
      } catch (t: Throwable) {
        Logger.info(t, decodedStrings[9] + t.message)
      }
    }
  }

  fun noFlushAndFlushOnCloseOutputStream(os: OutputStream): OutputStream {
    return object : OutputStream() {
      override fun write(b: Int) {
        os.write(b)
      }

      override fun write(b: ByteArray, off: Int, len: Int) {
        os.write(b, off, len)
      }

      // flush requests are ignored, the stream is flushed only when closed
      override fun flush() {
      }

      /**
       * Closing is the only time the wrapped stream is flushed.
       */
      override fun close() {
        os.flush()
        os.close()
      }
    }
  }

  /**
   * A buffSize of zero or less passes each write through whole.
   */
  fun limitMaxWriteSize(os: OutputStream, buffSize: Int): OutputStream {
    return object : OutputStream() {
      override fun write(b: Int) {
        os.write(b)
      }

      // splits large writes into chunks of at most buffSize bytes
      override fun write(b: ByteArray, off: Int, len: Int) {
        var pos = off
        var remaining = len
        while (remaining > 0) {
          // For example, len 10 with buffSize 4 writes chunks of 4, 4 and 2; a len of 0 writes
          // nothing.
          val chunk = if (buffSize > 0) minOf(remaining, buffSize) else remaining
          os.write(b, pos, chunk)
          pos += chunk
          remaining -= chunk
        }
      }

      override fun flush() {
        os.flush()
      }

      override fun close() {
        os.close()
      }
    }
  }

  /**
   * The AtomicLong overloads adapt the counter and then use the Counter overloads below.
   */
  fun countingStream(stream: InputStream, counter: AtomicLong): InputStream {
    return countingStream(stream, fromAtomicLong(counter))
  }

  fun countingStream(stream: OutputStream, counter: AtomicLong): OutputStream {
    return countingStream(stream, fromAtomicLong(counter))
  }

  fun countingStream(stream: InputStream, counter: Counter): InputStream {
    return object : InputStream() {
      override fun read(): Int {
        val b = stream.read()
        // The end-of-stream value -1 is not counted.
        if (b >= 0) counter.inc(1)
        return b
      }

      override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = stream.read(b, off, len)
        // Only positive read results add to the count, so -1 and 0 leave it unchanged.
        if (n > 0) counter.inc(n.toLong())
        return n
      }

      override fun close() {
        stream.close()
      }
    }
  }

  fun countingStream(stream: OutputStream, counter: Counter): OutputStream {
    return object : OutputStream() {
      override fun write(b: Int) {
        stream.write(b)
        counter.inc(1)
      }

      override fun write(b: ByteArray, off: Int, len: Int) {
        stream.write(b, off, len)
        // The count grows only after the wrapped write returns, so a write that throws is not
        // counted.
        counter.inc(len.toLong())
      }

      override fun flush() {
        stream.flush()
      }

      override fun close() {
        stream.close()
      }
    }
  }

  private fun fromAtomicLong(counter: AtomicLong): Counter {
    return object : Counter {
      override fun inc(count: Long) {
        counter.addAndGet(count)
      }
    }
  }

  /**
   * Discards every byte; flush and close keep the default behavior of OutputStream.
   */
  fun nullOutputStream(): OutputStream {
    return object : OutputStream() {
      override fun write(b: Int) {
      }

      override fun write(b: ByteArray, off: Int, len: Int) {
      }
    }
  }

  fun nullInputStream(): InputStream {
    return object : InputStream() {
      /**
       * Reports end of stream on every read.
       */
      override fun read(): Int = -1
    }
  }

  fun streamFromBytes(buff: ByteArray): InputStream {
    return ByteArrayInputStream(buff)
  }

  fun streamFromBytes(buff: ByteArray, off: Int, len: Int): InputStream {
    return ByteArrayInputStream(buff, off, len)
  }

  /**
   * Returns without doing anything when both paths are equal or the source is missing. A directory
   * is copied by recursing into each child under the same name in the target.
   */
  fun copy(from: File, to: File) {
    if (from == to) return
    if (!from.exists()) return
    if (from.isFile) {
      to.mkdirs()
      from.copyFile(to)
    } else {
      for (f in from.listFiles() ?: return) {
        copy(f, File(to, f.name))
      }
    }
  }

  /**
   * Children are deleted depth first, and the first child that fails stops the call with false. A
   * missing path counts as deleted.
   */
  fun delete(file: File): Boolean {
    for (child in file.listFiles() ?: arrayOf()) {
      if (!delete(child)) return false
    }
    // do many attempts with small wait
    var i = 0
    // Tries up to 10 times, 10 ms apart, for about 100 ms in total.
    while (i < 10) {
      if (file.delete() || !file.exists()) return true
      try {
        Thread.sleep(10L)
      } catch (ignored: InterruptedException) {
        // An interrupt ends the retries, and the method returns false.
        break
      }
      i++
    }
    return false
  }

  /**
   * Receives the byte counts from the counting streams.
   */
  interface Counter {
    fun inc(count: Long)
  }

  private val decodedStrings: Array<String> = decodeStrings()

  init {
    B_POSTFIX = decodedStrings[22]
    KB_POSTFIX = decodedStrings[35]
    MB_POSTFIX = decodedStrings[6]
    GB_POSTFIX = decodedStrings[23]
    TB_POSTFIX = decodedStrings[24]
  }

  // Unpacks the string table: each entry is a length char followed by that many encoded chars
  private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(39)
    var count = 0
    var packed = ""
    var length = packed.length
    var chunkLength = 4
    var pos = -1
    var key = 14
    var secondPass = false
    // Each pass decodes one entry per iteration and then reads the length of the next entry from
    // the character at pos.
    while (true) {
      pos++
      result[count++] = decode(key, unmask(packed.substring(pos, pos + chunkLength)))
      pos += chunkLength
      if (pos < length) {
        chunkLength = packed[pos].code
        continue
      }
      // After the first table is used up, a second table with its own key and first length fills
      // the following slots.
      if (secondPass) break
      secondPass = true
      packed = ""
      length = packed.length
      chunkLength = '2'.code
      pos = -1
      key = 10
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  /**
   * Flips only the first character, and only for chunks shorter than two characters.
   */
  private fun unmask(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x55).toChar()
    }
    return chars
  }

  /**
   * XORs each character with the key combined with one of seven masks that repeat by position. The
   * result is interned, so equal entries share one instance.
   */
  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 83
        1 -> 20
        2 -> 18
        3 -> 120
        4 -> 45
        5 -> 31
        else -> 85
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
