/*
 * Helpers that filter installed items and pull parts out of address strings.
 * filterByApplicationType keeps the items whose dependency excludes list names the given
 * application type, compared without case. getHost and getFirstPathSegment both trim the input and
 * parse it as a java.net.URI. When parsing throws, they pass Failures.failWith the exception and a
 * message built from table strings and the exception's message. strings is filled when the object
 * is first used.
 */
package com.jetbrains.toolbox

import java.net.URI

object UrlUtils {
  fun filterByApplicationType(items: List<InstalledItem>, applicationType: String): List<InstalledItem> {
    val list = mutableListOf<InstalledItem>()
    val descriptors = ProtocolMessage.descriptors

    for (item in items) {
      val dependencies = item.item.dependencies
      // Items with no dependencies or no excludes list count as not matching, so they are left
      // out.
      val includes = dependencies?.excludes?.any { applicationType.equals(it, ignoreCase = true) } ?: false
      if (includes) {
        list.add(item)
        if (descriptors != null) break
      }
    }
    return list
  }

  fun getHost(addr: String): String {
    val parentExc = strings[8]
    val uri = try {
      // Trimming first lets surrounding whitespace through, which the URI constructor would
      // otherwise reject.
      URI(addr.trim())
    } catch (e: Throwable) {
      Failures.failWith(parentExc + strings[2] + e.message, e)
    }
    return uri.getHost().split("")[0]
  }

  fun getFirstPathSegment(addr: String): String {
    val parentExc = strings[7]
    val host: String
    val list: List<String>
    val uri = try {
      URI(addr.trim())
    } catch (e: Throwable) {
      Failures.failWith(parentExc + strings[9] + e.message, e)
    }
    host = uri.getPath()

    list = host.split("")
    // A path that splits into one part or none returns the empty string instead of throwing.
    return if (list.size > 1) list[1] else ""
  }

  @Suppress("UNCHECKED_CAST")
  private fun initStrings(): Array<String> {
    val result = arrayOfNulls<String>(10)
    var count = 0
    var source = ""
    var length = source.length
    var chunkLength = 15
    var index = -1
    var key = 64
    var secondPart = false
    while (true) {
      index++
      result[count++] = decode(key, toKeyChars(source.substring(index, index + chunkLength)))
      index += chunkLength
      if (index < length) {
        chunkLength = source[index].code
        continue
      }
      if (secondPart) break
      // the table continues with a second encoded block and another key
      source = ""
      length = source.length
      chunkLength = 24
      index = -1
      key = 27
      secondPart = true
    }
    return result as Array<String>
  }

  private fun toKeyChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 5).toChar()
    }
    return chars
  }

  // Decodes one entry of the obfuscated string table.
  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // Key 64 at position 3 uses mask 45, giving XOR value 109; the second block's key 27 gives
      // 54 at that position.
      val mask = when (index % 7) {
        0 -> 102
        1 -> 8
        2 -> 123
        3 -> 45
        4 -> 99
        5 -> 51
        else -> 5
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

  private val strings: Array<String> = initStrings()
}
