/*
 * StringListSerializer converts StringList values to and from a structure with one element, a list
 * of strings. Its init block decodes a private string table before building the one-element
 * descriptor from it. serialize wraps StringList.writeSelf in beginStructure and endStructure.
 * deserialize reads the element, either in sequential mode or by index, and passes a bit mask of
 * what arrived to StringList's synthetic constructor, which throws if the element is missing.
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
object StringListSerializer : GeneratedSerializer<StringList> {

    private val strings: Array<String>
    private val DESCRIPTOR: SerialDescriptor

    init {
        strings = decodeStrings()
        // The count 1 matches the single addElement call. The element is added with the flag
        // false, in line with StringList having no default.
        val descriptor = PluginGeneratedSerialDescriptor(strings[0], this, 1)
        descriptor.addElement(strings[2], false)
        DESCRIPTOR = descriptor
    }

    override val descriptor: SerialDescriptor
        get() = DESCRIPTOR

    override fun childSerializers():Array<KSerializer<*>> {
        return (arrayOf(ArrayListSerializer(StringSerializer)));
    }

    override fun serialize(encoder:Encoder,value:StringList) {
        val serialDesc:SerialDescriptor=DESCRIPTOR;
        val output = encoder.beginStructure(serialDesc);
        StringList.writeSelf(value,output,serialDesc);
        output.endStructure(serialDesc);
    }

    override fun deserialize(decoder:Decoder):StringList {
        val descriptor = DESCRIPTOR
        var seenMask:Int = 0;
        var items:List<String>?=null;

        val input=decoder.beginStructure(descriptor);
        // Sequential mode reads element 0 directly and sets every mask bit, so the constructor
        // treats the field as present.
        if(input.decodeSequentially()) {
            items=(input.decodeSerializableElement(descriptor,0,ArrayListSerializer(StringSerializer)));
            seenMask=Int.MAX_VALUE;
        } else {
            var decodedMask=0;
            // Indexed mode loops until -1. Reading element 0 sets bit 1 and passes any earlier
            // value. If the structure ends without element 0, the mask stays 0 and the constructor
            // throws MissingFieldException.
            loop@ while(true) {
                val index:Int=input.decodeElementIndex(descriptor);
                when (index) {
                    -1 -> break@loop;
                    0-> {
                        items=(input.decodeSerializableElement(descriptor,0,ArrayListSerializer(StringSerializer),items));
                        decodedMask = decodedMask or 1;
                    }
                    else->{
                        // Any index other than 0 or -1 aborts with UnknownFieldException.
                        throw UnknownFieldException(index)
                    }
                }
            }
            seenMask=decodedMask;
        }
        input.endStructure(descriptor);
        return StringList(seenMask,items,null);
    }

    // Strings are kept XOR-encoded and decoded once when the class is initialized.
    private fun decodeStrings(): Array<String> {
        val table = Array(5){""}
        // The first chunk uses key 5 from slot 0, and the second uses key 79 from the returned
        // slot.
        val next = decodeChunk(table, 0, "", 26, 5)
        decodeChunk(table, next, "", 7, 79)
        return table
    }

    // A chunk is a run of segments; after each segment the next char holds the length of the following one.
    private fun decodeChunk(table: Array<String>, start: Int, data: String, firstLength: Int, key: Int): Int {
        var count = start
        var length = firstLength
        // With a first length of 26, chars 0 to 25 form the segment, char 26 gives the next length
        // and the next segment starts at 27.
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

    private fun decodeChars(text:String):CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Only one-char segments get this extra XOR.
            chars[0] = (chars[0].code xor 0x2a).toChar()
        }
        return chars
    }

    private fun decodeString(key:Int,chars:CharArray):String {
        for (index in chars.indices) {
            // The mask cycles every seven chars, and each char is XORed with the key combined with
            // its mask.
            val mask = when (index % 7) {
                0 -> 89
                1 -> 34
                2 -> 20
                3 -> 69
                4 -> 46
                5 -> 117
                else -> 42
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
