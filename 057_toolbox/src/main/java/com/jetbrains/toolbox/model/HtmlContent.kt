/*
 * Holds an HTML string and a required flag as a serializable value. The generated deserializer
 * reads the fields and then calls the bitmask constructor. The serializer calls the static write
 * to emit the fields by element index. A private string table is built once when the companion
 * initializes, and it supplies the exception messages and the toString text.
 */
package com.jetbrains.toolbox.model

import c.b.MissingFieldException
import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

@Serializable
public data class HtmlContent(
  @SerialName("full_html") public val html: String,
  @SerialName("is_required") public val required: Boolean,
) {
  /**
   * Bit 1 of seen1 marks html and bit 2 marks required, and a clear bit throws
   * MissingFieldException. For example, seen1 = 3 builds normally, while seen1 = 1 throws for
   * required. The sequential decode path passes Int.MAX_VALUE, which sets both bits.
   */
  public constructor(
    seen1: Int,
    html: String?,
    required: Boolean,
    serializationConstructorMarker: SerializationConstructorMarker?,
  ) : this(
    html = if ((seen1 and 1) == 0) throw MissingFieldException(STRINGS[5]) else html!!,
    required = if ((seen1 and 2) == 0) throw MissingFieldException(STRINGS[6]) else required,
  )

  override fun toString(): String =
    StringBuilder().append(STRINGS[1]).append(html).append(STRINGS[3]).append(required).append("").toString()

  /**
   * Combines both fields so it stays consistent with data-class equality: 31 times the html hash,
   * plus 1 when required is true.
   */
  override fun hashCode(): Int = html.hashCode() * 31 + (if (required) 1 else 0)

  companion object {
    @JvmStatic
    fun write(
      it: HtmlContent,
      output: CompositeEncoder,
      serialDesc: SerialDescriptor,
    ) {
      // Indexes 0 and 1 must match the order in which the serializer's descriptor adds its
      // elements, or fields would be read back into the wrong slots.
      output.encodeStringElement(serialDesc, 0, it.html);
      output.encodeBooleanElement(serialDesc, 1, it.required);
    }
    
    private val STRINGS: Array<String> = run {
      fun toXorChars(string: String): CharArray {
        val result = string.toCharArray()
        // Single-character entries get an extra XOR with a fixed constant before the positional
        // pass.
        if (result.size < 2) {
            result[0] = (result[0].code xor 58).toChar()
        }
        return result
      }
      fun decodeString(initVector: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Each char is XORed with initVector combined with a key picked by its position modulo
            // 7, so equal chars at different positions map differently. The result is interned.
            chars[i] = (chars[i].code xor (initVector xor when (i % 7) {
                0 -> 79
                1 -> 3
                2 -> 9
                3 -> 64
                4 -> 67
                5 -> 83
                else -> 58
            })).toChar()
        }
        return String(chars).intern()
      }
      val strings = arrayOfNulls<String>(7)
      var si = 0
      var strData = ""
      var strBlockLen = strData.length
      var charBlockLen = 10
      var charBlockOffset = -1
      var decodeVector = 67
      var lastBlock = false
      // Each entry is preceded by its length; the second block uses another key.
      while (true) {
        charBlockOffset++
        val encodedString = strData.substring(charBlockOffset, charBlockOffset + charBlockLen)
        strings[si++] = decodeString(decodeVector, toXorChars(encodedString))
        charBlockOffset += charBlockLen
        if (charBlockOffset < strBlockLen) {
            charBlockLen = strData[charBlockOffset].code
        } else if (!lastBlock) {
            strData = ""
            strBlockLen = strData.length
            charBlockLen = 9
            charBlockOffset = -1
            decodeVector = 102
            lastBlock = true
        } else {
            break
        }
      }
      @Suppress("UNCHECKED_CAST")
      strings as Array<String>
    }
  }
}
