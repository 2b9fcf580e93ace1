/*
 * Serializes ConnectionDetails as six string elements that descriptor registers in a fixed order;
 * that order defines indices 0 to 5. serialize passes the value returned by encoder.b to
 * ConnectionDetails.writeChannelConfig and then calls a(descriptor) on it. deserialize either
 * reads all six indices in sequence or loops over the indices returned by composite.b(descriptor),
 * recording each one seen in a bitmask. That mask goes into the constructor as its first argument.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

public object SettingsSerializer : HJ<ConnectionDetails> {
  /**
   * This is declared before descriptor so the table exists when descriptor's initializer reads it;
   * swapping the two would hand null names to H5.
   */
  private val strings: Array<String> = buildStrings()

  /**
   * The six names, taken from table entries 7, 8, 6, 5, 2 and 0, become element indices 0 to 5,
   * matching the count of 6.
   */
  override val descriptor: GB = H5(strings[4], this, 6).apply {
    a(strings[7], false)
    a(strings[8], false)
    a(strings[6], false)
    a(strings[5], false)
    a(strings[2], false)
    a(strings[0], false)
  }

  override fun serialize(encoder: Hf, value: ConnectionDetails) {
    val hb = encoder.b(descriptor)
    ConnectionDetails.writeChannelConfig(value, hb, descriptor)
    hb.a(descriptor)
  }

  override fun deserialize(decoder: Hd): ConnectionDetails {
    // Every field starts as null, so an element that never arrives stays null in the result.
    var ads: String? = null
    var ides: String? = null
    var app: String? = null
    var remoteDevs: String? = null
    var uid: String? = null
    var environment: String? = null
    var i: Int
    val descriptor = descriptor
    val composite = decoder.e(descriptor)
    // On this path, every index is read once in order with no loop.
    if (composite.b()) {
      ads = composite.i(descriptor, 0)
      ides = composite.i(descriptor, 1)
      app = composite.i(descriptor, 2)
      remoteDevs = composite.i(descriptor, 3)
      uid = composite.i(descriptor, 4)
      environment = composite.i(descriptor, 5)
      // Integer.MAX_VALUE has its low 31 bits set, so all six field bits count as present.
      i = Integer.MAX_VALUE
    } else {
      var adsVar = ads
      var idesVar = ides
      var appVar = app
      var remoteDevsVar = remoteDevs
      var uidVar = uid
      var environmentVar = environment
      // This is a bitmask of the fields read: index n sets bit 1 shl n. For example, indices 0 and
      // 4 give 1 or 16 = 17.
      i = 0
      out@ while (true) {
        val index = composite.b(descriptor)
        when (index) {
          -1 -> break@out
          0 -> {
            adsVar = composite.i(descriptor, 0)
            i = i or 1
          }
          1 -> {
            idesVar = composite.i(descriptor, 1)
            i = i or 2
          }
          2 -> {
            appVar = composite.i(descriptor, 2)
            i = i or 4
          }
          3 -> {
            remoteDevsVar = composite.i(descriptor, 3)
            i = i or 8
          }
          4 -> {
            uidVar = composite.i(descriptor, 4)
            i = i or 16
          }
          5 -> {
            environmentVar = composite.i(descriptor, 5)
            i = i or 32
          }
          else -> throw bo(index)
        }
      }
      ads = adsVar
      ides = idesVar
      app = appVar
      remoteDevs = remoteDevsVar
      uid = uidVar
      environment = environmentVar
    }
    // Both paths reach this call once reading is finished.
    composite.a(descriptor)
    // The seen-field mask goes first and the final argument is always null.
    return ConnectionDetails(i, ads, ides, app, remoteDevs, uid, environment, null)
  }

  override fun b(): Array<Gj<*>> = HK.a(this)

  /**
   * There is one serializer per element, and all six are the same Il.b, in descriptor order.
   */
  override fun a(): Array<Gj<*>> {
    val stringSerializer = Il.b
    return arrayOf<Gj<*>>(
      stringSerializer,
      stringSerializer,
      stringSerializer,
      stringSerializer,
      stringSerializer,
      stringSerializer,
    )
  }

  // Decodes the obfuscated string table of this serializer.
  private fun buildStrings(): Array<String> {
    val result = arrayOfNulls<String>(10)
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 17
    var index = -1
    var key = 45
    var lastPart = false
    while (true) {
      index++
      result[count++] = decodeChars(key, maskChars(data.substring(index, index + chunkLength)))
      index += chunkLength
      if (index < length) {
        // Each chunk's length comes from the character that follows the previous chunk.
        chunkLength = data[index].code
        continue
      }
      if (lastPart) break
      data = ""
      length = data.length
      chunkLength = 7
      index = -1
      key = 113
      lastPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  private fun maskChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x68).toChar()
    }
    return chars
  }

  /**
   * The XOR mask is key xor a salt that cycles every 7 positions. For example, key 45 at position
   * 3 uses salt 56, so the mask is 21.
   */
  private fun decodeChars(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
      val salt = when (position % 7) {
        0 -> 100
        1 -> 112
        2 -> 46
        3 -> 56
        4 -> 38
        5 -> 110
        else -> 104
      }
      chars[position] = (chars[position].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }
}
