/*
 * Converts ItemNode trees to and from kotlinx.serialization formats, describing each node as ten
 * required elements whose names come from a string table built when the object is first loaded.
 * Encoding opens a structure, hands all field writing to ItemNode.writeSelf and closes it.
 * Decoding reads the ten elements either in fixed order or by index, tracking which ones arrived
 * in a bitmask, then builds the node from the collected values. The children element reuses this
 * same serializer inside a list serializer, so nested nodes decode recursively.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object RecordSerializer2 : GeneratedSerializer<ItemNode> {
  /**
   * Object properties initialize in declaration order, so this table is filled before the
   * descriptor below reads from it; declaring it after the descriptor would index into an unset
   * array.
   */
  private val strings: Array<String> = decodeStrings()
  
    /**
     * Element positions 0 to 9 must match the indices used in deserialize and the order in
     * childSerializers; every element is added as non-optional.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[7], this, 10).apply {
            addElement(strings[4], false)
            addElement(strings[11], false)
            addElement(strings[3], false)
            addElement(strings[1], false)
            addElement(strings[8], false)
            addElement(strings[2], false)
            addElement(strings[0], false)
            addElement(strings[5], false)
            addElement(strings[9], false)
            addElement(strings[14], false)
        }

    override fun typeParametersSerializers(): kotlin.Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, obj: ItemNode) {
        // The same descriptor opens and closes the structure, so writeSelf writes its elements
        // between the two calls.
        val hb: CompositeEncoder = encoder.beginStructure(descriptor)
        ItemNode.writeSelf(obj, hb, descriptor)
        hb.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ItemNode {

        // Bit n is set when element n is read, e.g. reading element 4 ORs in 16 and reading
        // element 9 ORs in 512; the mask goes to the ItemNode constructor together with the
        // values.
        var seen0: Int = 0
        var firstString: String? = null
        var configValue: ConfigValue? = null
        var firstLong: Long = 0L
        var secondLong: Long = 0L
        var thirdLong: Long = 0L
        var progressMode: ProgressMode? = null
        var firstFlag: Boolean = false
        var secondFlag: Boolean = false
        var secondString: String? = null
        var children: List<ItemNode>? = null
        val c: CompositeDecoder = decoder.beginStructure(descriptor)

        run readBlock@{
            // In sequential mode the decoder yields every element in index order, so no index
            // lookups occur, and the mask becomes Integer.MAX_VALUE to mark all ten bits as
            // present.
            if (c.decodeSequentially()) {
                firstString = c.decodeStringElement(descriptor, 0)
                configValue = c.decodeSerializableElement(descriptor, 1, ConfigValueSerializer) as ConfigValue
                firstLong = c.decodeLongElement(descriptor, 2)
                secondLong = c.decodeLongElement(descriptor, 3)
                thirdLong = c.decodeLongElement(descriptor, 4)
                progressMode = c.decodeSerializableElement(descriptor, 5, EnumSerializer(strings[15], ProgressMode.values())) as ProgressMode
                firstFlag = c.decodeBooleanElement(descriptor, 6)
                secondFlag = c.decodeBooleanElement(descriptor, 7)
                secondString = c.decodeStringElement(descriptor, 8)
                children = c.decodeSerializableElement(descriptor, 9, ArrayListSerializer(RecordSerializer2)) as List<ItemNode>
                seen0 = Integer.MAX_VALUE
                return@readBlock
            }

            loop@ while (true) {
                // A return of -1 ends the loop; an index above 9 reaches the else branch and
                // throws UnknownFieldException.
                val i = c.decodeElementIndex(descriptor)
                when (i) {
                    -1 -> break@loop

                    0 -> {
                        firstString = c.decodeStringElement(descriptor, 0)
                        seen0 = seen0 or 1
                    }

                    1 -> {
                        // The earlier value is passed in, so a key that appears twice is decoded
                        // with the first result available as the previous value.
                        configValue = c.decodeSerializableElement(descriptor, 1, ConfigValueSerializer, configValue) as ConfigValue
                        seen0 = seen0 or 2
                    }
                    2 -> {
                        firstLong = c.decodeLongElement(descriptor, 2)
                        seen0 = seen0 or 4
                    }
                    3 -> {
                        secondLong = c.decodeLongElement(descriptor, 3)
                        seen0 = seen0 or 8
                    }
                    4 -> {
                        thirdLong = c.decodeLongElement(descriptor, 4)
                        seen0 = seen0 or 16
                    }
                    5 -> {
                        progressMode = c.decodeSerializableElement(
                            descriptor, 5,
                            EnumSerializer(strings[6], ProgressMode.values()),
                            progressMode
                        ) as ProgressMode
                        seen0 = seen0 or 32
                    }
                    6 -> {
                        firstFlag = c.decodeBooleanElement(descriptor, 6)
                        seen0 = seen0 or 64
                    }
                    7 -> {
                        secondFlag = c.decodeBooleanElement(descriptor, 7)
                        seen0 = seen0 or 128
                    }
                    8 -> {
                        secondString = c.decodeStringElement(descriptor, 8)
                        seen0 = seen0 or 256
                    }
                    9 -> {
                        // Each child is decoded by this same serializer, so nesting depth follows
                        // the input.
                        children = c.decodeSerializableElement(descriptor, 9, ArrayListSerializer(RecordSerializer2) , children) as List<ItemNode>
                        seen0 = seen0 or 512
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }

        // endStructure must run after the last element and before the node is built, in both the
        // sequential and the indexed path.
        c.endStructure(descriptor)
        return ItemNode(seen0,
            firstString, configValue,
            firstLong, secondLong, thirdLong,
            progressMode, firstFlag, secondFlag,
            secondString,
            children,
            null)
    }

    
    /**
     * Child serializers are listed by element index, so index 5 is the enum and index 9 the
     * recursive list.
     */
    override fun childSerializers(): kotlin.Array<KSerializer<*>> = 
    arrayOf(
      StringSerializer,
      ConfigValueSerializer,
      LongSerializer,
      LongSerializer,
      LongSerializer,
      EnumSerializer(strings[6], ProgressMode.values()),
      BooleanSerializer,
      BooleanSerializer,
      StringSerializer,
      ArrayListSerializer(RecordSerializer2)
    )

  // Builds the string table from two packed chunks, each decoded with its own seed.
  private fun decodeStrings(): Array<String> {
    // Sixteen slots are shared by two chunks; the second chunk starts at the slot the first one
    // returns.
    val decoded = arrayOfNulls<String>(16)
    // The returned count is the first free slot, which becomes the start slot for the next chunk.
    val count = decodeChunk("", '\u0016'.code, 114, decoded, 0)
    decodeChunk("", '\u000b'.code, 125, decoded, count)
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
  }

  // Each piece after the first is preceded by a char holding its length; returns the next free slot.
  private fun decodeChunk(packed: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
    var slot = start
    var pieceLength = firstLength
    // Starting at -1 lets the increment at the top of the loop land on 0 for the first piece.
    var index = -1
    while (true) {
      index++
      target[slot++] = decodeString(seed, toXorChars(packed.substring(index, index + pieceLength)))
      // After this step, index points at the length char of the next piece, and the next loop pass
      // skips past it. For example, with a first length of 3, the piece covers positions 0 to 2,
      // the length char sits at 3, and the next piece starts at 4.
      index += pieceLength
      if (index >= packed.length) {
        return slot
      }
      pieceLength = packed[index].code
    }
  }

  private fun toXorChars(value: String): CharArray {
    val selfChars = value.toCharArray()
    // Only single-char strings get an extra XOR with 105; strings of two or more chars pass
    // through unchanged.
    if (selfChars.size < 2) {
      selfChars[0] = (selfChars[0].code xor 105).toChar()
      return selfChars
    }
    return selfChars
  }

  private fun decodeString(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val c = chars[index]
      // The key repeats every seven chars, so positions 0, 7 and 14 use the same entry.
      val keyByte = when (index % 7) {
        0 -> 111
        1 -> 30
        2 -> 16
        3 -> 1
        4 -> 115
        5 -> 49
        6 -> 105
        else -> 105
      }
      // Each char is XORed with the seed combined with the cycled key, and the result overwrites
      // the char in place.
      val decodedChar = c.code xor (seed xor keyByte)
      chars[index] = decodedChar.toChar()
    }
    // Interning makes equal decoded names share one String instance.
    return String(chars).intern()
  }

}
