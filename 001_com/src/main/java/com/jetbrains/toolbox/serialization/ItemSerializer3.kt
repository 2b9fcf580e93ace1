/*
 * Serializes and deserializes ProjectEntry values as a four-element structure: a string, a
 * ProjectInfo, a list of ToolItem and a second string. The descriptor declares those elements in
 * that index order, and childSerializers, deserialize and ProjectEntry.writeSelf all rely on the
 * same indices 0 to 3. Element names come from a string table that decodeTable builds once when
 * the object is initialized. Deserialization records which elements it read in a bit mask and
 * passes that mask to ProjectEntry's synthetic constructor.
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

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.HIDDEN)
object ItemSerializer3 : GeneratedSerializer<ProjectEntry>
{
    /**
     * Must stay declared before descriptor, because property initializers run in source order and
     * descriptor indexes this table.
     */
    private val strings: Array<String> = decodeTable()

    /**
     * The element count 4 must match the number of addElement calls, and each element is marked
     * non-optional by the false argument.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 4).apply {
        addElement(strings[4], false)
        addElement(strings[5], false)
        addElement(strings[6], false)
        addElement(strings[1], false)
    }

    override fun childSerializers(): Array<KSerializer<*>>
    {
        // The order matches the descriptor indices: 0 is a string, 1 is a ProjectInfo, 2 is a list
        // of ToolItem and 3 is a string.
        return arrayOf(StringSerializer, ProjectInfoSerializer, ArrayListSerializer(ToolItemSerializer), StringSerializer)
    }

    override fun deserialize(decoder: Decoder): ProjectEntry
    {
        val desc = descriptor
        // Bit i is set when element i is read. For example, reading elements 0 and 2 gives 1 or 4
        // = 5, and ProjectEntry's constructor uses this mask to tell present elements from missing
        // ones.
        var seen = 0
        var firstText: String? = null
        var info: ProjectInfo? = null
        var items: List<ToolItem>? = null
        var lastText: String? = null
        val input = decoder.beginStructure(desc)
        // In sequential mode the format delivers every element in index order, so all bits are
        // treated as set through Int.MAX_VALUE.
        if (input.decodeSequentially())
        {
            firstText = input.decodeStringElement(desc, 0)
            info = input.decodeSerializableElement(desc, 1, ProjectInfoSerializer)
            items = input.decodeSerializableElement(desc, 2, ArrayListSerializer(ToolItemSerializer))
            lastText = input.decodeStringElement(desc, 3)
            seen = Int.MAX_VALUE
        }
        else
        {
            loop@ while (true)
            {
                // The index -1 marks the end of the structure, and any index outside 0..3 raises
                // UnknownFieldException.
                when (val index = input.decodeElementIndex(desc))
                {
                    -1 -> break@loop
                    0 -> {
                        firstText = input.decodeStringElement(desc, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        // Passing the previous value lets a repeated element be merged with, or
                        // replace, what was read earlier.
                        info = input.decodeSerializableElement(desc, 1, ProjectInfoSerializer, info)
                        seen = seen or 2
                    }
                    2 -> {
                        items = input.decodeSerializableElement(desc, 2, ArrayListSerializer(ToolItemSerializer), items)
                        seen = seen or 4
                    }
                    3 -> {
                        lastText = input.decodeStringElement(desc, 3)
                        seen = seen or 8
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(desc)
        // The trailing null fills the serialization constructor marker parameter.
        return ProjectEntry(seen, firstText, info, items, lastText, null)
    }

    override fun serialize(encoder: Encoder, value: ProjectEntry)
    {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // Element writing, including the choice to skip defaults, is delegated to
        // ProjectEntry.writeSelf between the begin and end of the structure.
        ProjectEntry.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    /**
     * Only single-character strings are changed here; longer ones are returned as they are.
     */
    private fun unmask(s: String): CharArray
    {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x79).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key XOR a mask that repeats every seven positions, so the same chars
     * decode differently under a different key. The result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String
    {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 33
                1 -> 52
                2 -> 2
                3 -> 95
                4 -> 84
                5 -> 56
                else -> 121
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    // Builds the string table from two encoded blobs of length-prefixed chunks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String>
    {
        // The table holds eight entries, filled in order across two passes over length-prefixed
        // chunks.
        val table = arrayOfNulls<String>(8)
        var index = 0
        var blob = ""
        var length = blob.length
        var chunk = 26
        var pos = -1
        var secondPass = false
        while (true)
        {
            // The first pass decodes with key 2 and the second with key 101.
            val key = if (secondPass) 101 else 2
            pos++
            table[index++] = decode(key, unmask(blob.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length)
            {
                // The character after a chunk gives the length of the next chunk, and the pos++ at
                // the top of the loop then steps past that prefix.
                chunk = blob[pos].code
                continue
            }
            if (secondPass)
            {
                return table as Array<String>
            }
            // The second pass restarts with a new blob and a first chunk length of 10. It resets
            // pos to -1 so that pos++ lands on index 0.
            blob = ""
            length = blob.length
            chunk = 10
            pos = -1
            secondPass = true
        }
    }
}
