package com.jetbrains.toolbox

import java.net.URI

/**
 * Helper for filtering list of [ProductDescriptor] by their link hosts.
 */
class UrlHelper private constructor() {
  companion object {
    private val strings: Array<String?> = arrayOfNulls<String>(6).also { array ->
      val next = unpack(array, 0, "", 15, 63)
      unpack(array, next, "", 5, 31)
    }

    // Splits a packed segment into length-prefixed chunks and decodes each chunk with [key].
    private fun unpack(target: Array<String?>, start: Int, segment: String, firstLength: Int, key: Int): Int {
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
        chars[0] = (chars[0].code xor 0x19).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 44
          1 -> 86
          2 -> 98
          3 -> 118
          4 -> 93
          5 -> 71
          else -> 25
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Filter [descriptors] list by tool host.
   * @param host Host to search for.
   */
  fun filterByHost(descriptors: List<ProductDescriptor>, host: String): List<ProductDescriptor> {
    return descriptors.filter { descriptor ->
      descriptor.raw.H().any { node ->
        host.equals(getStringOr(node), ignoreCase = true)
      }
    }
  }

  /**
   * @return First part of the host of provided [url].
   */
  fun extractHost(url: String): String {
    val str = strings[2]
    val uri = try {
      URI(url.trim())
    } catch (th: Throwable) {
      fail(str + strings[1] + th.message, th)
    }
    val host: String = uri.host
    return host.split("", ignoreCase = false)[0]
  }
}
