/*
 * Converts ItemBundle2 to and from a one-element structure whose element is the list of
 * ProductInfo3. A string table decoded on first use supplies the structure and element names, and
 * declaration order builds it before the descriptor reads it. Decoding collects the list and a
 * bitmask of seen elements and hands both to ItemBundle2's bitmask constructor. Encoding opens a
 * structure and delegates the element write to ItemBundle2.Companion.write.
 */
@file:OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProductInfo3
import com.jetbrains.toolbox.serialization.ProductInfoSerializer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(
  message = "This synthesized declaration should not be used directly",
  replaceWith = ReplaceWith(""),
  level = DeprecationLevel.ERROR
)
object ItemBundleSerializer : GeneratedSerializer<ItemBundle2> {
  private val strings: Array<String> = decodeTable()

  /**
   * The single element is marked not optional, and ItemBundle2's constructor treats its absence as
   * an error.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 1).apply {
    addElement(strings[2], false)
  }

  /**
   * Position in this array matches element index, so index 0 pairs with the list serializer.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(ArrayListSerializer(ProductInfoSerializer))

  @Suppress("DEPRECATION_ERROR")
  override fun deserialize(
    decoder: Decoder
  ): ItemBundle2 {
    val serialDesc = descriptor
    var bitMask0 = 0
    var local0: List<ProductInfo3>? = null
    var input = decoder
    val output: CompositeDecoder = input.beginStructure(serialDesc)
    // Formats that decode sequentially yield every element in descriptor order. Element 0 is
    // therefore read once, and all seen-bits are set together.
    if (output.decodeSequentially()) {
      local0 = output.decodeSerializableElement(serialDesc, 0, ArrayListSerializer(ProductInfoSerializer), local0) as List<ProductInfo3>
      bitMask0 = bitMask0 or Integer.MAX_VALUE
    } else {
      loop@ while (true) {
        // Other formats name each element by index until -1 signals the end. Any index other than
        // 0 raises UnknownFieldException.
        when (val index: Int = output.decodeElementIndex(serialDesc)) {
          -1 -> break@loop
          0 -> {
            // A repeated index is decoded again with the earlier list passed as the previous
            // value, and its bit is simply set again.
            local0 = output.decodeSerializableElement(serialDesc, 0, ArrayListSerializer(ProductInfoSerializer), local0) as List<ProductInfo3>
            bitMask0 = bitMask0 or 1
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    // The structure is closed after the last element and before the object is built, so the
    // decoder has left it when ItemBundle2 is constructed.
    output.endStructure(serialDesc)
    // The trailing null fills the marker parameter that selects the bitmask constructor.
    return ItemBundle2(bitMask0, local0, null)
  }

  override fun serialize(
    encoder: Encoder,
    value: ItemBundle2
  ) {
    val serialDesc = descriptor
    val output: CompositeEncoder = encoder.beginStructure(serialDesc)
    ItemBundle2.Companion.write(value, output, serialDesc)
    output.endStructure(serialDesc)
  }

  // Builds the string table from two encoded blobs, each split into length-prefixed segments.
  private fun decodeTable(): Array<String> {
    // The table size of 5 is the total number of segments both blobs must yield together; the
    // unchecked cast at the end assumes every slot was filled.
    val table = arrayOfNulls<String>(5)
    var count = 0
    var blob = ""
    var length = blob.length
    var segmentLength = 5
    var key = 8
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
      segmentLength = 7
      key = 16
      pos = -1
      lastBlob = true
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x17).toChar()
    }
    return chars
  }

  private fun decrypt(key: Int, chars: CharArray): String {
    // Each character is XORed with the key combined with one of seven masks chosen by position
    // modulo 7, so the pattern repeats every seven characters.
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 54
        1 -> 72
        2 -> 34
        3 -> 14
        4 -> 96
        5 -> 41
        else -> 23
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
