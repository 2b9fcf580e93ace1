/*
 * Gives static access to the Objective-C runtime through a JNA-loaded library. getClass looks up a
 * class by name, createSelector registers a selector, and invoke sends a message to an object.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer

object Foundation {

  private val foundation: NativeInteropFoundationMac =
    Native.load("", NativeInteropFoundationMac::class.java, mapOf("" to ""))

  @JvmStatic
  fun getClass(name: String): ID {
    return foundation.objc_getClass(name)
  }

  @JvmStatic
  operator fun invoke(obj: ID, method: String, vararg args: Any): ID {
    return invoke(obj, createSelector(method), *args)
  }

  @JvmStatic
  operator fun invoke(obj: ID, method: Pointer, vararg args: Any): ID {
    return foundation.objc_msgSend(obj, method, *args)
  }

  @JvmStatic
  fun createSelector(sel: String): Pointer {
    return foundation.sel_registerName(sel)
  }

  @JvmStatic
  fun convertCFEncodingToNS(cfEncoding: Long): Long {
    // Keeps only the low 40 bits of the returned encoding.
    return foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding) and 0xffffffffffL
  }

  @JvmStatic
  fun nsString(str: String): ID {
    return NSString.create(str)
  }
}
