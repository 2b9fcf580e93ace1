/*
 * Converts ToolEntry to and from a twelve-element structure for kotlinx.serialization. A string
 * table built in init supplies the serial name and the element names. serialize hands the open
 * CompositeEncoder to ToolEntry.write. deserialize reads elements either in order or by index and
 * tracks which ones it saw in a bitmask. It then passes that mask with every value to a ToolEntry
 * constructor. Element positions must match in three places: the descriptor, the indices used in
 * deserialize and the list in childSerializers.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.auth.AuthToken
import com.jetbrains.toolbox.auth.AuthTokenSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

object ObjectSerializer : GeneratedSerializer<ToolEntry> {
   private val strings: Array<String?>
   override val descriptor: SerialDescriptor

   init {
      // Decodes the string table in two segments, each with its own key.
      val decoded = arrayOfNulls<String>(16)
      var count = 0
      var source = ""
      var length = "".length
      // Length of the first chunk; later lengths come from the character before each chunk.
      var chunk = '\t'.code
      var position = -1
      outer@ while (true) {
         // Seed for the first segment; the second segment switches to 10.
         var key = 89
         position++
         var part = source.substring(position, position + chunk)
         // -1 for the first segment and 0 for the second, whose end stops the outer loop.
         var stage = -1
         while (true) {
            val value = decryptString(key, decodeChars(part))
            if (stage == 0) {
               decoded[count++] = value
               position += chunk
               if (position < length) {
                  chunk = source[position].code
               } else {
                  break@outer
               }
            } else {
               decoded[count++] = value
               position += chunk
               if (position < length) {
                  chunk = source[position].code
                  continue@outer
               }
               source = ""
               length = "".length
               chunk = '\u0005'.code
               position = -1
            }
            key = 10
            position++
            part = source.substring(position, position + chunk)
            stage = 0
         }
      }
      strings = decoded

      // The descriptor has 12 elements, and the addElement calls fill them in index order 0 to 11.
      val serialDesc = PluginGeneratedSerialDescriptor(strings[4]!!, this, 12)
      serialDesc.addElement(strings[5]!!, false)
      serialDesc.addElement(strings[10]!!, false)
      serialDesc.addElement(strings[11]!!, false)
      serialDesc.addElement(strings[9]!!, false)
      // From element 4 on, every element is marked optional, so a decoder may leave it out.
      // Elements 0 to 3 are required.
      serialDesc.addElement(strings[8]!!, true)
      serialDesc.addElement(strings[15]!!, true)
      serialDesc.addElement(strings[3]!!, true)
      serialDesc.addElement(strings[1]!!, true)
      serialDesc.addElement(strings[0]!!, true)
      serialDesc.addElement(strings[7]!!, true)
      serialDesc.addElement(strings[12]!!, true)
      serialDesc.addElement(strings[6]!!, true)
      descriptor = serialDesc
   }

   override fun serialize(encoder: Encoder, obj: ToolEntry) {
      val serialDesc = descriptor
      // The element writing is delegated to ToolEntry.write, which must write into this same
      // descriptor before endStructure closes it.
      val output: CompositeEncoder = encoder.beginStructure(serialDesc)
      ToolEntry.write(obj, output, serialDesc)
      output.endStructure(serialDesc)
   }

   override fun deserialize(decoder: Decoder): ToolEntry {
      val serialDesc = descriptor
      // Bit i is set when element i has been read. For example, reading only elements 0, 2 and 10
      // gives 1 | 4 | 1024 = 1029.
      var bitMask0 = 0
      // These locals start at null, 0 or false. A field whose bit stays clear reaches the
      // constructor with its initial value.
      var authInfo: AuthInfo? = null
      var archiveType: ArchiveType? = null
      var stringValue: String? = null
      var longValue: Long = 0
      var authToken: AuthToken? = null
      var pairList: List<*>? = null
      var intValue = 0
      var otherString: String? = null
      var stringList: List<String>? = null
      var jsonObject: JsonObject? = null
      var flag = false
      var otherJsonObject: JsonObject? = null
      val input: CompositeDecoder = decoder.beginStructure(serialDesc)
      // When the format guarantees that every element comes in order, the values are read by
      // position with no index lookups.
      if (input.decodeSequentially()) {
         authInfo = input.decodeSerializableElement(serialDesc, 0, LoginModeSerializer)
         archiveType = input.decodeSerializableElement(serialDesc, 1, EnumSerializer)
         stringValue = input.decodeStringElement(serialDesc, 2)
         longValue = input.decodeLongElement(serialDesc, 3)
         authToken = input.decodeNullableSerializableElement(serialDesc, 4, AuthTokenSerializer)
         pairList = input.decodeSerializableElement(serialDesc, 5, ArrayListSerializer(StringPairSerializer))
         intValue = input.decodeIntElement(serialDesc, 6)
         otherString = input.decodeStringElement(serialDesc, 7)
         stringList = input.decodeSerializableElement(serialDesc, 8, ArrayListSerializer(StringSerializer))
         jsonObject = input.decodeNullableSerializableElement(serialDesc, 9, JsonObjectSerializer)
         flag = input.decodeBooleanElement(serialDesc, 10)
         otherJsonObject = input.decodeNullableSerializableElement(serialDesc, 11, JsonObjectSerializer)
         // Every element was read in order.
         bitMask0 = 2147483647
      } else {
         loop@ while (true) {
            // decodeElementIndex returns -1 once the structure has no more elements; any other
            // value selects the branch for that element.
            when (val index = input.decodeElementIndex(serialDesc)) {
               -1 -> break@loop
               0 -> {
                  // The previous value is passed so that a format meeting the same index twice can
                  // build on the earlier read. Primitive elements such as index 2 simply take the
                  // later value.
                  authInfo = input.decodeSerializableElement(serialDesc, 0, LoginModeSerializer, authInfo)
                  bitMask0 = bitMask0 or 1
               }
               1 -> {
                  archiveType = input.decodeSerializableElement(serialDesc, 1, EnumSerializer, archiveType)
                  bitMask0 = bitMask0 or 2
               }
               2 -> {
                  stringValue = input.decodeStringElement(serialDesc, 2)
                  bitMask0 = bitMask0 or 4
               }
               3 -> {
                  longValue = input.decodeLongElement(serialDesc, 3)
                  bitMask0 = bitMask0 or 8
               }
               4 -> {
                  authToken = input.decodeNullableSerializableElement(serialDesc, 4, AuthTokenSerializer, authToken)
                  bitMask0 = bitMask0 or 16
               }
               5 -> {
                  pairList = input.decodeSerializableElement(
                     serialDesc,
                     5,
                     ArrayListSerializer(StringPairSerializer),
                     pairList
                  )
                  bitMask0 = bitMask0 or 32
               }
               6 -> {
                  intValue = input.decodeIntElement(serialDesc, 6)
                  bitMask0 = bitMask0 or 64
               }
               7 -> {
                  otherString = input.decodeStringElement(serialDesc, 7)
                  bitMask0 = bitMask0 or 128
               }
               8 -> {
                  // A new list serializer is built on each call; it must agree with entry 8 of
                  // childSerializers.
                  stringList = input.decodeSerializableElement(serialDesc, 8, ArrayListSerializer(StringSerializer), stringList)
                  bitMask0 = bitMask0 or 256
               }
               9 -> {
                  jsonObject = input.decodeNullableSerializableElement(serialDesc, 9, JsonObjectSerializer, jsonObject)
                  bitMask0 = bitMask0 or 512
               }
               10 -> {
                  flag = input.decodeBooleanElement(serialDesc, 10)
                  bitMask0 = bitMask0 or 1024
               }
               11 -> {
                  otherJsonObject = input.decodeNullableSerializableElement(
                     serialDesc, 11, JsonObjectSerializer, otherJsonObject
                  )
                  bitMask0 = bitMask0 or 2048
               }
               else -> throw UnknownFieldException(index)
            }
         }
      }

      // endStructure runs on both paths, after the last element and before the object is built.
      input.endStructure(serialDesc)
      // The mask comes first and the fields follow in element order 0 to 11, ending with a
      // trailing null.
      return ToolEntry(
         bitMask0, authInfo, archiveType, stringValue, longValue, authToken, pairList, intValue, otherString,
         stringList, jsonObject, flag, otherJsonObject, null
      )
   }

   override fun childSerializers(): Array<KSerializer<*>> {
      // The entries follow element order: AuthToken and both JsonObject elements are nullable,
      // which matches indices 4, 9 and 11, where deserialize uses
      // decodeNullableSerializableElement.
      return arrayOf<KSerializer<*>>(
         LoginModeSerializer,
         EnumSerializer,
         StringSerializer,
         LongSerializer,
         AuthTokenSerializer.nullable,
         ArrayListSerializer(StringPairSerializer),
         IntSerializer,
         StringSerializer,
         ArrayListSerializer(StringSerializer),
         JsonObjectSerializer.nullable,
         BooleanSerializer,
         JsonObjectSerializer.nullable,
      )
   }

   private fun decodeChars(value: String): CharArray {
      val chars = value.toCharArray()
      // Only one-character chunks get this extra xor before decryptString runs.
      if (chars.size < 2) {
         chars[0] = (chars[0].code xor 0x24).toChar()
      }
      return chars
   }

   private fun decryptString(seed: Int, chars: CharArray): String {
      var index = 0
      while (index < chars.size) {
         // The mask cycles every 7 characters and is xored with the seed before each character is
         // xored.
         val mask = when (index % 7) {
            0 -> 3
            1 -> 21
            2 -> 115
            3 -> 54
            4 -> 69
            5 -> 127
            else -> 36
         }
         chars[index] = (chars[index].code xor (seed xor mask)).toChar()
         index++
      }
      return String(chars).intern()
   }
}
