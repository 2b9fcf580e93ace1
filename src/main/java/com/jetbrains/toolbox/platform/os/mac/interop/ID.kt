package com.jetbrains.toolbox.platform.os.mac.interop

import com.sun.jna.FromNativeContext
import com.sun.jna.NativeMapped

/**
 * An Objective-C object or class reference, as the runtime hands it out (a 64-bit value; macOS
 * runs 64-bit only). Passed to and returned from native calls as that value.
 */
data class ID(private val peer: Long = 0L) : NativeMapped {
  /** The reference as a number (an address, or the integer an Objective-C method returned). */
  fun longValue(): Long = peer

  fun toLong(): Long = peer

  /** True for any reference but nil (as an Objective-C BOOL result: YES). */
  fun toBoolean(): Boolean = peer != 0L

  override fun fromNative(nativeValue: Any?, context: FromNativeContext?): Any = ID((nativeValue as? Number)?.toLong() ?: 0L)

  override fun toNative(): Any = peer

  override fun nativeType(): Class<*> = java.lang.Long.TYPE

  companion object {
    /** The nil reference. */
    @JvmField
    val NIL = ID(0L)
  }
}
