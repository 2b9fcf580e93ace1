/*
 * Decides on Windows whether this process is the main instance by creating a named file mapping
 * backed by the paging file, with a name derived from a per-user key. The first process to create
 * the mapping keeps its handle in mainInstanceFileMapping. Later processes get an already-exists
 * error, close their own handle and report themselves as secondary. makeSingleApplicationKey
 * hashes a fixed GUID together with the user profile path, makeFileName turns that hash into the
 * mapping name, and releaseMainInstance closes the kept handle so a later start can become main.
 * Log output goes to tinylog when that is enabled, otherwise to the BootstrapLogger's message list
 * and writer.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger
import com.jetbrains.toolbox.log.BootstrapLogger.LogEntry
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinNT
import java.security.MessageDigest
import org.tinylog.Level
import org.tinylog.kotlin.Logger

class Win32ApplicationStartLock : ApplicationStartLock() {

  /**
   * Non-null only while this process holds main status. It stays null for a secondary instance,
   * after release, and after a failed attempt.
   */
  private var mainInstanceFileMapping: WinNT.HANDLE? = null

  companion object {
    private const val PAGE_READWRITE = 4
  }

  /**
   * Returns true only when this call created the mapping. It returns false if CreateFileMapping
   * fails outright. Any throwable is logged, the handle is closed and the throwable is rethrown.
   */
  override fun tryAcquireMainInstance(bootstrapLogger: BootstrapLogger): Boolean {
    if (!OS.isWindows()) {
      throw IllegalArgumentException("This is a Windows-specific implementation")
    }

    // Declared outside the try so the catch block can close a handle that was opened before the
    // failure.
    var fileMapping: WinNT.HANDLE? = null
    return try {
      val uniqueKey = makeSingleApplicationKey()
      val mappingName = makeFileName(uniqueKey, "qipc_sharedmemory_")
      // INFO goes to Logger.info and every other level, WARN included, goes to Logger.error. In
      // the buffered path the stack trace is appended to the written line.
      val logMsg = { message: String, level: Level, t: Throwable? ->
        if (bootstrapLogger.isTinylogEnabled) {
          when (level) {
            Level.INFO -> Logger.info(message)
            else -> if (t == null) Logger.error(message) else Logger.error(t, message)
          }
        } else {
          bootstrapLogger.messages.add(LogEntry(level, message, t))
          bootstrapLogger.writeln(level, message + (t?.let { "\n${it.stackTraceToString()}" } ?: ""))
        }
      }

      logMsg("Trying to acquire file mapping: $mappingName", Level.INFO, null)
      // INVALID_HANDLE_VALUE as the file makes the mapping live in the paging file rather than on
      // disk. The size is 0 high and 65535 low bytes, and the name is passed with an explicit
      // trailing NUL.
      fileMapping = Kernel32.INSTANCE.CreateFileMapping(
        WinBase.INVALID_HANDLE_VALUE,
        null,
        PAGE_READWRITE,
        0,
        65535,
        "$mappingName\u0000"
      )

      if (fileMapping == null) {
        val error = Kernel32.INSTANCE.GetLastError()
        logMsg("Failed to access file mapping: $error", Level.ERROR, null)
        return false
      }

      // Check if the mapping already existed before we created it
      val mappingAlreadyExists = Kernel32.INSTANCE.GetLastError() == 183 // ERROR_ALREADY_EXISTS

      // When the object already exists, CreateFileMapping still returns a valid handle to it. A
      // secondary instance must therefore close that handle itself.
      if (mappingAlreadyExists) {
        logMsg("instance type: SECONDARY", Level.INFO, null)
        safeCloseHandle(bootstrapLogger, fileMapping)
      } else {
        logMsg("instance type: MAIN", Level.INFO, null)
        mainInstanceFileMapping = fileMapping
      }

      !mappingAlreadyExists
    } catch (t: Throwable) {
      val logMsg = { message: String, level: Level, t: Throwable? ->
        if (bootstrapLogger.isTinylogEnabled) {
          when (level) {
            Level.INFO -> Logger.info(message)
            else -> if (t == null) Logger.error(message) else Logger.error(t, message)
          }
        } else {
          bootstrapLogger.messages.add(LogEntry(level, message, t))
          bootstrapLogger.writeln(level, message + (t?.let { "\n${it.stackTraceToString()}" } ?: ""))
        }
      }

      logMsg("Unexpected error while checking the file mapping", Level.ERROR, t)
      safeCloseHandle(bootstrapLogger, fileMapping)

      // Reset the main instance file mapping if we had set it
      if (fileMapping == mainInstanceFileMapping) {
        mainInstanceFileMapping = null
      }

      // The caller sees the original throwable after cleanup; it is not converted to a false
      // result.
      throw t
    }
  }

  /**
   * Does nothing harmful when no handle is held, because safeCloseHandle ignores null. A second
   * call is therefore a no-op.
   */
  override fun releaseMainInstance(bootstrapLogger: BootstrapLogger) {
    safeCloseHandle(bootstrapLogger, mainInstanceFileMapping)
    mainInstanceFileMapping = null
  }

  /**
   * Produces 32 lowercase hex characters: the 16-byte MD5 of the GUID bytes followed by the
   * profile path bytes. It throws IllegalStateException when USERPROFILE is unset, which
   * tryAcquireMainInstance logs and rethrows.
   */
  fun makeSingleApplicationKey(): String {
    val md5Data = MessageDigest.getInstance("MD5")

    // Add the GUID
    val guid = "6CB3F228-C947-4507-AB81-7E65EFA92B87"
    md5Data.update(guid.toByteArray())

    // Add user home directory
    val userHome = System.getenv("USERPROFILE") ?: throw IllegalStateException("USERPROFILE environment variable is not set")

    // Use '/' instead of '\'
    val normalizedHome = userHome.replace("\\", "/")

    md5Data.update(normalizedHome.toByteArray())

    // Each byte becomes exactly two hex digits, so a byte of -1 gives "ff".
    return md5Data.digest().joinToString("") { "%02x".format(it) }
  }

  /**
   * An empty key gives "" with no prefix. Otherwise the result is prefix + the letters of key +
   * the 40-hex-character SHA-1 of key. For example, key "a1b2" yields prefix + "ab" +
   * sha1hex("a1b2").
   */
  fun makeFileName(key: String, prefix: String): String {
    if (key.isEmpty()) {
      return ""
    }

    val hashedFileName = MessageDigest.getInstance("SHA-1")
      .digest(key.toByteArray())
      .joinToString("") { "%02x".format(it) }

    // Keep only the letters from the key
    val fileNameChars = key.filter { it.isLetter() }
    return prefix + fileNameChars + hashedFileName
  }

  /**
   * Never propagates an Exception: a null handle is skipped, a failed close is logged as WARN with
   * the last error code, and a thrown exception is logged as WARN.
   */
  private fun safeCloseHandle(bootstrapLogger: BootstrapLogger, fileMapping: WinNT.HANDLE?) {
    fileMapping?.let { handle ->
      try {
        if (Kernel32.INSTANCE.CloseHandle(handle)) {
          val logMsg = { message: String, level: Level, t: Throwable? ->
            if (bootstrapLogger.isTinylogEnabled) {
              when (level) {
                Level.INFO -> Logger.info(message)
                else -> if (t == null) Logger.error(message) else Logger.error(t, message)
              }
            } else {
              bootstrapLogger.messages.add(LogEntry(level, message, t))
              bootstrapLogger.writeln(level, message + (t?.let { "\n${it.stackTraceToString()}" } ?: ""))
            }
          }
          logMsg("Successfully closed file mapping handle", Level.INFO, null)
        } else {
          val error = Kernel32.INSTANCE.GetLastError()
          val logMsg = { message: String, level: Level, t: Throwable? ->
            if (bootstrapLogger.isTinylogEnabled) {
              if (t == null) Logger.warn(message) else Logger.warn(t, message)
            } else {
              bootstrapLogger.messages.add(LogEntry(level, message, t))
              bootstrapLogger.writeln(level, message + (t?.let { "\n$it" } ?: ""))
            }
          }
          logMsg("Failed to close handle: $error", Level.WARN, null)
        }
      } catch (e: Exception) {
        val logMsg = { message: String, level: Level, t: Throwable? ->
          if (bootstrapLogger.isTinylogEnabled) {
            if (t == null) Logger.warn(message) else Logger.warn(t, message)
          } else {
            bootstrapLogger.messages.add(LogEntry(level, message, t))
            bootstrapLogger.writeln(level, message + (t?.let { "\n$t" } ?: ""))
          }
        }
        logMsg("Error while closing handle", Level.WARN, e)
      }
    }
  }
}
