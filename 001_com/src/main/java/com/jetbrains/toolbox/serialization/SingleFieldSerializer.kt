/*
 * Reads and writes Description values through a descriptor with a single field at index 0.
 * serialize passes the output from encoder.b(descriptor) to Description.writeSelf, then calls
 * output.a(descriptor). deserialize follows ItemGroupSerializer's loop for this one field. It
 * passes the value and a seen bit mask to Description's three-argument constructor. Descriptor
 * text comes from a private table decoded at initialization.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

public object SingleFieldSerializer : HJ<Description> {
  // Encrypted string table, decoded once when the object is initialized
  @Suppress("UNCHECKED_CAST")
  private val STRINGS: Array<String> = run {
    val strings = arrayOfNulls<String>(5)
    // The second call fills from the slot the first returns; together they must fill five slots.
    val count = unpack(strings, 0, "", 5, 22)
    unpack(strings, count, "", 7, 55)
    strings as Array<String>
  }

  /**
   * The count 1 matches the single index 0 that serialize and deserialize use.
   */
  override val descriptor: GB = H5(STRINGS[2], this, 1).apply {
    a(STRINGS[4], true)
  }

  override fun b(): Array<Gj<*>> = HK.a(this)

  override fun serialize(encoder: Hf, value: Description) {
    val output = encoder.b(descriptor)
    // writeSelf must fill this output before output.a(descriptor) is called.
    Description.writeSelf(value, output, descriptor)
    output.a(descriptor)
  }

  override fun deserialize(decoder: Hd): Description {
    // Read once, so every branch below sees the same key.
    var key: String? = AppDescriptor.key
    var seen: Int = 0
    var description: String? = null
    val input = decoder.e(descriptor)
    // Runs once; every path leaves through break@doLoop or a throw
    doLoop@ while (true) {
      // When input.b() is true, the field is read straight at index 0 and seen becomes
      // Int.MAX_VALUE. With a key that ends reading; without one, the indexed loop still runs.
      if (input.b()) {
        description = input.i(descriptor, 0)
        seen = Int.MAX_VALUE
        if (key != null) break@doLoop
      }
      while (true) {
        // Example with a key: indexes 0 then -1 give seen = 1. Index 1 throws bo, since this
        // descriptor has only index 0.
        when (val i = input.b(descriptor)) {
          0 -> {
            description = input.i(descriptor, 0)
            seen = seen or 1
            // Without a key, reading stops after the first field.
            if (key == null) break@doLoop
          }
          -1 -> break@doLoop
          else -> throw bo(i)
        }
      }
    }
    input.a(descriptor)
    // The three-argument constructor gets the seen mask and a null marker.
    return Description(seen, description, null)
  }

  /**
   * A single entry for the one field.
   */
  override fun a(): Array<Gj<*>> = arrayOf(Il.b)

  // Splits a blob into length-prefixed chunks and decrypts each one into the table
  private fun unpack(strings: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
    // Here the first call starts with a 5-char chunk and the second with a 7-char chunk.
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
    // Only single-char chunks get the extra XOR with 0x49.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x49).toChar()
    }
    return chars
  }

  private fun decrypt(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // Example: index 3 gives mask 120, so that char is XORed with key xor 120.
      val mask = when (index % 7) {
        0 -> 78
        1 -> 98
        2 -> 41
        3 -> 120
        4 -> 11
        5 -> 46
        else -> 73
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
