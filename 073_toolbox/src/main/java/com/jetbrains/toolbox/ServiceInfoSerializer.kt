/*
 * Serializes and deserializes ServiceInfo as three elements. The element names and the structure
 * name come from a string table that is filled when the object initializes. serialize hands the
 * field writing to ServiceInfo.writeSelf between opening and closing the structure. deserialize
 * reads the three elements in order when input.b() allows it. Otherwise it reads them by index
 * until -1 and records which ones it saw in a bitmask that goes to the ServiceInfo constructor.
 */
package com.jetbrains.toolbox

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.He
import c.b.d.Hv

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object ServiceInfoSerializer : GT<ServiceInfo> {
  // Encoded string table, decoded once when the object is initialized.
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = arrayOfNulls<String>(7).also { table ->
    val next = readStrings("", 7, 45, table, 0)
    readStrings("", 5, 115, table, next)
  } as Array<String>

  /**
   * The element indices 0, 1 and 2 follow the order of these a calls, and deserialize depends on
   * that order.
   */
  override val descriptor: FL = He(strings[2], this, 3).apply {
    a(strings[0], false)
    a(strings[3], false)
    a(strings[4], false)
  }

  override fun serialize(encoder: Gp, value: ServiceInfo) {
    val serialDesc = descriptor
    val output = encoder.b(serialDesc)
    ServiceInfo.writeSelf(value, output, serialDesc)
    // Closes the structure and must come after writeSelf.
    output.a(serialDesc)
  }

  override fun deserialize(decoder: Gn): ServiceInfo {
    val serialDesc = descriptor
    var seen = 0
    var first: String? = null
    var second: String? = null
    var third: String? = null
    val input = decoder.e(serialDesc)
    // In sequential mode all three elements are read directly, and seen becomes Int.MAX_VALUE,
    // which sets every bit.
    if (input.b()) {
      first = input.i(serialDesc, 0)
      second = input.i(serialDesc, 1)
      third = input.i(serialDesc, 2)
      seen = Int.MAX_VALUE
    } else {
      // Indices 0, 1 and 2 set bits 1, 2 and 4, so reading only elements 0 and 2 gives seen = 5.
      // Any other index except -1 throws bn.
      loop@ while (true) {
        when (val index = input.b(serialDesc)) {
          -1 -> break@loop
          0 -> {
            first = input.i(serialDesc, 0)
            seen = seen or 1
          }
          1 -> {
            second = input.i(serialDesc, 1)
            seen = seen or 2
          }
          2 -> {
            third = input.i(serialDesc, 2)
            seen = seen or 4
          }
          else -> throw bn(index)
        }
      }
    }
    // Ends the structure before ServiceInfo is built.
    input.a(serialDesc)
    return ServiceInfo(seen, first, second, third, null)
  }

  /**
   * Returns one Hv.b per descriptor element, in the same order.
   */
  override fun a(): Array<Ft<*>> = arrayOf<Ft<*>>(Hv.b, Hv.b, Hv.b)

  // Each chunk is prefixed by its length, except the first one whose length is given.
  private fun readStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    var next = start
    var chunkLength = firstLength
    var offset = -1
    while (true) {
      offset++
      target[next++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset >= data.length) {
        return next
      }
      chunkLength = data[offset].code
    }
  }

  /**
   * A chunk of one character gets an extra XOR with 0x46.
   */
  private fun toChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x46).toChar()
    }
    return chars
  }

  /**
   * Same as ResponseParser.decode but with its own seven masks; index 9, for example, uses mask
   * 28.
   */
  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 63
        1 -> 4
        2 -> 28
        3 -> 43
        4 -> 26
        5 -> 113
        else -> 70
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
