/*
 * Reloads the store's item list under the store's lock. It replaces the held snapshot and
 * dispatches the change source to the notifier only when the new list differs. It logs how long
 * the lock wait and the load took, and its log texts come from a table built once when the
 * companion loads.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.tinylog.kotlin.Logger

internal class ListRefresher(
  val store: ListStore,
  val source: ChangeType,
) : () -> Unit {
  override fun invoke() {
    refreshList()
  }

  fun refreshList() {
    val startTime = Instant.now()
    // The lock spans the load, the compare and the set, so two refreshes cannot interleave their
    // snapshot updates.
    store.lock.lock()
    val lockTime = Instant.now()

    Logger.Zd(strings[1] + ChronoUnit.MILLIS.between(startTime, lockTime) + strings[0])

    val snapshot = store.loadItems()

    Logger.Zd(strings[2] + ChronoUnit.MILLIS.between(lockTime, Instant.now()) + strings[4] + source)

    // This compares with equals, so a reload with equal content dispatches nothing.
    if (store.items.get() != snapshot) {
      store.items.set(snapshot)
      store.notifier.dispatch(source)
    } else {
      Logger.Zd(strings[3])
    }

    store.lock.unlock()
  }

  companion object {
    // Two packed tables; every chunk after the first starts with its length.
    private val strings: Array<String> = {
      val arr = Array(5, { _ -> "" })
      run {
        var pos = 0
        var packed = ""
        var len = packed.length
        var idx = -1
        var chunkType = 3
        while (true) {
          idx++
          arr[pos++] = decode(86, unmask(packed.substring(idx, idx + chunkType)))
          idx += chunkType
          if (idx >= len) break
          // The next chunk's length is the code of the character at idx, and that character is
          // skipped by the idx++ at the top of the loop.
          chunkType = packed[idx].code
        }
        packed = ""
        len = packed.length
        idx = -1
        chunkType = 36
        while (true) {
          idx++
          arr[pos++] = decode(70, unmask(packed.substring(idx, idx + chunkType)))
          idx += chunkType
          if (idx >= len) break
          chunkType = packed[idx].code
        }
      }
      arr
    }()

    private fun unmask(text: String): CharArray {
      val chars = text.toCharArray()
      // Only single-character chunks get this extra xor before decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x51).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      var xi = 0
      while (xi < chars.size) {
        // The mask for each character is the key xored with a byte picked by position mod 7, so it
        // repeats every seven characters. For example, position 8 gives 8 % 7 = 1, which picks 58,
        // and 86 xor 58 gives 108.
        val opByte = when (xi % 7) {
          0 -> 22
          1 -> 58
          2 -> 35
          3 -> 49
          4 -> 3
          5 -> 47
          else -> 81
        }
        chars[xi] = (chars[xi].code xor (key xor opByte)).toChar()
        xi++
      }
      return String(chars).intern()
    }
  }
}
