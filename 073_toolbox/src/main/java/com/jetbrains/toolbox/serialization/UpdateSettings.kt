/*
 * Holds two Boolean flags whose serial names come from @SerialName, with defaults false and true.
 * The companion's write leaves out a flag that equals its default unless the encoder asks for
 * defaults. The serializer's bitmask constructor gives any unread flag that same default, so a
 * value that was left out comes back unchanged. toString draws its labels from a string table
 * decoded once when the companion initializes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

/**
 * In the bitmask constructor, a clear bit selects the default rather than the passed value. seen1
 * = 2 with restartDockWhenUpdated false gives (false, false), and seen1 = 0 gives (false, true)
 * whatever is passed in.
 */
@Serializable
class UpdateSettings(@SerialName("update_all_automatically") val updateAllAutomatically: Boolean = false, @SerialName("restart_dock_when_updated") val restartDockWhenUpdated: Boolean = true) {
    // Used by the serializer; fields that were not read take their defaults.
    constructor(
        seen1: Int,
        updateAllAutomatically: Boolean,
        restartDockWhenUpdated: Boolean,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        if ((seen1 and 1) != 0) updateAllAutomatically else false,
        if ((seen1 and 2) != 0) restartDockWhenUpdated else true
    )

    companion object {
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun write(self: UpdateSettings, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Element 0 is written only when it is true, or when the encoder wants defaults. The
            // default instance (false, true) writes nothing unless asked.
            if (self.updateAllAutomatically || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeBooleanElement(serialDesc, 0, self.updateAllAutomatically)
            }
            // This test is inverted because the default here is true, so the element is written
            // only when it is false, or when defaults are requested.
            if (!self.restartDockWhenUpdated || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeBooleanElement(serialDesc, 1, self.restartDockWhenUpdated)
            }
        }

        // Rebuilds the string table: each blob holds length-prefixed segments masked with a per-blob key.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(5)
            // The two blobs together fill all 5 slots; the second starts at the index the first
            // returns.
            val next = decodeBlob(table, 0, "", 10, 1)
            decodeBlob(table, next, "", 6, 27)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // The first length comes from the caller, and each later one is the code of the char just
        // before its segment. The method returns the next free slot once pos reaches the blob's
        // end.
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

        // Only one-char segments get this XOR with 0x59.
        private fun shortMask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x59).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7. For key 1 at index 7: 7 % 7 = 0, so the mask is
                // 117, and the char is XORed with 117 xor 1 = 116.
                val mask = when (i % 7) {
                    0 -> 117
                    1 -> 41
                    2 -> 56
                    3 -> 63
                    4 -> 108
                    5 -> 107
                    else -> 89
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes repeated values share one instance.
            return String(chars).intern()
        }
    }

    /**
     * Uses slots 2 and 4 of the table as the labels before each flag.
     */
    override fun toString(): String = StringBuilder().append(strings[2]).append(updateAllAutomatically).append(strings[4]).append(restartDockWhenUpdated).append("").toString()
    /**
     * Gives 0, 1, 31 or 32 from the two flags, which matches equals. For example, (true, true)
     * gives 32.
     */
    override fun hashCode(): Int = (if (updateAllAutomatically) 1 else 0) * 31 + (if (restartDockWhenUpdated) 1 else 0)
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is UpdateSettings) {
                val h = other
                // Two different instances are equal exactly when both flags match.
                if (updateAllAutomatically == h.updateAllAutomatically && restartDockWhenUpdated == h.restartDockWhenUpdated) {
                    return true
                }
            }

            return false
        } else {
            return true
        }
    }

}
