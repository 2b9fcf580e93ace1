/*
 * Builds UpdateFilter values from a ProductInfo2 entry, an InstalledTool or a Zga config.
 * fromSource only passes the tool's info to fromJson. fromJson reads a nested object, checks that
 * it and its name are non-empty, and keeps version fields only when they are positive. Keys come
 * from STRINGS, which is built when the object initializes.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

object CertificateParser {
  // String table, stored XOR-encoded and decoded on class load.
  private val STRINGS: Array<String> = run {
    val result = ArrayList<String>(10)
    decodeBlock("", 14, 53, result)
    decodeBlock("", 14, 87, result)
    result.toTypedArray()
  }

  fun fromEntry(product: ProductInfo2): UpdateFilter {
    // There is no eap version and the list is empty; the name and version come straight from the
    // entry.
    return UpdateFilter(product.getName(), product.getVersionInfo(), null, emptyList())
  }

  fun fromSource(tool: InstalledTool): UpdateFilter {
    return fromJson(tool.getInfo())
  }

  fun fromJson(config: Zga): UpdateFilter {
    // When this is true, the array read below is ignored and an empty list is used instead.
    val release = InstalledTool.isRelease()
    val thread = config.Zc(STRINGS[9]).toObject()
    // A missing or empty nested object goes to ThrowUtils.throwAll with a message from STRINGS
    // before any of its fields are read.
    if (thread.isNullOrEmpty()) {
      ThrowUtils.throwAll(STRINGS[3])
    }

    val name = thread.Zc(STRINGS[1]).getStringOrDefault()
    if (name.isEmpty()) {
      ThrowUtils.throwAll(STRINGS[6])
    }

    val version = Version4(thread.Zc(STRINGS[0]).toObject())
    // A version that is not positive becomes null, so UpdateFilter gets null rather than a
    // non-positive version.
    val versionOrNull = if (version.isPositive()) version else null
    val eapVersion = Version(thread.Zc(STRINGS[5]).toObject())
    val eapVersionOrNull = if (eapVersion.isPositive()) eapVersion else null
    val plugins = thread.Zc(STRINGS[8]).toArray()
    // Otherwise each array element is turned into a string through its Zc() call.
    val list: List<String> = if (release) emptyList() else plugins.map { it.Zc() }
    return UpdateFilter(name, versionOrNull, eapVersionOrNull, list)
  }

  // Each segment after the first is prefixed by a char holding its length.
  private fun decodeBlock(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var segmentLength = firstLength
    var offset = 0
    while (true) {
      out.add(decode(key, flipSingle(data.substring(offset, offset + segmentLength))))
      offset += segmentLength
      if (offset >= data.length) return
      segmentLength = data[offset].code
      offset++
    }
  }

  private fun flipSingle(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      // Only one-character segments are XORed, here with 0x4a.
      chars[0] = (chars[0].code xor 0x4a).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The mask repeats every 7 indices and uses its own constants; at index 0 with key 53 the
      // char is XORed with 53 xor 49 = 4.
      val mask = when (index % 7) {
        0 -> 49
        1 -> 29
        2 -> 4
        3 -> 97
        4 -> 28
        5 -> 62
        else -> 74
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
