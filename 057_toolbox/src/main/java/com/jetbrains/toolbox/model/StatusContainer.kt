/*
 * Wraps a single ContainerStatus as a serializable value. The status defaults to UNKNOWN in the
 * primary constructor, but @Required means the deserializing constructor still demands it in the
 * input. write encodes the status through StatusSerializer at element index 0, and the
 * deserializer passes back a seen bitmask. A private string table, built when the companion
 * initializes, supplies the missing-field message and the toString prefix.
 */
package com.jetbrains.toolbox.model

import c.b.MissingFieldException
import c.b.Required
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

@Serializable
public data class StatusContainer(
  @Required public val status: ContainerStatus = ContainerStatus.UNKNOWN,
) {
  /**
   * Only bit 1 of seen1 is checked, and a clear bit throws despite the UNKNOWN default. For
   * example, seen1 = 0 throws, while seen1 = 1 uses the decoded status.
   */
  public constructor(
    seen1: Int,
    status: ContainerStatus?,
    serializationConstructorMarker: SerializationConstructorMarker?,
  ) : this(
    status = if ((seen1 and 1) == 0) throw MissingFieldException(STRINGS[2]) else status!!,
  )

  override fun toString(): String =
    StringBuilder().append(STRINGS[4]).append(status).append("").toString()

  companion object {
    @JvmStatic
    fun write(
      it: StatusContainer,
      output: CompositeEncoder,
      serialDesc: SerialDescriptor,
    ) {
      // Encoding goes through StatusSerializer, and the deserializer reads the value back with the
      // same serializer, so both directions share one wire form for status.
      output.encodeSerializableElement(serialDesc, 0, StatusSerializer, it.status);
    }
    
    private val STRINGS: Array<String> = run {
      fun toXorChars(string: String): CharArray {
        val result = string.toCharArray()
        if (result.size < 2) {
            // Single-character entries are XORed with a fixed constant first.
            result[0] = (result[0].code xor 70).toChar()
        }
        return result
      }
      fun decodeString(initVector: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Position modulo 7 selects one of seven keys, which is combined with initVector and
            // XORed into each char before interning.
            chars[i] = (chars[i].code xor (initVector xor when (i % 7) {
                0 -> 72
                1 -> 60
                2 -> 124
                3 -> 17
                4 -> 74
                5 -> 2
                else -> 70
            })).toChar()
        }
        return String(chars).intern()
      }
      val strings = arrayOfNulls<String>(6)
      var si = 0
      var strData = ""
      var strBlockLen = strData.length
      var charBlockLen = 10
      var charBlockOffset = -1
      var decodeVector = 96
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
            charBlockLen = 19
            charBlockOffset = -1
            decodeVector = 7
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
