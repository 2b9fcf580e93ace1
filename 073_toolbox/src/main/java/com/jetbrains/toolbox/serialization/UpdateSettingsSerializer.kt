/*
 * Turns UpdateSettings into an encoder structure and back, using a descriptor named from its own
 * string table. serialize delegates to UpdateSettings.write, which may leave out flags equal to
 * their defaults. deserialize therefore accepts any subset of the two elements, records which ones
 * arrived in a bitmask, and lets UpdateSettings' bitmask constructor supply defaults for the rest.
 * childSerializers returns two Boolean serializers, in the same order as elements 0 and 1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object UpdateSettingsSerializer : GeneratedSerializer<UpdateSettings> {
    private val strings: Array<String> = decodeStrings()
    /**
     * The serial name is strings[1]. Both elements are added with optional = true, which agrees
     * with write leaving out defaults. Element 0 is named strings[4] and element 1 strings[2].
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[1], this, 2).apply {
        addElement(strings[4], true)
        addElement(strings[2], true)
    }

    override fun serialize(encoder: Encoder, value: UpdateSettings) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        UpdateSettings.write(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): UpdateSettings {
        var updateAllAutomatically = false
        // This starts at false, but when bit 2 stays clear the constructor substitutes true, so
        // this starting value never reaches the result.
        var restartDockWhenUpdated = false
        val desc = descriptor
        var ind = 0
        val input = decoder.beginStructure(desc)
        // On this path the decoder supplies both elements in order, and ind = Int.MAX_VALUE marks
        // both as read.
        if (input.decodeSequentially()) {
            updateAllAutomatically = input.decodeBooleanElement(desc, 0)
            restartDockWhenUpdated = input.decodeBooleanElement(desc, 1)
            ind = Int.MAX_VALUE
        } else {
            while (true) {
                // The loop ends at index -1. Input carrying only element 1 as false gives ind = 2
                // and the result (false, false). Any other index throws UnknownFieldException.
                when (val prop = input.decodeElementIndex(desc)) {
                    -1 -> {
                        break
                    }
                    0 -> {
                        updateAllAutomatically = input.decodeBooleanElement(desc, 0)
                        ind = ind or 1
                    }
                    1 -> {
                        restartDockWhenUpdated = input.decodeBooleanElement(desc, 1)
                        ind = ind or 2
                    }
                    else -> throw UnknownFieldException(prop)
                }
            }
        }

        // The structure is closed before the bitmask constructor fills in any missing flags.
        input.endStructure(desc)
        return UpdateSettings(ind, updateAllAutomatically, restartDockWhenUpdated, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The order must match the descriptor's element indices 0 and 1.
        return arrayOf(BooleanSerializer, BooleanSerializer)
    }

    // Rebuilds the string table: each blob holds length-prefixed segments masked with a per-blob key.
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(6)
        // The second call continues at the slot the first one returns, and together they fill all
        // 6 slots.
        val next = decodeBlob(table, 0, "", 5, 54)
        decodeBlob(table, next, "", 24, 26)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    /**
     * Each segment after the first is preceded by one char whose code is its length. The method
     * returns the next free slot once pos passes the end.
     */
    private fun decodeBlob(table: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
        var index = start
        var length = firstLength
        var pos = -1
        while (true) {
            pos++
            table[index++] = unmask(key, shortMask(blob.substring(pos, pos + length)))
            pos += length
            if (pos >= blob.length) return index
            length = blob[pos].code
        }
    }

    /**
     * Only one-char segments are XORed with 0x3e here.
     */
    private fun shortMask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3e).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 chars. At index 4 the mask is 22, so it becomes 54 xor 22 =
            // 32 for the first blob and 26 xor 22 = 12 for the second.
            val mask = when (i % 7) {
                0 -> 115
                1 -> 5
                2 -> 37
                3 -> 67
                4 -> 22
                5 -> 99
                else -> 62
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning means equal decoded strings share one instance.
        return String(chars).intern()
    }
}
