/*
 * Converts ChannelSettings to and from kotlinx.serialization formats as a structure of ten
 * optional elements. The position of each addElement call fixes that element's index. That index
 * links its name, its serializer in childSerializers, its branch in deserialize and its bit in the
 * mask. serialize lets ChannelSettings.write fill the structure. deserialize gathers each element
 * into a local, sets bit 1 shl index for every element it reads, and hands the mask and values to
 * ChannelSettings' mask-taking constructor, so that constructor can tell which elements were
 * present.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashMapSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
   message = "This synthesized declaration should not be used directly",
   replaceWith = ReplaceWith(expression = "", imports = []),
   level = DeprecationLevel.HIDDEN
)
object SettingsSerializer : GeneratedSerializer<ChannelSettings> {
   /**
    * This must stay above the init block so the table is decoded before the descriptor reads names
    * from it.
    */
   private val strings: Array<String> = loadStrings()

   public override val descriptor: SerialDescriptor

   init {
      // The serial name is table entry 7, and 10 is the number of addElement calls below.
      val serialDesc = PluginGeneratedSerialDescriptor(strings[7], this, 10)
      // true marks each element optional, so a missing key only leaves its bit clear here. Names
      // come from the table out of order: index 0 takes entry 8, index 1 takes entry 0, and so on.
      // The descriptor index, not the table index, decides which serializer and bit apply.
      serialDesc.addElement(strings[8], true)
      serialDesc.addElement(strings[0], true)
      serialDesc.addElement(strings[3], true)
      serialDesc.addElement(strings[10], true)
      serialDesc.addElement(strings[1], true)
      serialDesc.addElement(strings[12], true)
      serialDesc.addElement(strings[11], true)
      serialDesc.addElement(strings[4], true)
      serialDesc.addElement(strings[9], true)
      serialDesc.addElement(strings[2], true)
      this.descriptor = serialDesc
   }

   public override fun childSerializers(): Array<KSerializer<*>> {
      // Position i must be element i's serializer: 0 is RecordSerializer, 1 and 4 are booleans, 2
      // and 3 are nullable strings, 5 is a list of AccessTokenSerializer values, 6 and 7 are
      // string-keyed ToggleConfigSerializer maps, and 8 and 9 are nullable. Keep this order
      // matched with deserialize.
      return arrayOf<KSerializer<*>>(
         RecordSerializer,
         BooleanSerializer,
         StringSerializer.nullable,
         StringSerializer.nullable,
         BooleanSerializer,
         ArrayListSerializer(AccessTokenSerializer),
         LinkedHashMapSerializer(StringSerializer, ToggleConfigSerializer),
         LinkedHashMapSerializer(StringSerializer, ToggleConfigSerializer),
         SettingsValueSerializer.nullable,
         StringListSerializer.nullable
      )
   }

   public override fun typeParametersSerializers(): Array<KSerializer<*>> {
      return super.typeParametersSerializers()
   }

   public override fun serialize(encoder: Encoder, value: ChannelSettings) {
      val desc = this.descriptor
      val output = encoder.beginStructure(desc)
      // ChannelSettings.write writes the elements between beginStructure and endStructure.
      ChannelSettings.write(value, output, desc)
      output.endStructure(desc)
   }

   /**
    * The list and maps are kept as star-projected locals and cast back when passed to the
    * constructor.
    */
   @Suppress("UNCHECKED_CAST")
   public override fun deserialize(decoder: Decoder): ChannelSettings {
      val desc = this.descriptor
      var bitMask: Int = 0
      // Absent elements reach the constructor with these starting values, null or false, and a
      // clear bit.
      var autoStartFilter: SearchFilters? = null
      var hideIntro: Boolean = false
      var schema: String? = null
      var connectionId: String? = null
      var enableDedicatedProxy: Boolean = false
      var recentTokens: List<*>? = null
      var favoriteVendors: Map<String, *>? = null
      var favoriteProducts: Map<String, *>? = null
      var rawSsoResponse: SettingsValue? = null
      var linkingRequestUrls: StringList? = null
      val input = decoder.beginStructure(desc)
      // In sequential mode all ten elements are read in descriptor order, and the all-ones mask
      // marks every one as present.
      if (input.decodeSequentially()) {
         autoStartFilter = input.decodeSerializableElement(desc, 0, RecordSerializer)
         hideIntro = input.decodeBooleanElement(desc, 1)
         // Only elements 2, 3, 8 and 9 are decoded as nullable, so an explicit null is accepted
         // just for them.
         schema = input.decodeNullableSerializableElement(desc, 2, StringSerializer)
         connectionId = input.decodeNullableSerializableElement(desc, 3, StringSerializer)
         enableDedicatedProxy = input.decodeBooleanElement(desc, 4)
         recentTokens = input.decodeSerializableElement(desc, 5, ArrayListSerializer(AccessTokenSerializer))
         favoriteVendors = input.decodeSerializableElement(desc, 6, LinkedHashMapSerializer(StringSerializer, ToggleConfigSerializer))
         favoriteProducts = input.decodeSerializableElement(desc, 7, LinkedHashMapSerializer(StringSerializer, ToggleConfigSerializer))
         rawSsoResponse = input.decodeNullableSerializableElement(desc, 8, SettingsValueSerializer)
         linkingRequestUrls = input.decodeNullableSerializableElement(desc, 9, StringListSerializer)
         bitMask = Int.MAX_VALUE
      } else {
         loop@ while (true) {
            // Each index sets bit 1 shl index. For example, input holding only elements 2 and 3
            // yields mask 4 or 8 = 12.
            when (val index = input.decodeElementIndex(desc)) {
               -1 -> break@loop
               0 -> {
                  // Structured elements pass their earlier value so a format can merge a repeated
                  // key. Booleans take no old value, so a later occurrence simply overwrites.
                  autoStartFilter = input.decodeSerializableElement(desc, 0, RecordSerializer, autoStartFilter)
                  bitMask = bitMask or 1
               }
               1 -> {
                  hideIntro = input.decodeBooleanElement(desc, 1)
                  bitMask = bitMask or 2
               }
               2 -> {
                  schema = input.decodeNullableSerializableElement(desc, 2, StringSerializer, schema)
                  bitMask = bitMask or 4
               }
               3 -> {
                  connectionId = input.decodeNullableSerializableElement(desc, 3, StringSerializer, connectionId)
                  bitMask = bitMask or 8
               }
               4 -> {
                  enableDedicatedProxy = input.decodeBooleanElement(desc, 4)
                  bitMask = bitMask or 0x10
               }
               5 -> {
                  recentTokens = input.decodeSerializableElement(desc, 5, ArrayListSerializer(AccessTokenSerializer), recentTokens)
                  bitMask = bitMask or 0x20
               }
               6 -> {
                  favoriteVendors = input.decodeSerializableElement(desc, 6, LinkedHashMapSerializer(StringSerializer, ToggleConfigSerializer), favoriteVendors)
                  bitMask = bitMask or 0x40
               }
               7 -> {
                  favoriteProducts = input.decodeSerializableElement(desc, 7, LinkedHashMapSerializer(StringSerializer, ToggleConfigSerializer), favoriteProducts)
                  bitMask = bitMask or 0x80
               }
               8 -> {
                  rawSsoResponse = input.decodeNullableSerializableElement(desc, 8, SettingsValueSerializer, rawSsoResponse)
                  bitMask = bitMask or 0x100
               }
               9 -> {
                  linkingRequestUrls = input.decodeNullableSerializableElement(desc, 9, StringListSerializer, linkingRequestUrls)
                  bitMask = bitMask or 0x200
               }
               else -> throw UnknownFieldException(index)
            }
         }
      }

      input.endStructure(desc)
      // Under erasure the casts to Nothing element types only satisfy the parameter types, and no
      // element is checked. The trailing null fills the final parameter, as ItemListSerializer
      // does for ItemList's marker.
      return ChannelSettings(
         bitMask,
         autoStartFilter,
         hideIntro,
         schema,
         connectionId,
         enableDedicatedProxy,
         recentTokens as List<Nothing>?,
         favoriteVendors as Map<String, Nothing>?,
         favoriteProducts as Map<String, Nothing>?,
         rawSsoResponse,
         linkingRequestUrls,
         null
      )
   }

   // String constants are kept XOR-masked in two length-prefixed segments and decoded once.
   private fun loadStrings(): Array<String> {
      // The fourteen slots are filled in decoding order, first segment then second.
      val result = Array(14) { "" }
      var count = 0
      val segments = arrayOf("", "")
      // First pieces are 21 and 8 chars long. Each later length is read from the char before that
      // piece.
      val firstLengths = intArrayOf(21, 8)
      val keys = intArrayOf(88, 5)
      for (segment in segments.indices) {
         val data = segments[segment]
         var length = firstLengths[segment]
         var index = 0
         while (true) {
            result[count++] = unmask(keys[segment], toMaskedChars(data.substring(index, index + length)))
            index += length
            if (index >= data.length) {
               break
            }
            // The length char itself is skipped, so the next piece starts just after it.
            length = data[index].code
            index++
         }
      }
      return result
   }

   private fun toMaskedChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
         // Single-char pieces get an extra xor with this object's constant before unmasking.
         chars[0] = (chars[0].code xor 0xd).toChar()
      }
      return chars
   }

   private fun unmask(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
         // The salt cycles every seven positions, and each char is xored with key xor salt.
         val salt = when (i % 7) {
            0 -> 120
            1 -> 29
            2 -> 60
            3 -> 39
            4 -> 23
            5 -> 68
            else -> 13
         }
         chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      // Interning lets equal decoded strings share one instance.
      return String(chars).intern()
   }
}
