/*
 * Reads and writes an ItemList as a structure with one optional element at index 0, a list handled
 * by ArrayListSerializer over ItemSerializer. Decoding records in a bit mask whether that element
 * arrived and passes the mask to ItemList's mask-taking constructor. Encoding opens the structure,
 * leaves the element writing to ItemList.write and closes it. The descriptor's names come from a
 * string table that is unpacked first, because object properties initialize in declaration order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object ItemListSerializer : GeneratedSerializer<ItemList> {
  private val strings: Array<String> = unpackStrings()

  override val descriptor: SerialDescriptor = run {
    // One element, and the true flag marks it optional, so a format may leave it out.
    val descriptor0 = PluginGeneratedSerialDescriptor(strings[2], this@ItemListSerializer, 1)
    descriptor0.addElement(strings[3], true)
    descriptor0
  }

  override fun deserialize(decoder: Decoder): ItemList {
    val descriptor0 = descriptor
    var seen1 = 0
    var items: List<LocalItem>? = null
    val hashCode = decoder.beginStructure(descriptor0)
    // In sequential mode the format supplies elements in index order without indices, so the one
    // element is read directly and all mask bits are set.
    if (hashCode.decodeSequentially()) {
      items = hashCode.decodeSerializableElement(descriptor0, 0, ArrayListSerializer(ItemSerializer))
      seen1 = Int.MAX_VALUE
    } else {
      while (true) {
        val index = hashCode.decodeElementIndex(descriptor0)
        when (index) {
          -1 -> break
          0 -> {
            // Passing the previous value lets a repeated element merge with what was already read.
            items = hashCode.decodeSerializableElement(descriptor0, 0, ArrayListSerializer(ItemSerializer), items)
            seen1 = seen1 or 1
          }
          else -> {
            throw UnknownFieldException(index)
          }
        }
      }
    }
    hashCode.endStructure(descriptor0)
    return ItemList(seen1, items, null)
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf(ArrayListSerializer(ItemSerializer))
  }

  override fun serialize(encoder: Encoder, value: ItemList) {
    val descriptor0 = descriptor
    val output = encoder.beginStructure(descriptor0)
    ItemList.write(value, output, descriptor0)
    output.endStructure(descriptor0)
  }

  // Decrypts the string table from its two packed blobs.
  @Suppress("UNCHECKED_CAST")
  private fun unpackStrings(): Array<String> {
    // The unchecked cast below does not check for nulls, so the two calls must fill all five
    // slots; the first returns the next free index, where the second begins.
    val table = arrayOfNulls<String>(5)
    val count = unpack("", 5, 5, table, 0)
    unpack("", 5, 90, table, count)
    return table as Array<String>
  }

  // Each entry after the first is preceded by one char holding its length.
  private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var pos = 0
    while (true) {
      // substring throws if a length reaches past the blob's end, and the table index throws if
      // there are more entries than slots.
      table[count++] = decode(key, blob.substring(pos, pos + length).toCharArray())
      pos += length
      if (pos >= blob.length) {
        return count
      }
      length = blob[pos].code
      pos++
    }
  }

  private fun decode(key: Int, chars: CharArray): String {
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x33).toChar()
    }
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 99
        1 -> 62
        2 -> 54
        3 -> 37
        4 -> 29
        5 -> 104
        else -> 51
      }
      // Each char is XORed with key xor a mask that cycles every seven chars; for key 5 at index 0
      // that is 5 xor 99 = 102.
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
