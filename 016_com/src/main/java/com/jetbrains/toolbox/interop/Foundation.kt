/*
 * Wraps Objective-C runtime and CoreFoundation calls on macOS through a JNA interface: class
 * lookup, selector registration, message sending and encoding conversion. The library name and
 * load options come from a private table decoded at object init from two length-prefixed blocks.
 * Invoking by name registers the selector and forwards to the Pointer overload. That overload
 * sends the message and may replace the shared handle array used by byteArrayPointer.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.EntryPath
import com.sun.jna.Native
import com.sun.jna.Pointer

object Foundation {
  private val strings: Array<String?> = run {

    fun decodeString(decodeKey: Int, encoded: CharArray): String {
      var i = 0
      val len = encoded.size
      while (true) {
        if (i < len) {
          encoded[i] = (encoded[i].code xor (decodeKey xor when (i % 7) {
            0 -> 107
            1 -> 28
            2 -> 100
            3 -> 26
            4 -> 14
            5 -> 114
            else -> 51
          })).toChar()
          i = i + 1
        }
        else {
          return String(encoded).intern()
        }
      }
    }

    fun decodeChars(s: String): CharArray {
      val encoded = s.toCharArray()
      if (encoded.size < 2) encoded[0] = (encoded[0].code xor 51).toChar()
      return encoded
    }
    
    // Both blocks share these 16 slots, and counter carries over so the second block's strings
    // follow the first's.
    val arr = arrayOfNulls<String>(16)

    var counter = 0

    // Decodes one block of literals, each prefixed by a char holding the length of the next one
    fun loadBlock(s: String, firstLength: Int, key: Int) {
      // After each chunk, the next char gives the length of the following chunk, and the loop ends
      // once the index reaches the end of s.
      val length = s.length
      var chunk = firstLength
      var ii = -1
      while (true) {
        ii++
        arr[counter++] = decodeString(key, decodeChars(s.substring(ii, ii + chunk)))
        ii += chunk
        if (ii >= length) {
          break
        }
        chunk = s[ii].code
      }
    }

    // First block
    loadBlock("", 12, 127)

    // Second block
    loadBlock("", 43, 83)

    arr

  }

  /**
   * The library name is entry 12, and the only load option maps entry 0 to entry 1.
   */
  private val foundation =
    Native.load(strings[12], NativeInteropFoundationMac::class.java, mapOf(strings[0] to strings[1]))
  
  @JvmStatic
  fun getClass(name: String): ID = foundation.objc_getClass(name)

  @JvmStatic
  operator fun invoke(obj: ID, method: String, vararg args: Any): ID {
    // Registers the selector on every call; the runtime returns the same pointer for the same
    // name.
    val sel = createSelector(method)
    return invoke(obj, sel, *args)
  }
  
  @JvmStatic
  fun invoke(obj: ID, method: Pointer, vararg args: Any): ID {
    val previous = getHandles()
    val invoke = foundation.objc_msgSend(obj, method, *args)
    // When EntryPath reports no state after the send, installs three null slots as the shared
    // handles, so byteArrayPointer then sees a non-null array.
    if (!EntryPath.hasState()) {
      val hs = arrayOfNulls<EntryPath>(3)
      setHandles(hs)
    }
    return invoke
  }

  @JvmStatic
  fun createSelector(sel: String): Pointer = foundation.sel_registerName(sel)

  @JvmStatic
  fun convertCFEncodingToNS(cfEncoding: Long): Long = foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding) and 0xffff_ffff_ffL

  @JvmStatic
  fun nsString(str: String): ID = NSString.create(str)

}
