/*
 * Holds a channel: whether it was detected, its directory, its application type and its id, with
 * value equality over all four fields. getCanonicalPath resolves the directory again on each call,
 * and ChannelFolderCache uses the result as its cache key. toString puts a string from the
 * companion table in front of that path.
 */
package com.jetbrains.toolbox

import java.io.File

class ChannelLocation(
  private val isDetected: Boolean,
  private val channelDirectory: File,
  private val applicationType: String,
  private val channelId: String) {
  fun isDetected(): Boolean {
    return isDetected
  }

  fun getApplicationType(): String {
    return applicationType
  }

  fun getChannelId(): String {
    return channelId
  }

  fun getCanonicalPath(): String {
    return channelDirectory.canonicalPath
  }

  /**
   * Folds the four fields with multiplier 31 in declaration order, using the same fields as equals
   * so that equal locations hash alike.
   */
  override fun hashCode() = 31 * (31 * (31 * (if (isDetected) 1 else 0) + channelDirectory.hashCode()) + applicationType.hashCode()) + channelId.hashCode()

  /**
   * Compares the File objects, not canonical paths, so two locations that reach one directory
   * through different paths are unequal even though getCanonicalPath gives the same result for
   * both.
   */
  override fun equals(other: Any?) = if (this === other) true else other is ChannelLocation && isDetected == other.isDetected && channelDirectory == other.channelDirectory && applicationType == other.applicationType && channelId == other.channelId

  override fun toString() = strings[3] + getCanonicalPath()


  internal companion object {
    private val strings: Array<String>

    init {
      // Five slots, filled in two passes as in ChannelFolderCache but with this class's own
      // lengths and keys.
      val decoded = arrayOfNulls<String>(5)
      var count = 0
      var encoded = ""
      var encodedLength = "".length
      var segmentLength = 9
      var offset = -1
      var key = 55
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
        segmentLength = 9
        offset = -1
        key = 22
        lastBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      val result = decoded as Array<String>
      strings = result
    }

    private fun toXorChars(s: String): CharArray {
      val cs = s.toCharArray()
      // Only single-character segments get this extra xor.
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x64).toChar()
      }
      return cs
    }

    private fun decryptString(key: Int, cs: CharArray): String {
      for (i in cs.indices) {
        // Mask chosen by position modulo 7 and xored with key for each character.
        val mask = when (i % 7) {
          0 -> 64
          1 -> 55
          2 -> 32
          3 -> 36
          4 -> 108
          5 -> 28
          else -> 100
        }
        cs[i] = (cs[i].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }

  }

}
