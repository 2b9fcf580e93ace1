/*
 * Converts ItemList to and from kotlinx.serialization formats as a structure with one required
 * element, the list of SessionInfo. The descriptor is built when the object initializes, using
 * names from its own decoded string table. serialize opens the structure, lets ItemList.write$Self
 * write the element, then closes it. deserialize builds a presence bit mask, by sequential reading
 * or by an index loop, and passes the mask and list to ItemList's hidden constructor, which throws
 * if the list never appeared.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(
   message = "This synthesized declaration should not be used directly",
   replaceWith = ReplaceWith(expression = "", imports = []),
   level = DeprecationLevel.HIDDEN
)
object ItemListSerializer : GeneratedSerializer<ItemList> {
   /**
    * This is declared before the init block, and initializers run in textual order, so the table
    * is filled before the descriptor reads entries 2 and 0.
    */
   private val strings: Array<String> = loadStrings()

   public override val descriptor: SerialDescriptor

   init {
      // The element count of 1 must match the addElement calls and the single index handled in
      // deserialize.
      val serialDesc = PluginGeneratedSerialDescriptor(strings[2], this, 1)
      // false marks the list as required, so an absent list ends in MissingFieldException from
      // ItemList's constructor.
      serialDesc.addElement(strings[0], false)
      this.descriptor = serialDesc
   }

   public override fun childSerializers(): Array<KSerializer<*>> {
      // The serializer at array position i handles element i. It must match the list serializer
      // used by write$Self and deserialize.
      return arrayOf<KSerializer<*>>(ArrayListSerializer(ContainerSerializer))
   }

   public override fun typeParametersSerializers(): Array<KSerializer<*>> {
      // ItemList has no type parameters, so the interface default is kept.
      return super.typeParametersSerializers()
   }

   public override fun serialize(encoder: Encoder, value: ItemList) {
      val desc = this.descriptor
      val output = encoder.beginStructure(desc)
      ItemList.`write$Self`(value, output, desc)
      output.endStructure(desc)
   }

   public override fun deserialize(decoder: Decoder): ItemList {
      val desc = this.descriptor
      var bitMask: Int = 0
      var items: List<SessionInfo>? = null
      val input = decoder.beginStructure(desc)
      // Formats that decode sequentially deliver elements in descriptor order without indices. The
      // one element is read directly, and the all-ones mask passes the bit-0 check.
      if (input.decodeSequentially()) {
         items = input.decodeSerializableElement(desc, 0, ArrayListSerializer(ContainerSerializer))
         bitMask = Int.MAX_VALUE
      } else {
         // Otherwise indices arrive one at a time until -1 signals the end of the structure.
         loop@ while (true) {
            when (val index = input.decodeElementIndex(desc)) {
               -1 -> break@loop
               0 -> {
                  // Passing the earlier value as the old value lets a format merge a repeated
                  // field. Bit 0 records that the list was seen.
                  items = input.decodeSerializableElement(desc, 0, ArrayListSerializer(ContainerSerializer), items)
                  bitMask = bitMask or 1
               }
               else -> throw UnknownFieldException(index)
            }
         }
      }

      input.endStructure(desc)
      // The trailing null fills the marker parameter. A mask of 0 here makes the constructor throw
      // MissingFieldException.
      return ItemList(bitMask, items, null)
   }

   // String constants are kept XOR-masked in two length-prefixed segments and decoded once.
   private fun loadStrings(): Array<String> {
      // The five slots are filled in the same length-prefixed way as in ItemList, but with this
      // object's own lengths, keys and salts.
      val result = Array(5) { "" }
      var count = 0
      val segments = arrayOf("", "")
      val firstLengths = intArrayOf(6, 7)
      val keys = intArrayOf(47, 64)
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
            length = data[index].code
            index++
         }
      }
      return result
   }

   private fun toMaskedChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
         // Single-char pieces get an extra xor with this object's constant.
         chars[0] = (chars[0].code xor 0x42).toChar()
      }
      return chars
   }

   private fun unmask(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
         // The seven salts repeat by position, and each char is xored with key xor salt.
         val salt = when (i % 7) {
            0 -> 18
            1 -> 74
            2 -> 39
            3 -> 52
            4 -> 125
            5 -> 69
            else -> 66
         }
         chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
   }
}
