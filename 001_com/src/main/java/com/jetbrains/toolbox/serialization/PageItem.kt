/*
 * Holds one page entry (name, private-open flag, URL, summary and feed item) as a
 * kotlinx.serialization class, with two fields stored under custom serial names. Deserialized
 * input enters through the hidden mask constructor, which checks one bit per field before
 * delegating to the primary constructor. The companion's write emits the five fields in descriptor
 * order, sending the feed item through ProfileSerializer. Equality, hashing and toString all use
 * the same five fields, and toString takes its labels from a string table the companion builds
 * once on load.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

@Serializable
class PageItem(
    private val name: String,
    @SerialName(value = "is_private_open_item") private val privateOpenItem: Boolean,
    private val url: String,
    private val summary: String,
    @SerialName(value = "feed_item") private val feedItem: FeedItem,
) {

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(""),
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Bit n of seen1 marks element n as present: 0x1 name, 0x2 flag, 0x4 url, 0x8 summary, 0x10
     * feed item. Any clear bit throws MissingFieldException; for example 0x1F passes, while 0x0F
     * fails on the feed item. The marker argument is ignored.
     */
    constructor(
        seen1: Int,
        name: String?,
        privateOpenItem: Boolean,
        url: String?,
        summary: String?,
        feedItem: FeedItem?,
        serializationConstructorMarker: SerializationConstructorMarker?,
    ) : this(
        requireSeen(seen1, 0x1, strings[6], name),
        requireSeen(seen1, 0x2, strings[5], privateOpenItem),
        requireSeen(seen1, 0x4, strings[0], url),
        requireSeen(seen1, 0x8, strings[13], summary),
        requireSeen(seen1, 0x10, strings[15], feedItem),
    )

    override fun toString(): String {
        // Table entries 9, 2, 1, 12 and 14 come before each field, so each index must stay inside
        // the 17-entry table.
        return """${strings[9]}$name${strings[2]}$privateOpenItem${strings[1]}$url${strings[12]}$summary${strings[14]}$feedItem"""
    }

    /**
     * Uses a 31-multiplier hash over the same five fields that equals compares, counting the
     * Boolean as 1 or 0, so items that compare equal also hash equally.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + (if (privateOpenItem) 1 else 0)
        result = 31 * result + url.hashCode()
        result = 31 * result + summary.hashCode()
        return 31 * result + feedItem.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // The same reference skips the field comparison and returns true.
        if (this !== other) {
            if (other !is PageItem) {
                return false
            }
            if (name != other.name || privateOpenItem != other.privateOpenItem || url != other.url || summary != other.summary || feedItem != other.feedItem) {
                return false
            }
        }
        return true
    }

    companion object Companion {
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun write(self: PageItem, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.name)
            output.encodeBooleanElement(serialDesc, 1, self.privateOpenItem)
            output.encodeStringElement(serialDesc, 2, self.url)
            output.encodeStringElement(serialDesc, 3, self.summary)
            output.encodeSerializableElement(serialDesc, 4, ProfileSerializer, self.feedItem)
        }

        // Throws when the field's bit is missing from the seen mask
        private fun <T : Any> requireSeen(seen: Int, bit: Int, field: String, value: T?): T {
            // Once the bit is set, the value is cast without a null check.
            if ((seen and bit) == 0) {
                throw MissingFieldException(field)
            }
            @Suppress("UNCHECKED_CAST")
            return value as T
        }

        // Unpacks length-prefixed, XOR-encoded chunks into the string table
        private fun decodeStrings(): Array<String> {
            // The table has 17 slots, and chunks from both blobs fill it in order, so more than 17
            // chunks would overflow the array.
            val result = Array(17) { "" }
            var count = 0
            for ((blob, firstLength, key) in arrayOf(Triple("", 7, 57), Triple("", 9, 80))) {
                var offset = 0
                var length = firstLength
                while (true) {
                    // The first chunk's length comes from the triple. After each chunk, the char
                    // at the new offset gives the next length as its code, and the offset then
                    // moves past that char. For example, with firstLength 7, chars 0–6 form one
                    // entry and char 7 sets the next length.
                    result[count++] = decode(key, toChars(blob.substring(offset, offset + length)))
                    offset += length
                    if (offset >= blob.length) break
                    length = blob[offset].code
                    offset++
                }
            }
            return result
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A single-char chunk gets this extra XOR before the positional decode.
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions, and each char is XORed with key xor mask.
                // For example, position 8 uses mask 61 (8 % 7 = 1), which with key 57 gives 57 xor
                // 61 = 4.
                val mask = when (index % 7) {
                    0 -> 41
                    1 -> 61
                    2 -> 112
                    3 -> 101
                    4 -> 42
                    5 -> 1
                    else -> 127
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
