/*
 * Binds the Objective-C runtime and CoreFoundation functions that Foundation loads through JNA.
 * NSString builds an NSString in four steps: it encodes the text as UTF-16LE, copies the bytes
 * into native memory, then sends alloc, initWithBytes:length:encoding: and autorelease through
 * Foundation.invoke.
 */
package com.jetbrains.toolbox.platform.os.mac.interop

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer

/** The Objective-C runtime and CoreFoundation functions [Foundation] calls. */
@Suppress("FunctionName")
internal interface FoundationLibrary : Library {
  fun objc_getClass(className: String): ID

  fun sel_registerName(selectorName: String): Pointer

  fun CFStringConvertEncodingToNSStringEncoding(encoding: Long): Long

  fun objc_allocateClassPair(superClass: ID, name: String, extraBytes: Int): ID

  fun objc_registerClassPair(cls: ID)

  fun class_addMethod(cls: ID, selector: Pointer, imp: Callback, types: String): Boolean
}

/** Makes NSString objects from Kotlin strings. */
internal object NSString {
  /** An autoreleased NSString holding [string]'s UTF-16 characters. */
  fun create(string: String): ID {
    val bytes = string.toByteArray(Charsets.UTF_16LE)
    val nsEncoding = Foundation.convertCFEncodingToNS(Foundation.kCFStringEncodingUTF16LE.toLong())
    // JNA rejects a zero-size Memory, so an empty string still gets a one-byte buffer while the
    // length passed stays 0.
    val buffer = com.sun.jna.Memory(bytes.size.toLong().coerceAtLeast(1L))
    buffer.write(0, bytes, 0, bytes.size)
    val allocated = Foundation.invoke(Foundation.getClass("NSString"), "alloc")
    // The length counts bytes, not characters: "hi" gives 4.
    val created = Foundation.invoke(allocated, "initWithBytes:length:encoding:", buffer, bytes.size.toLong(), nsEncoding)
    return Foundation.invoke(created, "autorelease")
  }
}
