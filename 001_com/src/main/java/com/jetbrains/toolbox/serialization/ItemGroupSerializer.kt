/*
 * Reads and writes ItemGroup values through a descriptor with two indexed fields: name at 0 and
 * items at 1. serialize gets an output from encoder.b(descriptor), lets ItemGroup.writeSelf fill
 * it, then calls output.a(descriptor). deserialize reads fields by index and records each one in a
 * seen bit mask. It then hands the fields and the mask to ItemGroup's four-argument constructor.
 * The field list from a() and the indexes in writeSelf and deserialize must stay in the same
 * order.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Hj
import c.b.d.Il

public object ItemGroupSerializer : HJ<ItemGroup> {
  // Encrypted string table, decoded once when the object is initialized
  @Suppress("UNCHECKED_CAST")
  private val STRINGS: Array<String> = run {
    val strings = arrayOfNulls<String>(6)
    // Slots from count onward are filled by the second call; both calls together must fill all
    // six.
    val count = unpack(strings, 0, "", 5, 59)
    unpack(strings, count, "", 8, 7)
    strings as Array<String>
  }

  /**
   * The count 2 matches the two indexes, 0 and 1, that serialize and deserialize use with this
   * descriptor.
   */
  override val descriptor: GB = H5(STRINGS[1], this, 2).apply {
    a(STRINGS[3], true)
    a(STRINGS[4], true)
  }

  override fun b(): Array<Gj<*>> = HK.a(this)

  override fun serialize(encoder: Hf, value: ItemGroup) {
    // writeSelf must run on this output before output.a(descriptor) is called.
    val output = encoder.b(descriptor)
    ItemGroup.writeSelf(value, output, descriptor)
    output.a(descriptor)
  }

  override fun deserialize(decoder: Hd): ItemGroup {
    // The key is read once, so every branch below sees the same value.
    var key: String? = AppDescriptor.key
    var seen: Int = 0
    var name: String? = null
    var items: List<UserInfo>? = null
    val input = decoder.e(descriptor)
    // Runs once; every path leaves through break@doLoop or a throw
    doLoop@ while (true) {
      // When input.b() is true, both fields are read straight by index and seen becomes
      // Int.MAX_VALUE, which sets every bit. With a null key, control still falls into the indexed
      // loop.
      if (input.b()) {
        name = input.i(descriptor, 0)
        items = input.b(descriptor, 1, Hj(UserInfoSerializer))
        seen = Int.MAX_VALUE
        if (key != null) break@doLoop
      }
      while (true) {
        // Each call gives the next index: 0 or 1 for a field, -1 to stop, anything else throws bo.
        // Example with a key: indexes 1, 0, -1 give seen = 2 or 1 = 3, so both fields are kept.
        when (val i = input.b(descriptor)) {
          0 -> {
            name = input.i(descriptor, 0)
            seen = seen or 1
            // With a key, reading goes on to the next index; without one, items is read right
            // after name and the loop ends.
            if (key != null) continue
            items = input.b(descriptor, 1, Hj(UserInfoSerializer), items)
            seen = seen or 2
            break@doLoop
          }
          1 -> {
            items = input.b(descriptor, 1, Hj(UserInfoSerializer), items)
            seen = seen or 2
            // Without a key, reading stops after items; the constructor then drops both fields
            // anyway.
            if (key == null) break@doLoop
          }
          -1 -> break@doLoop
          else -> throw bo(i)
        }
      }
    }
    input.a(descriptor)
    // The constructor does not use the null marker argument.
    return ItemGroup(seen, name, items, null)
  }

  /**
   * One entry per field, in index order; the second wraps the same Hj(UserInfoSerializer) used to
   * read items.
   */
  override fun a(): Array<Gj<*>> = arrayOf(Il.b, Gx.a(Hj(UserInfoSerializer)))

  // Splits a blob into length-prefixed chunks and decrypts each one into the table
  private fun unpack(strings: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
    // Here the first chunk is 5 chars, and the returned count is where the next call resumes.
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
      chars[0] = (chars[0].code xor 0x34).toChar()
    }
    return chars
  }

  private fun decrypt(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // Example: index 12 gives 12 % 7 = 5, so that char is XORed with key xor 126.
      val mask = when (index % 7) {
        0 -> 109
        1 -> 28
        2 -> 103
        3 -> 27
        4 -> 4
        5 -> 126
        else -> 52
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
