/*
 * StringPairSerializer serializes UpdateLocalApplication as a two-element structure in which both
 * elements are strings. Its init first XOR-decodes a private six-entry string table and then
 * builds the descriptor from entries of that table. Writing delegates to
 * UpdateLocalApplication.write between beginStructure and endStructure. Reading gathers both
 * strings and a bitmask of the elements seen, then passes them to the four-argument constructor of
 * UpdateLocalApplication.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object StringPairSerializer : GeneratedSerializer<UpdateLocalApplication> {
  /**
   * The descriptor reads indexes 5, 1 and 4, so this table must be assigned first.
   */
  private val strings: Array<String>

  override val descriptor: SerialDescriptor

  init {
    // Decodes the string table from two encoded blobs.
    val table = Array<String>(6) { "" }
    var i = 0
    run {
      var s = ""
      var length = s.length
      // The first source begins with a 5-character chunk under key 103. The second source begins
      // with 7 characters under key 48.
      var chunkLength = 5
      var pos = -1
      loop@ while (true) {
        var key = 103
        pos++
        var chunk = s.substring(pos, pos + chunkLength)
        var stage = -1
        while (true) {
          val decoded = decryptString(key, prepareChars(chunk))
          when (stage) {
            0 -> {
              table[i++] = decoded
              pos += chunkLength
              if (pos < length) {
                chunkLength = s[pos].code
              } else break@loop
            }
            else -> {
              table[i++] = decoded
              pos += chunkLength
              if (pos < length) {
                chunkLength = s[pos].code
                continue@loop
              }
              s = ""
              length = s.length
              chunkLength = 7
              pos = -1
            }
          }
          key = 48
          pos++
          chunk = s.substring(pos, pos + chunkLength)
          stage = 0
        }
      }
    }
    strings = table
    // Two non-optional elements are declared, matching the two string serializers returned by
    // childSerializers.
    descriptor = PluginGeneratedSerialDescriptor(strings[5], this, 2).also {
      it.addElement(strings[1], false)
      it.addElement(strings[4], false)
    }
  }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
          StringSerializer, StringSerializer)

  override fun deserialize(decoder: Decoder): UpdateLocalApplication {
    // Bit 1 is set for first and bit 2 for second. Sequential decoding sets every bit.
    var seen = 0
    var first: String? = null
    var second: String? = null
    val descriptors = Message.getDescriptors()
    val input = decoder.beginStructure(descriptor)
    loop@ do {
      if (input.decodeSequentially()) {
        first = input.decodeStringElement(descriptor, 0)
        second = input.decodeStringElement(descriptor, 1)
        seen = Int.MAX_VALUE
        if (descriptors == null) break@loop
      }
      loop@ while (true) {
        // With descriptors null, the indices 0, 1, -1 read first, then second, then stop, giving
        // seen = 3. An index outside 0 and 1 throws UnknownFieldException.
        when (val index = input.decodeElementIndex(descriptor)) {
          -1 -> break@loop
          0 -> {
            seen = seen or 1
            first = input.decodeStringElement(descriptor, 0)
            if (descriptors == null) continue@loop
          }
          1 -> {}
          else -> throw UnknownFieldException(index)
        }
        seen = seen or 2
        second = input.decodeStringElement(descriptor, 1)
        // With descriptors non-null, the loop ends after the first pass that reads second.
        if (descriptors != null) break
      }
    } while (false)
    input.endStructure(descriptor)
    // The bitmask goes to the constructor so that it can tell which strings were actually read.
    return UpdateLocalApplication(seen, first, second, null)
  }

  override fun serialize(encoder: Encoder, value: UpdateLocalApplication) {
    val output = encoder.beginStructure(descriptor)
    UpdateLocalApplication.write(value, output, descriptor)
    output.endStructure(descriptor)
  }

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  private fun prepareChars(s: String): CharArray =
      s.toCharArray().also { chars: CharArray ->
        if (chars.size < 2) chars[0] = (chars[0].code xor 10).toChar()
      }

  /**
   * The key is XORed with a salt that cycles every 7 positions. With key 103 at position 0, the
   * mask is 103 xor 2 = 101.
   */
  private fun decryptString(key: Int, chars: CharArray): String =
      String(chars.mapIndexed { pos, ch ->
        when (pos % 7) {
          0 -> 2
          1 -> 15
          2 -> 25
          3 -> 32
          4 -> 100
          5 -> 13
          else -> 10
        }.let { salt: Int ->
          key xor salt
        }.let { mask: Int ->
          (ch.code xor mask).toChar()
        }
      }.toCharArray()).intern()
}
