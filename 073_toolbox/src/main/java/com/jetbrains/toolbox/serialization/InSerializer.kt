/*
 * InSerializer converts ItemLists values to and from a structure of two string-list elements. Its
 * init block decodes a private string table first, since the descriptor takes its names from that
 * table. serialize wraps ItemLists.writeSelf in beginStructure and endStructure. deserialize
 * collects both lists along with a bit mask of which ones arrived, then hands all of it to an
 * ItemLists constructor.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.ArrayListSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

@Suppress("DEPRECATION_ERROR")
@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.HIDDEN)
object InSerializer : GeneratedSerializer<ItemLists> {

    private val strings: Array<String>
    private val DESCRIPTOR: SerialDescriptor

    init {
        strings = decodeStrings()
        // The count 2 must match the two addElement calls and the indexes 0 and 1 used in
        // deserialize. Both elements are added with the flag true.
        val descriptor = PluginGeneratedSerialDescriptor(strings[5], this, 2)
        descriptor.addElement(strings[2], true)
        descriptor.addElement(strings[4], true)
        DESCRIPTOR = descriptor
    }

    override val descriptor: SerialDescriptor
        get() = DESCRIPTOR

    /**
     * These are returned in the same order as the descriptor elements.
     */
    override fun childSerializers():Array<KSerializer<*>> {
        return (arrayOf(ArrayListSerializer(StringSerializer),ArrayListSerializer(StringSerializer)));
    }

    override fun serialize(encoder:Encoder,value:ItemLists) {
        val serialDesc:SerialDescriptor=DESCRIPTOR;
        val output = encoder.beginStructure(serialDesc);
        ItemLists.writeSelf(value,output,serialDesc);
        output.endStructure(serialDesc);
    }

    override fun deserialize(decoder:Decoder):ItemLists {
        val descriptor = DESCRIPTOR
        var seenMask:Int = 0;
        var firstItems:List<String>?=null;
        var secondItems:List<String>?=null;

        val input=decoder.beginStructure(descriptor);
        // Sequential mode reads both elements in index order and sets every mask bit.
        if(input.decodeSequentially()) {
            firstItems=(input.decodeSerializableElement(descriptor,0,ArrayListSerializer(StringSerializer)));
            secondItems=(input.decodeSerializableElement(descriptor,1,ArrayListSerializer(StringSerializer)));
            seenMask=Int.MAX_VALUE;
        } else {
            var decodedMask=0;
            // Otherwise indexes come in any order until -1 ends the structure. Each read passes
            // the value read so far. Element 0 sets bit 1 and element 1 sets bit 2, so if only
            // element 1 arrives the mask is 2 and firstItems stays null.
            loop@ while(true) {
                val index:Int=input.decodeElementIndex(descriptor);
                when (index) {
                    -1 -> break@loop;
                    0-> {
                        firstItems=(input.decodeSerializableElement(descriptor,0,ArrayListSerializer(StringSerializer),firstItems));
                        decodedMask = decodedMask or 1;
                    }
                    1-> {
                        secondItems=(input.decodeSerializableElement(descriptor,1,ArrayListSerializer(StringSerializer),secondItems));
                        decodedMask = decodedMask or 2;
                    }
                    else->{
                        // Any index other than 0, 1 or -1 aborts decoding.
                        throw UnknownFieldException(index)
                    }
                }
            }
            seenMask=decodedMask;
        }
        input.endStructure(descriptor);
        return ItemLists(seenMask,firstItems, secondItems,null);
    }

    // Strings are kept XOR-encoded and decoded once when the class is initialized.
    private fun decodeStrings(): Array<String> {
        val table = Array(6){""}
        // The first chunk fills slots from 0 and returns the next free slot, where the second
        // chunk continues with its own key.
        val next = decodeChunk(table, 0, "", 7, 122)
        decodeChunk(table, next, "", 9, 1)
        return table
    }

    // A chunk is a run of segments; after each segment the next char holds the length of the following one.
    private fun decodeChunk(table: Array<String>, start: Int, data: String, firstLength: Int, key: Int): Int {
        var count = start
        var length = firstLength
        // Starting at -1 lets the increment at the loop top skip each length char. With a first
        // length of 7, chars 0 to 6 form the segment, char 7 holds the next length and the next
        // segment starts at 8.
        var position = -1
        while (true) {
            position++
            table[count++] = decodeString(key, decodeChars(data.substring(position, position + length)))
            position += length
            if (position >= data.length) {
                return count
            }
            length = data[position].code
        }
    }

    /**
     * Only one-char segments get this extra XOR; longer ones pass through unchanged.
     */
    private fun decodeChars(text:String):CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x69).toChar()
        }
        return chars
    }

    private fun decodeString(key:Int,chars:CharArray):String {
        for (index in chars.indices) {
            // The mask cycles every seven chars, so index 8 reuses the mask of index 1. Each char
            // is XORed with the key combined with that mask.
            val mask = when (index % 7) {
                0 -> 124
                1 -> 23
                2 -> 79
                3 -> 53
                4 -> 11
                5 -> 109
                else -> 105
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
