package com.jetbrains.toolbox.platform.os.mac.interop

import com.jetbrains.app.os.Os
import com.sun.jna.LastErrorException
import com.sun.jna.Library
import com.sun.jna.Native
import org.tinylog.kotlin.Logger
import kotlin.lazy

/**
 * Minimal JNA bindings for the two libc functions we need to detect effective write
 * access to a path on macOS. `access(2)` gives the fast path; `getxattr(2)` is consulted
 * only to check for the `com.apple.macl` attribute when `access(2)` fails with `EPERM`.
 *
 * Loaded lazily. On other platforms [INSTANCE] is `null` and callers fall back to the
 * `Unknown` path.
 */
internal interface MacLibC : Library {

  /**
   * Declaring LastErrorException makes JNA raise errno as an exception; writeAccess depends on
   * this.
   */
  @Throws(LastErrorException::class)
  fun access(path: ByteArray, mode: Int): Int

  /**
   * Failure appears only as a negative return; with a null value and size 0 it just reports
   * whether the attribute exists.
   */
  fun getxattr(
    path: ByteArray,
    name: String,
    value: ByteArray?,
    size: Long,
    position: Int,
    options: Int,
  ): Long

  companion object {
    /**
     * The result, including null, is cached, so a failed load is never retried.
     */
    private val lazyInstance = lazy {
      if (!Os.isMac) return@lazy null
      try {
        Native.load("c", MacLibC::class.java)
      }
      catch (e: UnsatisfiedLinkError) {
        Logger.warn(e, "Unable to load libc, file-permission introspection will be unavailable")
        null
      }
    }

    val INSTANCE: MacLibC?
      get() = lazyInstance.value
  }

}
