/*
 * Converts UserInfo to and from kotlinx.serialization formats as a structure with four elements:
 * three nullable optional strings, then a required id string. The init block first decodes the
 * string table. It then builds the descriptor from names in that table, so the decoding must come
 * first. deserialize reads the elements either in fixed order or by index. It records each element
 * it sees in a bit mask and passes the values and the mask to UserInfo's internal constructor.
 * serialize opens the structure, lets UserInfo.access$writeSelf write the fields, then closes it.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class, kotlinx.serialization.InternalSerializationApi::class)
public object UserInfoSerializer : GeneratedSerializer<UserInfo> {
  /**
   * Assigned once in init, after the string table it draws names from has been decoded.
   */
  public override val descriptor: SerialDescriptor

  private val strings: Array<String> = Array(8) { "" }

  init {
    // The string table is kept as two encrypted blocks of length-prefixed chunks.
    val next = decodeBlock(strings, 0, "", 49, 7)
    decodeBlock(strings, next, "", 109, 9)
    // strings[4] is the serial name, and the 4 is the number of elements added below.
    val generatedDescriptor: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], UserInfoSerializer, 4)
    // The second argument marks the element as optional; elements 0 to 2 are optional.
    generatedDescriptor.addElement(strings[5], true)
    generatedDescriptor.addElement(strings[6], true)
    generatedDescriptor.addElement(strings[2], true)
    // id is the only required element, matching the MissingFieldException check in UserInfo.
    generatedDescriptor.addElement(strings[1], false)
    descriptor = generatedDescriptor
  }

  /**
   * UserInfo is not generic, so there are no type parameter serializers.
   */
  public override fun typeParametersSerializers(): Array<KSerializer<*>> {
    return emptyArray()
  }

  public override fun deserialize(decoder: Decoder): UserInfo {
    // Bits: 1 full name, 2 login, 4 alias, 8 id. The constructor drops any value whose bit is
    // unset.
    var seenMask = 0

    val desc: SerialDescriptor = descriptor

    var fullName = null as String?

    var jbaLogin = null as String?

    var alias = null as String?

    var id = null as String?

    val input = decoder.beginStructure(desc)
    // Formats that promise every element in order skip the index loop. Setting the mask to
    // Int.MAX_VALUE sets every bit, so all four values are kept.
    if (input.decodeSequentially()) {
      fullName = input.decodeNullableSerializableElement(desc, 0,
          String.serializer())
      jbaLogin = input.decodeNullableSerializableElement(desc, 1,
          String.serializer())
      alias = input.decodeNullableSerializableElement(desc, 2,
          String.serializer())
      id = input.decodeStringElement(desc, 3)
      seenMask = Int.MAX_VALUE
    } else {
      loop@while (true) {
        // An index of -1 means the structure has ended. Elements can arrive in any order, and any
        // of them may be missing.
        val index = input.decodeElementIndex(desc)
        when (index) {
          -1 -> break@loop

          0 -> {
            // The previous value is passed back in, so a repeated key gives the decoder the value
            // read earlier.
            fullName = input.decodeNullableSerializableElement(desc, 0,
                String.serializer(), fullName)
            seenMask = seenMask or 1
          }

          1 -> {
            jbaLogin = input.decodeNullableSerializableElement(desc, 1,
                String.serializer(), jbaLogin)
            seenMask = seenMask or 2
          }

          2 -> {
            alias = input.decodeNullableSerializableElement(desc, 2,
                String.serializer(), alias)
            seenMask = seenMask or 4
          }

          3 -> {
            // id is decoded as a non-null string. Only this branch sets bit 8.
            id = input.decodeStringElement(desc, 3)
            seenMask = seenMask or 8
          }

          else -> throw UnknownFieldException(index)
        }
      }
    }
    // The structure is closed before the object is built, so all fields have been consumed first.
    input.endStructure(desc)
    // If only id was present, the mask is 8 and the three optional fields stay null. Without bit
    // 8, this call throws MissingFieldException.
    return UserInfo(seenMask, fullName, jbaLogin, alias, id)
  }

  public override fun serialize(encoder: Encoder, `value`: UserInfo) {
    val desc: SerialDescriptor = descriptor
    val output = encoder.beginStructure(desc)
    // Field-level writing, including leaving out null defaults, is handled by UserInfo.
    UserInfo.`access$writeSelf`(`value`, output, desc)
    output.endStructure(desc)
  }

  /**
   * Order must match the descriptor's element indices 0 to 3: three nullable string serializers,
   * then a non-null one for id.
   */
  public override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf(
      String.serializer().nullable,
      String.serializer().nullable,
      String.serializer().nullable,
      String.serializer(),
    )
  }

  // Decodes the chunks of one block into [table] from [start] on and returns the next free index.
  private fun decodeBlock(table: Array<String>, start: Int, block: String, key: Int, firstLength: Int): Int {
    var index = start
    var position = 0
    var length = firstLength
    while (true) {
      table[index++] = xorDecode(key, toXorCharArray(block.substring(position, position + length)))
      position += length
      if (position >= block.length) {
        return index
      }
      // The character after each chunk gives the length of the next one; decoding stops at the end
      // of the block.
      length = block[position].code
      position++
    }
  }

  private fun toXorCharArray(s: String): CharArray {
    val charArray = s.toCharArray()
    if (charArray.size < 2) {
      // A chunk of one character gets an extra XOR before the cyclic mask.
      charArray[0] = (charArray[0].code xor 21).toChar()
    }
    return charArray
  }

  private fun xorDecode(k: Int, charArray: CharArray): String {
    var i = 0
    val len = charArray.size
    while (i < len) {
      // Each character is XORed with k combined with a constant chosen by i % 7.
      charArray[i] = (charArray[i].code xor (k xor when (i % 7) {
        0 -> 66
        1 -> 67
        2 -> 30
        3 -> 49
        4 -> 50
        5 -> 120
        else -> 21
      })).toChar()
      i++
    }
    return String(charArray).intern()
  }
}
