/*
 * Reloads items from path into a LocalItemRepository while holding the repository's lock, so
 * loading and publishing happen as one step relative to other holders of that lock. If loading
 * throws, the error goes to Logger.Zc and nothing changes. For FILE_CHANGED the loaded items are
 * added to the current ones; for any other type they replace them, and an unchanged result is
 * skipped. After a change, the repository's changeListener receives the ChangeType.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

internal class StateRefreshTask(private val repository:LocalItemRepository, private val path:String, private val changeType:ChangeType) : () -> Unit {
  override fun invoke() {
    val lock = repository.getLock()
    val isProduction = InstalledTool.isRelease()
    lock.withLock {
      val loadedItems = try {
        repository.loadItems(path)
      }
      catch (t:Throwable) {
        Logger.Zc(t, strings[1])
        // Returning from inside withLock still releases the lock, because withLock unlocks in a
        // finally block.
        return
      }

      // FILE_CHANGED always publishes, because its items are added rather than compared; for any
      // other type, an equal result means no update and no listener call.
      if (changeType!= ChangeType.FILE_CHANGED && repository.itemsReference().get() == loadedItems) {
        Logger.Zd(strings[0])
        return
      }

      // The + combines the stored items with the loaded ones for FILE_CHANGED, while other types
      // keep only the loaded items.
      repository.itemsReference().set(if (changeType== ChangeType.FILE_CHANGED) repository.itemsReference().get() + loadedItems else loadedItems)
      // The listener is called while the lock is still held, so it sees the new items before any
      // other locked reload can replace them.
      repository.changeListener().onChange(changeType)
      if (isProduction) Logger.Zd(strings[0])
    }
  }

  @Suppress("UNCHECKED_CAST")
  companion object {
    private val strings: Array<String>

    // Расшифровка строк класса: каждому фрагменту предшествует его длина
    init {
      val result = arrayOfNulls<String>(3)
      var count = 0
      val packed = ""
      val length = packed.length
      var chunk = '\u001f'.code
      var index = -1
      while (true) {
        index++
        result[count++] = decode(28, toChars(packed.substring(index, index + chunk)))
        index += chunk
        if (index >= length) {
          break
        }
        chunk = packed[index].code
      }
      strings = result as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x63).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 84
          1 -> 33
          2 -> 70
          3 -> 80
          4 -> 7
          5 -> 21
          else -> 99
        }
        // Key 28 is combined with a mask chosen by position modulo 7.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
