/*
 * Holds a named group of UserInfo entries, with value equality, a text form and writing of its
 * fields. ItemGroupSerializer.serialize calls the companion's writeSelf to write it.
 * ItemGroupSerializer.deserialize calls the four-argument constructor, passing a bit mask of the
 * fields it read. The fixed text in toString comes from a private table that unpack, prepare and
 * decrypt fill once.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Ij

@Gq
public class ItemGroup(
  private val name: String = "",
  private val items: List<UserInfo>? = null,
) {
  /**
   * Table entries 2 and 4 go before name and before items, and a null items list prints as null.
   */
  public override fun toString(): String = "${STRINGS[2]}$name${STRINGS[4]}$items${""}"

  public override fun hashCode(): Int {
    var result = name.hashCode()
    // A null list adds 0, so a group whose name hashes to h and has no items hashes to 31 * h.
    result = 31 * result + (items?.hashCode() ?: 0)
    return result
  }

  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ItemGroup) return false
    if (name != other.name) return false
    // List equality compares the entries one by one in order, so the same entries in another order
    // are not equal.
    if (items != other.items) return false
    return true
  }

  /**
   * Bit 1 of seen marks name and bit 2 marks items. A field is kept only if its bit is set and
   * AppDescriptor.key is non-null; otherwise it takes its default. Example: seen = 2 with a key
   * keeps items and gives the default name, while a null key gives both defaults.
   */
  public constructor(
    seen: Int,
    name: String?,
    items: List<UserInfo>?,
    serializationConstructorMarker: Ij?,
  ) : this(
    if ((seen and 1) != 0 && AppDescriptor.key != null) name ?: "" else "",
    if ((seen and 2) != 0 && AppDescriptor.key != null) items else null)

  public companion object {
    @JvmStatic
    public fun writeSelf(self: ItemGroup, output: Hb, desc: GB) {
      // Name goes to index 0 when it differs from its default, or whenever output.a(desc, 0)
      // returns true.
      if (self.name != "" || output.a(desc, 0)) {
        output.a(desc, 0, self.name)
      }
      // Items use the same Hj(UserInfoSerializer) wrapper that ItemGroupSerializer reads them
      // with.
      if (self.items != null || output.a(desc, 1)) {
        output.b(desc, 1, Hj(UserInfoSerializer), self.items)
      }
    }

    // Encrypted string table, decoded once when the class is loaded
    @Suppress("UNCHECKED_CAST")
    private val STRINGS: Array<String> = run {
      val strings = arrayOfNulls<String>(6)
      // The second call starts at the slot the first one returns, so together they must fill all
      // six slots before the cast.
      val count = unpack(strings, 0, "", 4, 47)
      unpack(strings, count, "", 11, 54)
      strings as Array<String>
    }

    // Splits a blob into length-prefixed chunks and decrypts each one into the table
    private fun unpack(strings: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
      // The first chunk is firstLength chars. After each chunk, the code of the next char gives
      // the length of the chunk after it. Example: a length of 4 reads chars 0 to 3, then the char
      // at 4 gives the next length.
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        strings[count++] = decrypt(key, prepare(blob.substring(offset, offset + length)))
        offset += length
        if (offset >= blob.length) return count
        length = blob[offset].code
        offset++
      }
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // Only single-char chunks get this extra XOR before decrypt.
        chars[0] = (chars[0].code xor 0x68).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The masks repeat every 7 chars. Example: index 8 gives 8 % 7 = 1, so that char is XORed
        // with key xor 21.
        val mask = when (index % 7) {
          0 -> 105
          1 -> 21
          2 -> 104
          3 -> 29
          4 -> 89
          5 -> 42
          else -> 104
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
