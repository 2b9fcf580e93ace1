/*
 * Reads and writes TimedFeedItem as a two-element structure: a FeedItem handled by
 * LicenseSerializers, followed by a Long timestamp. deserialize collects the values and a bitmask
 * of the elements seen, then passes them to the marker constructor of TimedFeedItem, which throws
 * MissingFieldException when either bit is absent. serialize wraps TimedFeedItem.writeSelf between
 * beginStructure and endStructure. The serial name and element names come from a string table that
 * is decoded before the init block runs.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.LongSerializer
import c.b.d.PluginGeneratedSerialDescriptor

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN, replaceWith = ReplaceWith(""))
object TimedFeedItemSerializer : GeneratedSerializer<TimedFeedItem> {
    private val strings: Array<String> = decodeStrings()

    override final val descriptor: SerialDescriptor

    init {
        // Both elements are registered as required (the false argument), at indices 0 and 1, in
        // the same order as childSerializers and writeSelf.
        descriptor = PluginGeneratedSerialDescriptor(strings[0], this, 2).apply {
            addElement(strings[3], false)
            addElement(strings[1], false)
        }
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(LicenseSerializers, LongSerializer)
    }

    override fun deserialize(decoder: Decoder): TimedFeedItem {
        val guard = FeedItem.getGuard()
        val composite: CompositeDecoder = decoder.beginStructure(descriptor)
        var seen = 0
        var feedItem: FeedItem? = null
        // timestamp starts at 0L because a Long here cannot be null; bit 2 of seen, not this
        // value, records whether it was read.
        var timestamp = 0L
        run {
            // Sequential mode reads both elements in order and sets every bit of seen; without a
            // guard decoding ends here, and with one it continues into the index loop.
            if (composite.decodeSequentially()) {
                feedItem = composite.decodeSerializableElement(descriptor,
                    0,
                    LicenseSerializers)
                timestamp = composite.decodeLongElement(descriptor, 1)
                seen = Int.MAX_VALUE
                if (guard == null) {
                    return@run
                }
            }
            while (true) {
                val index: Int = composite.decodeElementIndex(descriptor)
                if (index == -1) {
                    break
                }
                if (index !in 0..1) throw UnknownFieldException(index)
                // With a guard present, the first element falls through to the second
                if (index == 0) {
                    // Passing the earlier feedItem as the old value lets a repeated element 0 be
                    // decoded against it.
                    feedItem = composite.decodeSerializableElement(descriptor,
                        0,
                        LicenseSerializers,
                        feedItem)
                    seen = seen or 1
                    if (guard == null) {
                        continue
                    }
                }
                // Reached for index 1, or right after index 0 when a guard is present, in which
                // case seen becomes 1 or 2 = 3.
                timestamp = composite.decodeLongElement(descriptor, 1)
                seen = seen or 2
                // With a guard the loop ends after this single pass; without one it reads the next
                // index.
                if (guard != null) {
                    break
                }
            }
        }
        composite.endStructure(descriptor)
        return TimedFeedItem(seen, feedItem, timestamp, null)
    }

    override fun serialize(encoder: Encoder, value: TimedFeedItem) {
        val composite = encoder.beginStructure(descriptor)
        TimedFeedItem.writeSelf(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    // Unpacks the encoded string table
    private fun decodeStrings(): Array<String> {
        // Six slots are filled, and the second call starts at the count the first returned.
        val table = arrayOfNulls<String>(6)
        val count = unpack("", 26, 118, table, 0)
        unpack("", 5, 67, table, count)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    /**
     * Takes a first chunk of firstLength chars, then repeatedly reads one length char and a chunk
     * of that many chars until data runs out, storing each decoded chunk from start onward.
     */
    private fun unpack(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var offset = 0
        while (true) {
            table[count++] = decode(key, data.substring(offset, offset + length))
            offset += length
            if (offset >= data.length) {
                return count
            }
            length = data[offset].code
            offset++
        }
    }

    /**
     * The mask cycles every seven positions, so index 9 gives 9 % 7 = 2 and XORs that char with
     * key xor 92. One-char inputs get an extra 0x41 XOR first.
     */
    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x41).toChar()
        }
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 45
                1 -> 44
                2 -> 92
                3 -> 33
                4 -> 36
                5 -> 43
                else -> 65
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
