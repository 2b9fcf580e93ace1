/*
 * Serializes KeyValueEntry as a two-element structure: a non-null string key at index 0 and a
 * nullable string value at index 1. Element names come from a string table that the init block
 * builds with decryptString and toXorChars, so the descriptor depends on that block running first.
 * serialize hands the writing to KeyValueEntry.write. deserialize reads the elements itself,
 * records each one it sees in a bit mask, and passes the mask and values to the KeyValueEntry
 * constructor. A non-null RuntimeGuard.state() changes how the read loop proceeds.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

public object KeyValueEntrySerializer : GeneratedSerializer<KeyValueEntry> {
    private val strings: Array<String>

    // Decodes the string table: two sources of length-prefixed chunks, each with its own key
    init {
        val decoded = arrayOfNulls<String>(6)
        var strIndex = 0
        var source = ""
        var sourceLen: Int = "".length
        var chunkLen = 26
        var startPos = -1
        var xorKey = 66
        var secondPart = false
        while (true) {
            // The increment steps past the length character, so a startPos of -1 makes the first
            // token start at 0; after a chunk of length n at position p, the next chunk starts at
            // p + n + 1.
            startPos++
            val token = source.substring(startPos, startPos + chunkLen)
            decoded[strIndex++] = decryptString(xorKey, toXorChars(token))
            startPos += chunkLen
            if (startPos < sourceLen) {
                // the length of the next chunk is stored in front of it
                chunkLen = source[startPos].code
                continue
            }
            // The second pass switches to a new source, a new first length and a new key; once
            // that pass is done, the loop ends.
            if (secondPart) break
            source = ""
            sourceLen = "".length
            chunkLen = 5
            startPos = -1
            xorKey = 61
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    /**
     * The serial name is table entry 0 and the two elements use entries 2 and 5; passing true
     * marks each element as optional, so input may omit either one.
     */
    public override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 2).apply {
        addElement(strings[2], true)
        addElement(strings[5], true)
    }

    public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, StringSerializer.nullable)

    public override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    public override fun serialize(encoder: Encoder, value: KeyValueEntry): Unit {
        val serialDesc = descriptor
        val output = encoder.beginStructure(serialDesc)
        KeyValueEntry.write(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    public override fun deserialize(decoder: Decoder): KeyValueEntry {
        val guard: IntArray? = RuntimeGuard.state()
        val serialDesc = descriptor
        var bitMask0 = 0
        var key: String? = null
        var entryValue: String? = null
        val input = decoder.beginStructure(serialDesc)
        // When the format guarantees that elements arrive in index order, both are read directly
        // and the mask gets all bits set (2147483647), marking every element as present.
        val readAll = input.decodeSequentially()
        if (readAll) {
            key = input.decodeStringElement(serialDesc, 0)
            entryValue = input.decodeNullableSerializableElement(serialDesc, 1, StringSerializer) as String?
            bitMask0 = 2147483647
        }
        // The index-driven loop runs when the format cannot promise sequential order; with a
        // non-null guard it also runs after the sequential read.
        if (readAll.not() || guard != null) {
            L@ while (true) {
                val index = input.decodeElementIndex(serialDesc)
                when (index) {
                    -1 -> break@L
                    0, 1 -> {
                    }
                    else -> throw UnknownFieldException(index)
                }
                // with the guard set, an element falls through to the ones after it
                if (index == 0) {
                    // Without the guard, index 0 sets bit 1 and goes back to the loop; reading
                    // only the key yields mask 1, and reading both elements yields mask 3.
                    key = input.decodeStringElement(serialDesc, 0)
                    bitMask0 = bitMask0 or 1
                    if (guard == null) continue@L
                }
                // The earlier value is handed to the decoder as previousValue, and bit 2 records
                // that the value element was present.
                entryValue = input.decodeNullableSerializableElement(serialDesc, 1, StringSerializer, entryValue) as String?
                bitMask0 = bitMask0 or 2
                // With the guard set, the loop ends after a single pass.
                if (guard != null) break@L
            }
        }
        input.endStructure(serialDesc)
        // The last argument is the serialization constructor marker, passed as null.
        return KeyValueEntry(
            bitMask0,
            key,
            entryValue,
            null
        )
    }

    private fun toXorChars(str: String): CharArray {
        val chars = str.toCharArray()
        // One-character tokens get an extra XOR before the positional pass, while longer tokens go
        // through unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x29).toChar()
        }
        return chars
    }

    private fun decryptString(xorkey: Int, xbytes: CharArray): String {
        val xcount = xbytes.size
        for (i in 0 until xcount) {
            // The mask is picked by position modulo 7 and combined with the per-pass key, so the
            // same character decodes differently at different offsets.
            val mask = when (i % 7) {
                0 -> 118
                1 -> 78
                2 -> 23
                3 -> 20
                4 -> 12
                5 -> 13
                else -> 41
            }
            xbytes[i] = (xbytes[i].code xor (xorkey xor mask)).toChar()
        }
        // Interning makes equal decoded names share one String instance.
        return String(xbytes).intern()
    }
}
