/*
 * Holds two strings as a value type that StringPairSerializer reads and writes. The constructor
 * takes a presence bitmask from deserialization, and the companion's writeSelf writes the fields
 * back. Equality and hashing use only the two fields. The missing-field message and the toString
 * labels come from a file-level string table.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Top-level property, filled when this file's class initializes, before any constructor or
 * toString call reads it.
 */
private val strings: Array<String> = decodeStringTable()

@OptIn(ExperimentalSerializationApi::class)
@Serializable(with = StringPairSerializer::class)
class StringPair {
  private val first: String
  private val second: String

  // Bit 0 of seen1 marks first as read and bit 1 marks second; seen1 = 1 gives second = "", and
  // seen1 = 3 keeps both values.
  constructor(seen1: Int, first: String?, second: String?) {
    if ((seen1 and 1) == 0) {
      throw MissingFieldException(strings[4])
    }
    // If bit 0 is set, first must be non-null; otherwise !! throws NullPointerException.
    this.first = first!!
    // The second element is optional and falls back to an empty string.
    this.second = if ((seen1 and 2) != 0) second!! else ""
  }

  override fun toString(): String {
    // Puts the two label strings in front of the two field values.
    return "${strings[0]}$first${strings[1]}$second"
  }

  override fun hashCode(): Int {
    // Uses the same two fields as equals, so equal pairs always hash alike.
    var result = first.hashCode()
    result = 31 * result + second.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is StringPair) {
      return false
    }
    return first == other.first && second == other.second
  }

  companion object StringPairCompanion {
    @JvmStatic
    fun writeSelf(self: StringPair, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      output.encodeStringElement(serialDesc, 0, self.first)
      // An empty second is skipped unless the format asks for defaults; the constructor restores
      // "" on read, so a round trip keeps the value.
      if (self.second != "" || output.shouldEncodeElementDefault(serialDesc, 1)) {
        output.encodeStringElement(serialDesc, 1, self.second)
      }
    }
  }
}

// Unpacks the string table from two literals; every entry after the first of a literal is preceded by a char holding its length.
private fun decodeStringTable(): Array<String> {
  val table = arrayOfNulls<String>(6)
  var count = 0
  var packed = ""
  var key = 52
  var entryLength = 10
  var position = -1
  var secondLiteral = false
  while (true) {
    position++
    table[count++] = unmask(key, flipSingle(packed.substring(position, position + entryLength)))
    position += entryLength
    if (position < packed.length) {
      entryLength = packed[position].code
      continue
    }
    if (secondLiteral) {
      break
    }
    secondLiteral = true
    packed = ""
    key = 15
    entryLength = 2
    position = -1
  }
  @Suppress("UNCHECKED_CAST")
  return table as Array<String>
}

private fun flipSingle(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    // Only single-character slices get the extra XOR with 0x3f.
    chars[0] = (chars[0].code xor 0x3f).toChar()
  }
  return chars
}

private fun unmask(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    // XOR with key xor salt undoes itself; index 3 with key 52 uses salt 28, so the mask is 52 xor
    // 28 = 40.
    val salt = when (index % 7) {
      0 -> 66
      1 -> 13
      2 -> 96
      3 -> 28
      4 -> 65
      5 -> 4
      else -> 63
    }
    chars[index] = (chars[index].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
