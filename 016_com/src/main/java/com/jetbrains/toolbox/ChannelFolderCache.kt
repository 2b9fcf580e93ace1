/*
 * Caches one ToolboxStore per channel directory so that repeated lookups for the same location
 * share a single loaded store. getOrCreateFolder loads the store lazily under a lock and keys it
 * by canonical path. deleteFolder deletes a file inside the directory and drops the cached entry
 * only when that deletion succeeds; otherwise it logs. The companion builds its string table once,
 * when the class is first used.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import org.tinylog.a.W8

class ChannelFolderCache : AppPaths {
  /**
   * Guards folders; deleteFolder deletes the file outside the lock and takes it only to remove the
   * entry.
   */
  private val lock = ReentrantLock()
  private val folders = LinkedHashMap<String, ToolboxStore>()

  override fun getOrCreateFolder(location: ChannelLocation): ToolboxStore {
    lock.withLock {
      val path = location.getCanonicalPath()
      val rootDir = File(path).canonicalPath;
      // The load runs inside the lock, so concurrent callers for one directory get the same
      // instance and the load runs at most once while the entry stays cached.
      return folders.getOrPut(rootDir) { ToolboxStore.factory.load(File(path, strings[5])) }
    }
  }

  override fun deleteFolder(location: ChannelLocation) {
    val rootDir = location.getCanonicalPath()
    val deleted = File(rootDir, strings[0]).delete()
    // On a failed delete the cached store is kept, so later lookups still return it.
    if (!deleted) {
      W8.i.a(strings[2] + rootDir)
    } else {
      lock.withLock { folders.remove(rootDir) }
    }
  }


  internal companion object {
    private val strings: Array<String>

    init {
      // Six slots are filled by two passes, each with its own starting segment length and key, and
      // each segment goes through toXorChars and then decryptString.
      val decoded = arrayOfNulls<String>(6)
      var count = 0
      var encoded = ""
      var encodedLength = "".length
      var segmentLength = 13
      var offset = -1
      var key = 38
      var lastBlock = false
      while (true) {
        offset++
        decoded[count++] = decryptString(key, toXorChars(encoded.substring(offset, offset + segmentLength)))
        offset += segmentLength
        if (offset < encodedLength) {
          // each further segment is prefixed with its length
          segmentLength = encoded[offset].code
          continue
        }
        if (lastBlock) {
          break
        }
        encoded = ""
        encodedLength = "".length
        segmentLength = 3
        offset = -1
        key = 91
        lastBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      val result = decoded as Array<String>
      strings = result
    }

    private fun toXorChars(s: String): CharArray {
      val cs = s.toCharArray()
      // Only single-character segments get this extra xor before decryptString.
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x22).toChar()
      }
      return cs
    }

    private fun decryptString(key: Int, cs: CharArray): String {
      for (i in cs.indices) {
        // The mask depends on the position modulo 7, so the pattern repeats every seven
        // characters; each character is xored with key xor mask.
        val mask = when (i % 7) {
          0 -> 29
          1 -> 102
          2 -> 8
          3 -> 13
          4 -> 17
          5 -> 105
          else -> 34
        }
        cs[i] = (cs[i].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }

  }

}
