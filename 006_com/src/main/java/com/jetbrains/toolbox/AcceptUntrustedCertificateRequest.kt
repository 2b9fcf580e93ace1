/*
 * Represents a request with the serial name acceptUntrustedCertificate that carries a required
 * string and a required boolean. The synthesized constructor checks the decoder's seen1 mask and
 * throws MissingFieldException for a missing property, taking the message from a string table
 * built in the companion init. write$Self writes the base part first and then encodes text at
 * index 0 and id at index 1.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
@SerialName("acceptUntrustedCertificate")
public class AcceptUntrustedCertificateRequest : BaseRequest {
  public val text: String
  public val id: Boolean
  
  @Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly")
  public constructor(
      seen1: Int,
      text: String?,
      id: Boolean,
      serializationConstructorMarker: SerializationConstructorMarker?) : super(seen1, null) {
    // Bit 0 stands for text and bit 1 for id. For example, seen1 = 1 passes the first check and
    // then throws at the second.
    if ((seen1 and 1) == 0) {
      throw MissingFieldException(strings[1])
    }
    this.text = text!!
    if ((seen1 and 2) == 0) {
      throw MissingFieldException(strings[4])
    }
    // id is a non-nullable Boolean, so no !! is needed; only the mask check guards its presence.
    this.id = id
  }
  
  public companion object Companion {
    private val strings: Array<String>
    
    // Decodes the string table chunk by chunk; the second block uses its own seed and chunk length.
    init {
      val decoded = arrayOfNulls<String>(5)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 6.toChar()
      var pos = -1
      // This loop works like the other request tables. The first block decodes with seed 83. When
      // it runs out, the packed source is replaced, the chunk length becomes 10 and the seed
      // becomes 33. The loop ends when pos passes the end of the second block.
      l1@ while (true) {
        var seed = 83
        pos++
        var chunk = packed.substring(pos, pos + chunkLength.toInt())
        var state = -1
        while (true) {
          val value = decodeString(seed, decodeChars(chunk))
          when (state) {
            0 -> {
              decoded[count++] = value
              pos += chunkLength.toInt()
              if (pos < packedLength) {
                chunkLength = packed[pos]
              } else {
                break@l1
              }
            }
            else -> {
              decoded[count++] = value
              pos += chunkLength.toInt()
              if (pos < packedLength) {
                chunkLength = packed[pos]
                continue@l1
              }
              packed = ""
              packedLength = packed.length
              chunkLength = 10.toChar()
              pos = -1
            }
          }
          seed = 33
          pos++
          chunk = packed.substring(pos, pos + chunkLength.toInt())
          state = 0
        }
      }
      strings = decoded as Array<String>
    }
    
    @JvmStatic
    public fun `write$Self`(self: AcceptUntrustedCertificateRequest, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      BaseRequest.`write$Self`(self, output, serialDesc)
      output.encodeStringElement(serialDesc, 0, self.text)
      // The boolean goes through its own primitive encoder call at index 1, which matches the
      // order the constructor checks.
      output.encodeBooleanElement(serialDesc, 1, self.id)
    }
    
    /**
     * A single-character chunk is XORed once with 101 before the keyed pass.
     */
    private fun decodeChars(s: String): CharArray = s.toCharArray().also {
      if (it.size < 2) {
        it[0] = (it[0].toInt() xor 101).toChar()
      }
    }
    
    /**
     * With seed 83, the first character is XORed with 83 xor 103 = 52. The seven keys then cycle
     * by index.
     */
    private fun decodeString(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val key = when (index % 7) {
          0 -> 103
          1 -> 50
          2 -> 48
          3 -> 60
          4 -> 83
          5 -> 103
          else -> 101
        }
        chars[index] = (chars[index].toInt() xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
