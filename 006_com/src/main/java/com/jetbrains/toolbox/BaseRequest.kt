/*
 * Sealed serializable base for the request classes; each subclass constructor calls the
 * two-argument constructor with its own mask and a null marker. The companion holds lastCode,
 * which init sets to 110, and a derived fallbackCode. It also builds a string table from a single
 * block of length-prefixed chunks. The base write$Self emits nothing.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
public sealed class BaseRequest private constructor() {
  /**
   * seen1 and the marker are accepted but not used, because the base has no fields to validate.
   */
  constructor(seen1: Int, serializationConstructorMarker: SerializationConstructorMarker?) : this()
  
  public companion object {
    private val strings: Array<String>
    
    @JvmStatic
    public var lastCode: Int
    
    @JvmStatic
    public val fallbackCode: Int get() = if (lastCode == 0) 97 else 0
    
    // Decodes the string table chunk by chunk.
    init {
      val decoded = arrayOfNulls<String>(3)
      var count = 0
      val packed = ""
      val packedLength = packed.length
      lastCode = 110
      var chunkLength = 10.toChar()
      var pos = -1
      // Unlike the subclasses, this table has one block decoded with a fixed seed of 31, and the
      // loop stops as soon as pos reaches the packed length.
      while (true) {
        pos++
        val value = decodeString(31, decodeChars(packed.substring(pos, pos + chunkLength.toInt())))
        decoded[count++] = value
        pos += chunkLength.toInt()
        if (pos >= packedLength) {
          break
        }
        chunkLength = packed[pos]
      }
      strings = decoded as Array<String>
    }
    
    // The base class has no serializable properties of its own.
    @JvmStatic
    public fun `write$Self`(self: BaseRequest, output: CompositeEncoder, serialDesc: SerialDescriptor) {
    }
    
    private fun decodeChars(s: String): CharArray = s.toCharArray().also {
      if (it.size < 2) {
        it[0] = (it[0].toInt() xor 127).toChar()
      }
    }
    
    // With seed 31, the first character is XORed with 31 xor 80 = 79.
    private fun decodeString(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val key = when (index % 7) {
          0 -> 80
          1 -> 85
          2 -> 107
          3 -> 41
          4 -> 55
          5 -> 109
          else -> 127
        }
        chars[index] = (chars[index].toInt() xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
