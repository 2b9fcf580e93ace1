/*
 * Serializes ItemHolder as one element that holds a ConnectionInfo. init fills a five-entry string
 * table and builds a one-element descriptor from entries 3 and 0. serialize leaves the writing to
 * ItemHolder.writeSelf. deserialize reads element 0 either directly or through an index loop, and
 * marks it in bit 0 of the mask passed to the ItemHolder constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor

object WrapperSerializer : GeneratedSerializer<ItemHolder> {
    private val strings: Array<String>
    override val descriptor: SerialDescriptor

    init {
        // Decodes the string table in two runs, each with its own key and first chunk length
        val table = arrayOfNulls<String>(5)
        var count = 0
        var data = ""
        var length = data.length
        // The first run uses key 76 and first chunk length 9; the second uses key 62 and length
        // 26.
        var chunk = 9
        var key = 76
        var offset = -1
        var secondRun = false
        while (true) {
            offset++
            table[count++] = decrypt(key, toKeyChars(data.substring(offset, offset + chunk)))
            offset += chunk
            if (offset < length) {
                chunk = data[offset].code
                continue
            }
            if (secondRun) break
            secondRun = true
            data = ""
            length = data.length
            chunk = 26
            key = 62
            offset = -1
        }
        @Suppress("UNCHECKED_CAST")
        val decoded = table as Array<String>
        strings = decoded

        val generatedDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 1)
        // Passes false here, where SettingsSerializer2 passes true for each of its elements.
        generatedDescriptor.a(strings[0], false)
        descriptor = generatedDescriptor
    }

    override fun serialize(encoder: Encoder, value: ItemHolder) {
        val desc = descriptor
        val compositeEncoder = encoder.b(desc)
        ItemHolder.writeSelf(value, compositeEncoder, desc)
        compositeEncoder.a(desc)
    }

    override fun deserialize(decoder: Decoder): ItemHolder {
        val desc = descriptor
        val guard = FeedItem.getGuard()
        // Ends as 0 when element 0 never arrives, 1 when the loop reads it, or Int.MAX_VALUE after
        // the fixed pass.
        var seenMask = 0
        var connectionInfo: ConnectionInfo? = null
        val input: CompositeDecoder = decoder.e(desc)
        val sequential = input.b()
        // The fixed pass reads the single element at index 0 without asking for an index.
        if (sequential) {
            connectionInfo = input.a(desc, 0, ConnectionInfoSerializer)
            seenMask = Int.MAX_VALUE
        }
        if (!sequential || guard != null) {
            loop@ while (true) {
                // -1 ends the loop, 0 reads the element, and any other index throws
                // UnknownFieldException.
                when (val index = input.b(desc)) {
                    -1 -> break@loop
                    0 -> {
                        connectionInfo = input.a(desc, 0, ConnectionInfoSerializer, connectionInfo)
                        seenMask = seenMask or 1
                        // There is no later element, so with a guard, reading element 0 ends the
                        // loop at once.
                        if (guard != null) break@loop
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.a(desc)
        // If element 0 was never read, connectionInfo stays null and seenMask stays 0.
        return ItemHolder(seenMask, connectionInfo, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(ConnectionInfoSerializer)
    }

    /**
     * Only one-character chunks change, XORed with 0x71.
     */
    private fun toKeyChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x71).toChar()
        }
        return chars
    }

    /**
     * For example, index 4 has salt 102, so with key 76 the mask is 76 xor 102 = 42.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 68
                1 -> 119
                2 -> 38
                3 -> 98
                4 -> 102
                5 -> 79
                else -> 113
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
