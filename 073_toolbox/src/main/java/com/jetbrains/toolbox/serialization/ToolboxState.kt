/*
 * Holds an active flag and an optional UpdateRequest, and gives both to equality, hashing and the
 * text form. The companion's write emits element 0 and then element 1 through SettingsSerializer2.
 * The bitmask constructor takes the elements a decoder saw and refuses the object unless both are
 * present. Text for toString and for the exception messages comes from a string table built once
 * when the companion initializes, through decodeBlob, shortMask and unmask.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

/**
 * In the bitmask constructor, bit 1 marks element 0 and bit 2 marks element 1. The checks run in
 * argument order: seen1 = 1 passes active and then throws for config with strings[6]. Both 3 and
 * Int.MAX_VALUE pass.
 */
@Serializable
class ToolboxState(
    private val active: Boolean,
    private val config: UpdateRequest?
) {
    // Used by the serializer; both fields must have been read.
    constructor(
        seen1: Int,
        active: Boolean,
        config: UpdateRequest?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        active.also { if ((seen1 and 1) == 0) throw MissingFieldException(strings[5]) },
        config.also { if ((seen1 and 2) == 0) throw MissingFieldException(strings[6]) }
    )

    companion object {
        // Built once when the companion initializes. Slots 0 and 2 feed toString, and slots 5 and
        // 6 feed the MissingFieldException messages.
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun write(self: ToolboxState, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // The element indices must match the descriptor order in ToolboxStateSerializer.
            // Config is always written, including null, through the nullable element path.
            output.encodeBooleanElement(serialDesc, 0, self.active)
            output.encodeNullableSerializableElement(serialDesc, 1, SettingsSerializer2, self.config)
        }

        // Rebuilds the string table: each blob holds length-prefixed segments masked with a per-blob key.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(7)
            // The first blob fills the table from slot 0 and returns the next free slot. The
            // second blob continues from there, so the segments never overwrite each other.
            val next = decodeBlob(table, 0, "", 27, 88)
            decodeBlob(table, next, "", 8, 93)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // The first segment's length comes from the caller, and each later segment is preceded by
        // one char whose code is its length. With firstLength 3 and a prefix code of 2, it reads
        // [0,3), skips the prefix at 3, reads [4,6), and returns once pos reaches the blob's end.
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

        // Only single-char segments get this extra XOR with 0x25 before unmask. Longer segments
        // pass through unchanged.
        private fun shortMask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 chars and is combined with the blob key. For key 88 at
                // index 8: 8 % 7 = 1, so the mask is 52, and the char is XORed with 88 xor 52 =
                // 108.
                val mask = when (i % 7) {
                    0 -> 53
                    1 -> 52
                    2 -> 41
                    3 -> 113
                    4 -> 3
                    5 -> 86
                    else -> 37
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    override fun toString(): String = StringBuilder().append(strings[0]).append(active).append(strings[2]).append(config).append("").toString()
    /**
     * Hashes with the same two fields that equals compares. For example, active true with a null
     * config gives 31.
     */
    override fun hashCode(): Int = (if (active) 1 else 0) * 31 + (config?.hashCode() ?: 0)
    override fun equals(other: Any?): Boolean {
        // The identity check returns true early. Otherwise it needs a ToolboxState with equal
        // active and config.
        if (this !== other) {
            if (other is ToolboxState) {
                val e = other
                if (active == e.active && config == e.config) {
                    return true
                }
            }

            return false
        } else {
            return true
        }
    }

}
