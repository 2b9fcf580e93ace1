/*
 * Keeps callbacks in a map keyed by increasing integer ids and delivers each published value to
 * all of them while holding the read lock. Subscribing goes through the view Observable: it
 * registers under the write lock and returns a Disposable that removes that same id. An exception
 * thrown by one listener is logged and does not stop delivery to the others.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import org.tinylog.a.W9

class ListenerRegistry<T : Any> {

  val view : Observable<T>
  private val listeners: MutableMap<Int, (T) -> Unit> = mutableMapOf()
  private val rwLock = ReentrantReadWriteLock()
  private var nextId = 0

  /**
   * Walks the map's values in iteration order. A Throwable from a listener is logged along with
   * its message, and the loop moves on to the next listener.
   */
  fun notifyListeners(value: T) {
    rwLock.read {
      listeners.values.forEach {
        try {
          it(value)
        } catch (e: Throwable) {
          W9.d(e, "${STRINGS[0]}${e.message}")
        }
      }
    }
  }

  init {
    // Each subscription takes the next id (0, 1, 2…), so registering one lambda twice creates two
    // entries and two calls per value. Disposing removes only its own id. nextId is read and
    // incremented under the write lock, so two subscribers never share an id.
    view = Observable { listener ->
      rwLock.write {
        val id = nextId++
        listeners[id] = listener
        Disposable {
          rwLock.write {
            listeners.remove(id)
          }
        }
      }
    }
  }

  companion object {
    private val STRINGS: Array<String>

    // Decodes the packed string table.
    init {
      val table = Array(2) { "" }
      var count = 0
      val packed = ""
      val length = "".length
      // The first chunk has a fixed length of 0x17. Each later chunk's length is read from the
      // character just before it.
      var chunk = 0x17
      var pos = -1
      while (true) {
        pos++
        table[count++] = decode(83, unpack(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) {
          break
        }
        chunk = packed[pos].toInt()
      }
      STRINGS = table
    }

    /**
     * Only a single-character chunk gets this extra XOR with 0x22; longer chunks pass through
     * unchanged.
     */
    private fun unpack(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x22).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles over seven values by position. For example, index 8 gives i % 7 = 1, so
        // mask 113 is used, and with key 83 the effective XOR is 83 xor 113 = 34.
        val mask = when (i % 7) {
          0 -> 106
          1 -> 113
          2 -> 10
          3 -> 14
          4 -> 30
          5 -> 49
          else -> 34
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
