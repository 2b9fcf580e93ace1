/*
 * Provides a coroutine exception handler that logs uncaught failures, tagged by coroutine name.
 * Its message texts are built once, when the companion initialises: a packed string is split into
 * chunks, and each chunk is passed through prepare and then decode.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName

import org.tinylog.kotlin.Logger

internal val LoggingCoroutineExceptionHandler: CoroutineExceptionHandler = LoggingExceptionHandler()

/**
 * An exception handler that simply logs the exception.
 */
private class LoggingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
                                        CoroutineExceptionHandler {
  companion object {
    private val messages: Array<String> = run {
      // Packed entries: each chunk is preceded by its length as a char
      val packed = ""
      // There are exactly three slots, one for each index that handleException reads.
      val result = arrayOfNulls<String>(3)
      var count = 0
      val length = packed.length
      var chunk = 9
      var pos = -1
      while (true) {
        pos++
        result[count++] = decode(48, prepare(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) {
          break
        }
        chunk = packed[pos].code
      }
      @Suppress("UNCHECKED_CAST")
      result as Array<String>
    }

    /**
     * Only a one-character chunk has its single char xored with 0x59; a longer chunk is returned
     * unchanged.
     */
    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x59).toChar()
      }
      return chars
    }

    /**
     * Each char is xored with seed xor a key picked by index modulo 7. For example, at index 8 the
     * key is 76, so with seed 48 the mask is 124. The result is interned.
     */
    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val key = when (index % 7) {
          0 -> 5
          1 -> 76
          2 -> 100
          3 -> 106
          4 -> 26
          5 -> 77
          else -> 89
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun handleException(context: CoroutineContext, exception: Throwable) {
    val coroutineName = context[CoroutineName]
    // When the context has no CoroutineName, the tag is messages[0]; otherwise the coroutine's
    // name is used.
    val tag = if (coroutineName == null) messages[0] else coroutineName.name ?: messages[2]
    // The tag is appended to messages[1], and the result is logged at error level together with
    // the exception.
    Logger.error(exception, messages[1] + tag)
  }
}
