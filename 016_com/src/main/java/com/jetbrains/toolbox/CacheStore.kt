/*
 * Delivers each published value to the registered listeners in registration order. Delivery holds
 * only the read lock, so several publish calls can run at once, while changes to the listeners
 * wait for the write lock. A listener that throws is logged and skipped, so the remaining
 * listeners still receive the value. Changes come through subscribable, a CacheHolder that works
 * on the internal listeners, nextId and lock.
 */
package com.jetbrains.toolbox

import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import org.tinylog.a.W8

class CacheStore<T> {

  companion object {
    // Decodes the obfuscated string table
    private val messages: Array<String?> = run {
      val result = arrayOfNulls<String>(2)
      var count = 0
      val blob = ""
      var segmentLength = '\u0017'.code
      var index = -1
      while (true) {
        index++
        result[count++] = decode(82, prepare(blob.substring(index, index + segmentLength)))
        index += segmentLength
        if (index >= blob.length) break
        segmentLength = blob[index].code
      }
      result
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x67).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 85
          1 -> 58
          2 -> 48
          3 -> 60
          4 -> 85
          5 -> 10
          else -> 103
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * LinkedHashMap keeps insertion order, so listeners are called oldest first.
   */
  internal val listeners: MutableMap<Int, (T) -> Unit> = LinkedHashMap()
  internal var nextId = 0
  /**
   * Taken as read for publish and as write for every change to listeners or nextId.
   */
  internal val lock = ReentrantReadWriteLock()

  fun publish(value: T) {
    lock.read {
      listeners.values.forEach { listener ->
        try {
          listener(value)
        } catch (e: Throwable) {
          W8.i.d(e, messages[0] + e.message)
        }
      }
    }
  }

  /**
   * Declared after listeners and lock, so both exist when CacheHolder receives this.
   */
  val subscribable: EntryIndex<T> = CacheHolder(this)
}
