/*
 * Turns data-URL-style strings into cached binary entries addressed by a digest key. cacheDataUrl
 * gets the key from computeKey, which memoises one DigestFunction result per input string in
 * keyCache. It then matches the input against pattern, Base64-decodes group 2 and stores it under
 * the key in entries as a NamedBlob, with group 1 as the name. getEntry only reads entries, so it
 * finds a blob only when given the key cacheDataUrl returned, not the original string. Both maps
 * are concurrent, so calls may come from several threads.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object DataUrlCache {
  /**
   * Must stay above pattern: object properties initialise in declaration order, and pattern reads
   * strings[5].
   */
  private val strings: Array<String> = initStrings()

  private val pattern: Pattern = Pattern.compile(strings[5])
  private val keyCache: MutableMap<String, String> = ConcurrentHashMap()
  private val entries: MutableMap<String, NamedBlob> = ConcurrentHashMap()

  fun getEntry(dataUrl: String): NamedBlob? = entries[dataUrl]

  fun cacheDataUrl(dataUrl: String): String {
    if (dataUrl.isEmpty()) return ""

    val key = computeKey(dataUrl)
    // The check and the insert are separate steps, so two threads can both decode the same input;
    // the later put replaces an entry built from the same string.
    if (!entries.containsKey(key)) {
      val matcher = pattern.matcher(dataUrl)
      // Input that does not match still gets a key back, but nothing is stored, so getEntry
      // returns null for that key.
      if (matcher.matches()) {
        val bytes = Base64.getDecoder().decode(matcher.group(2))
        entries[key] = NamedBlob(bytes, matcher.group(1))
      }
    }
    return key
  }

  private fun computeKey(iconUrl: String): String {
    return keyCache.computeIfAbsent(iconUrl, DigestFunction(iconUrl))
  }

  @Suppress("UNCHECKED_CAST")
  private fun initStrings(): Array<String> {
    val result = arrayOfNulls<String>(6)
    var count = 0
    var source = ""
    var length = source.length
    var chunkLength = 7
    var index = -1
    var key = 6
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
      chunkLength = 7
      index = -1
      key = 78
      secondPart = true
    }
    return result as Array<String>
  }

  private fun toKeyChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x26).toChar()
    }
    return chars
  }

  // Decodes one entry of the obfuscated string table.
  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // Key 6 at position 8 gives 8 % 7 = 1 and mask 28, so that char is XORed with 6 xor 28 = 26.
      val mask = when (index % 7) {
        0 -> 22
        1 -> 28
        2 -> 4
        3 -> 70
        4 -> 86
        5 -> 50
        else -> 38
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
