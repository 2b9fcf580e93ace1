/*
 * Builds UpdateFilter values from an item descriptor, from an app response (through its source
 * descriptor) or from a JSON node. The JSON path reads one nested object and reports through
 * ErrorReporter when that object or its key is empty. It keeps the version and snapshot only when
 * they are positive. Its lookup keys come from a companion array that decodeStrings fills once at
 * class load by chaining prepare and unmask.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ProductInfoParser private constructor() {
  fun fromDescriptor(item: ItemId): UpdateFilter {
    return UpdateFilter(item.name, item.version, null, emptyList())
  }

  /**
   * Delegates to fromDescriptor, so a filter built from a response never carries a snapshot or
   * excluded points.
   */
  fun fromResponse(response: AppItem): UpdateFilter {
    return fromDescriptor(response.source)
  }

  fun fromJsonNode(json: fR): UpdateFilter {
    val distribution = json.a(encodedStrings[8]).toObjectOrEmpty()
    if (distribution.isNullOrEmpty()) {
      ErrorReporter.combineErrors(encodedStrings[3])
    }
    val key = distribution.a(encodedStrings[1]).getString()
    if (key.isEmpty()) {
      ErrorReporter.combineErrors(encodedStrings[5])
    }
    // takeIf turns a version that is not positive into null rather than passing it on.
    val version = Version(distribution.a(encodedStrings[6]).toObjectOrEmpty()).takeIf(Version::isPositive)
    val snapshotNumber = VersionInfo(distribution.a(encodedStrings[0]).toObjectOrEmpty()).takeIf(VersionInfo::isPositive)
    val ignorePointKeys = distribution.a(encodedStrings[4]).toArrayOrEmpty()
    // Each array element becomes one excluded point through t(), and an empty array gives an empty
    // list.
    val excludePoint = ignorePointKeys.map { it.t() }
    return UpdateFilter(key, version, snapshotNumber, excludePoint)
  }

  companion object {
    // The lookup keys are kept masked and decoded once when the class is loaded.
    private val encodedStrings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      @Suppress("UNCHECKED_CAST")
      val result = arrayOfNulls<String>(10) as Array<String>
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 14
      var position = -1
      var key = 90
      var lastBlock = false
      while (true) {
        position++
        result[count++] = unmask(key, prepare(data.substring(position, position + chunkLength)))
        position += chunkLength
        // After a chunk, position sits on the next length char or past the end, and past the end
        // means the current block is finished.
        if (position < length) {
          // Every further chunk is preceded by a char holding its length.
          chunkLength = data[position].code
          continue
        }
        if (lastBlock) {
          return result
        }
        // This switches to the second block with new data, key and first chunk length, and
        // lastBlock makes the loop return once this block is done.
        data = ""
        length = data.length
        chunkLength = 6
        position = -1
        key = 94
        lastBlock = true
      }
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1d).toChar()
      }
      return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 53
          1 -> 95
          2 -> 4
          3 -> 15
          4 -> 36
          5 -> 111
          else -> 29
        }
        // Each char is xored with key xor a mask that cycles over seven positions, and since xor
        // is its own inverse the same step both masks and unmasks.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
