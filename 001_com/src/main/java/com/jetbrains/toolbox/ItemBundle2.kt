/*
 * Holds a serializable list of ProductInfo3 entries and supplies two pieces its separate
 * serializer calls: a constructor that rebuilds the object from a seen-elements bitmask, and a
 * write function that encodes the list as element 0. Both rely on a string table that the
 * companion builds once, on first initialization, by XOR-decoding fixed character segments.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProductInfo3
import com.jetbrains.toolbox.serialization.ProductInfoSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
data class ItemBundle2(
  val items: List<ProductInfo3>
) {
  @Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.ERROR
  )
  /**
   * Bit 0 of seen1 says whether the items element was read. If it is clear, construction fails
   * with MissingFieldException, so a bundle never exists without its list. A sequential decoder
   * passes Integer.MAX_VALUE, which has bit 0 set.
   */
  constructor(
    seen1: Int,
    items: List<ProductInfo3>?,
    serializationConstructorMarker: SerializationConstructorMarker?
  ) : this(
    if ((seen1 and 1) == 0) throw MissingFieldException(strings[5]) else items as List<ProductInfo3>
  )

  companion object {
    private val strings: Array<String> = decodeTable()

    @JvmStatic
    fun write(self: ItemBundle2, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      // The list is written as element 0 through an ArrayListSerializer wrapping
      // ProductInfoSerializer, the same serializer shape the decoder uses.
      output.encodeSerializableElement(
        serialDesc,
        0,
        ArrayListSerializer(ProductInfoSerializer),
        self.items
      )
    }

    // Builds the string table from two encoded blobs, each split into length-prefixed segments.
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(6)
      var count = 0
      var blob = ""
      var length = blob.length
      var segmentLength = 6
      var key = 76
      var pos = -1
      var lastBlob = false
      while (true) {
        pos++
        table[count++] = decrypt(key, unmask(blob.substring(pos, pos + segmentLength)))
        pos += segmentLength
        if (pos < length) {
          segmentLength = blob[pos].code
          continue
        }
        if (lastBlob) {
          break
        }
        blob = ""
        length = blob.length
        segmentLength = 10
        key = 36
        pos = -1
        lastBlob = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only a one-character segment gets this extra XOR; longer segments pass through
        // unchanged.
        chars[0] = (chars[0].code xor 0x2e).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 94
          1 -> 123
          2 -> 64
          3 -> 106
          4 -> 7
          5 -> 26
          else -> 46
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
