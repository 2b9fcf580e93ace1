/*
 * Holds a list of SessionInfo values and gives it value semantics: equality, hash code and text
 * form all come from that one list. ItemListSerializer writes the list through write$Self as
 * element 0. It reads the list back through the hidden constructor, where bit 0 of seen1 shows
 * whether the list was present. Text used in toString and in the missing-field error comes from a
 * small decoded string table in the companion.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class ItemList {
   /**
    * This is the only state, and ItemListSerializer reads and writes it as element 0.
    */
   private val items: List<SessionInfo>

   constructor(items: List<SessionInfo>) {
      this.items = items
   }

   public override fun toString(): String {
      // The prefix is entry 1 of the decoded table, followed by the list's own toString.
      return "${strings[1]}${this.items}"
   }

   public override fun hashCode(): Int {
      return this.items.hashCode()
   }

   /**
    * Two ItemLists are equal when their lists hold equal elements in the same order, whatever List
    * implementation each one uses.
    */
   public override operator fun equals(other: Any?): Boolean {
      var result: Boolean
      if (this === other) {
         result = true
      } else if (other !is ItemList) {
         result = false
      } else if (!(this.items == other.items)) {
         result = false
      } else {
         result = true
      }

      return result
   }

   @Deprecated(
      message = "This synthesized declaration should not be used directly",
      replaceWith = ReplaceWith(expression = "", imports = []),
      level = DeprecationLevel.HIDDEN
   )
   /**
    * ItemListSerializer.deserialize calls this with its bit mask as seen1, where bit 0 set means
    * element 0 was read.
    */
   constructor(seen1: Int, items: List<SessionInfo>?, serializationConstructorMarker: SerializationConstructorMarker?) {
      // If the input had no list field, the mask is still 0 and decoding fails with
      // MissingFieldException, naming table entry 2.
      if ((seen1 and 1) == 0) {
         throw MissingFieldException(strings[2])
      } else {
         // The non-null assertion throws NullPointerException if bit 0 is set but a null list
         // arrives.
         this.items = items!!
      }
   }

   companion object {
      /**
       * The table is decoded once, when the companion initializes, before toString or the
       * constructor can use entries 1 and 2.
       */
      private val strings: Array<String> = loadStrings()

      fun serializer(): KSerializer<ItemList> {
         return ItemListSerializer
      }

      @JvmStatic
      fun `write$Self`(self: ItemList, output: CompositeEncoder, serialDesc: SerialDescriptor) {
         output.encodeSerializableElement(serialDesc, 0, ArrayListSerializer(ContainerSerializer), self.items)
      }

      // String constants are kept XOR-masked in two length-prefixed segments and decoded once.
      private fun loadStrings(): Array<String> {
         // Each decoded piece fills the next of the six slots in order, continuing from the first
         // segment into the second.
         val result = Array(6) { "" }
         var count = 0
         val segments = arrayOf("", "")
         val firstLengths = intArrayOf(6, 10)
         val keys = intArrayOf(23, 26)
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
               // Only a segment's first piece has a fixed length. Each later piece's length is the
               // code of the single char before it, so a char with code 4 means the next four
               // chars form one piece.
               length = data[index].code
               index++
            }
         }
         return result
      }

      private fun toMaskedChars(s: String): CharArray {
         val chars = s.toCharArray()
         if (chars.size < 2) {
            // Pieces one char long get an extra xor with a fixed constant before the general
            // unmask.
            chars[0] = (chars[0].code xor 0x73).toChar()
         }
         return chars
      }

      private fun unmask(key: Int, chars: CharArray): String {
         for (i in chars.indices) {
            // The salt repeats every seven positions, so position 7 uses the same salt as position
            // 0. Each char is xored with key xor salt.
            val salt = when (i % 7) {
               0 -> 49
               1 -> 83
               2 -> 52
               3 -> 111
               4 -> 31
               5 -> 57
               else -> 115
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
         }
         // Interning lets equal decoded strings share one instance.
         return String(chars).intern()
      }
   }
}
