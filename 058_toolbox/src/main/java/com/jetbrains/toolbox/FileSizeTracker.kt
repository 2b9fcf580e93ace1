/*
 * Sums the disk sizes of installed items other than each writable selector's current install,
 * caches each path's size, and notifies subscribers when the sum changes. updateSizes does all the
 * work under a lock: it fills the cache through FileSizeFunction, prunes cache entries whose paths
 * no longer exist, then stores the new total. getFormattedSize and observeChanges only read its
 * results.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

/**
 * Class for tracking the size of installed files.
 */
class FileSizeTracker {
  companion object {
    private val strings: Array<String?> = arrayOfNulls<String>(4).also { array ->
      val next = unpack(array, 0, "", 31, 44)
      unpack(array, next, "", 7, 85)
    }

    // Splits a packed segment into length-prefixed chunks and decodes each chunk with [key].
    private fun unpack(target: Array<String?>, start: Int, segment: String, firstLength: Int, key: Int): Int {
      // Chunk lengths come from firstLength and then from the char just before each following
      // chunk; the returned index lets a second call continue filling the same array.
      var index = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        target[index++] = decode(key, prepare(segment.substring(position, position + length)))
        position += length
        if (position >= segment.length) return index
        length = segment[position].code
      }
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x11).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven chars and is combined with key.
        val mask = when (index % 7) {
          0 -> 29
          1 -> 120
          2 -> 45
          3 -> 108
          4 -> 57
          5 -> 32
          else -> 17
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
  private val changes = ListenerRegistry<Unit>()
  /**
   * Keyed by install path; computeIfAbsent measures a path only once, so its size stays cached
   * until the path disappears.
   */
  private val fileSizes: MutableMap<String, Long> = LinkedHashMap()

  private var totalSize = 0L

  private var lock = ReentrantLock()

  /**
   * Return formatted size space consumed by all installations.
   */
  fun getFormattedSize(): String {
    return formatSize(totalSize, 1)
  }

  /**
   * Update the total size based on [descriptors].
   */
  fun updateSizes(descriptors: List<VersionSelector>) {
    lock.withLock {
      W7.i.b(strings[0])
      var totalUsed = 0L
      for (it in descriptors) {
        // Read-only selectors add nothing, and within the others the current install is skipped.
        if (!it.isReadOnly) {
          val path = it.current.installPath
          for (item in it.items) {
            if (path != item.installPath) {
              val value = fileSizes.computeIfAbsent(item.installPath, FileSizeFunction(item.installPath))
              totalUsed += value
            }
          }
        }
      }

      removeMissingFiles()

      W7.i.b(strings[1] + formatSize(totalUsed, 1))

      // Subscribers are notified only when the new sum differs from the previous total.
      if (totalSize != totalUsed) {
        totalSize = totalUsed
        changes.fire()
      }
    }
  }

  fun observeChanges(): StateFlow<Unit> {
    return changes.flow
  }

  private fun removeMissingFiles() {
    val iterator = fileSizes.keys.iterator()
    while (iterator.hasNext()) {
      val path = iterator.next()
      if (!File(path).exists()) {
        iterator.remove()
      }
    }
  }
}
