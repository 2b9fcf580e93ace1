/*
 * Holds one Visual Studio instance as four strings. Equality and hashing use all four fields.
 * toString interleaves the fields with four labels taken from an 8-entry table, which is decoded
 * once in the companion by the same chunked XOR scheme used elsewhere in the package.
 */
package com.jetbrains.toolbox

class VisualStudio2017Instance(
  val instanceId: String,
  val displayName: String,
  val version: String,
  val installPath: String
) {
  /**
   * Two instances are equal only when the id, display name, version and path all match, so a
   * re-enumerated instance with a different path counts as different.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VisualStudio2017Instance) return false
    if (instanceId != other.instanceId) return false
    if (displayName != other.displayName) return false
    if (version != other.version) return false
    if (installPath != other.installPath) return false
    return true
  }

  /**
   * Combines the same four fields with multiplier 31, in equality order, so equal instances always
   * hash alike.
   */
  override fun hashCode(): Int {
    var result = instanceId.hashCode()
    result = 31 * result + displayName.hashCode()
    result = 31 * result + version.hashCode()
    result = 31 * result + installPath.hashCode()
    return result
  }

  override fun toString(): String {
    return buildString {
      // Only the labels at indexes 4, 0, 2 and 6 are used here.
      append(strings[4])
      append(instanceId)
      append(strings[0])
      append(displayName)
      append(strings[2])
      append(version)
      append(strings[6])
      append(installPath)
      append("")
    }
  }

  companion object {
    @JvmStatic
    private fun decodeString(k: Int, buffer: CharArray): String {
      // A null buffer throws here. The chars are rewritten in place and the result is interned.
      val length = buffer!!.size
      var index = 0
      while (true) {
        if (length <= index) {
          return String(buffer).intern()
        }
        val test: Char = buffer[index]
        // For example, with key 19 at index 0 the mask is 19 xor 60 = 47, and with key 9 at index
        // 1 it is 9 xor 127 = 118.
        buffer[index] = (test.toInt().xor(k xor (when ((index % 7)) {
          0 -> 60
          1 -> 127
          2 -> 98
          3 -> 94
          4 -> 42
          5 -> 20
          else -> 127
        }))).toChar()
        index++
      }
    }

    @JvmStatic
    private fun toXoredChars(input: String): CharArray {
      val buf = input.toCharArray()
      if (buf.size < 2) {
        // Only single-char chunks get this extra XOR with 127 before decodeString runs.
        buf[0] = buf[0].toInt().xor(127).toChar()
      }
      return buf
    }

    private val strings = decodeStringTable()

    @Suppress("UNCHECKED_CAST")
    private fun decodeStringTable(): Array<String> {
      // There are eight slots, and the unchecked cast below assumes the chunks fill all of them.
      val result = arrayOfNulls<String>(8)
      val source = arrayOf("", "")
      // Length of the first chunk and key of each source; later chunks are prefixed by their length
      val firstLengths = intArrayOf(14, 14)
      val keys = intArrayOf(19, 9)
      // The counter continues across sources, so the entries from the second source follow those
      // from the first.
      var resultIndex = 0
      for ((sourceIndex, encoded) in source.withIndex()) {
        var index = 0
        var k1 = firstLengths[sourceIndex]
        val k2 = keys[sourceIndex]

        while (true) {
          val str = encoded.substring(index, index + k1)
          // Decodes the k1 chars that start at index, using this source's key.
          result[resultIndex++] = decodeString(k2, toXoredChars(str))
          index += k1
          if (index >= encoded.length) {
            break
          }
          // The char's code is the next chunk's length, and the post-increment skips past it.
          k1 = encoded[index++].toInt()
        }
      }

      return result as Array<String>
    }
  }
}
