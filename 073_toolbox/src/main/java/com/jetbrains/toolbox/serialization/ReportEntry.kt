/*
 * Holds one report record with two required values and five optional ones, together with the hooks
 * that write it out and rebuild it. The marker constructor receives a bitmask of which elements
 * the decoder read: it throws if a required element is missing and fills any absent optional
 * element with its default. writeSelf does the reverse, skipping an optional field that equals its
 * default unless the encoder asks for defaults. Element indices 0–6 and mask bits 1 to 0x40 follow
 * declaration order and must stay matched with ReportEntrySerializer's descriptor.
 */
package com.jetbrains.toolbox.serialization

import c.b.MissingFieldException
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.SerializationConstructorMarker
import com.jetbrains.toolbox.MetricsReporter
import java.time.Instant

@Serializable
data class ReportEntry(
    val source: StringPair,
    val target: Payload,
    val channel: String = _strings[18],
    val deviceId: String = MetricsReporter.json.deviceId(),
    val note: String = "",
    val locale: String = _strings[12],
    val timestamp: Long = Instant.now().toEpochMilli(),
) {
    /**
     * Bit n of seen1 marks element n as read. For example, seen1 = 3 sets only bits 1 and 2, so
     * source and target are taken as given while channel, deviceId, note, locale and timestamp
     * fall back to their defaults, with timestamp read from the clock at that moment. A clear bit
     * 1 or 2 throws MissingFieldException before any object is built. An optional value whose bit
     * is set is asserted non-null.
     */
    @Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.ERROR)
    constructor(
        seen1: Int,
        source: StringPair?,
        target: Payload?,
        channel: String?,
        deviceId: String?,
        note: String?,
        locale: String?,
        timestamp: Long,
        serializationConstructorMarker: SerializationConstructorMarker?,
    ) : this(
        if ((seen1 and 1) == 0) throw MissingFieldException(_strings[21]) else source!!,
        if ((seen1 and 2) == 0) throw MissingFieldException(_strings[7]) else target!!,
        if ((seen1 and 4) != 0) channel!! else _strings[13],
        if ((seen1 and 8) != 0) deviceId!! else MetricsReporter.json.deviceId(),
        if ((seen1 and 0x10) != 0) note!! else "",
        if ((seen1 and 0x20) != 0) locale!! else _strings[15],
        if ((seen1 and 0x40) != 0) timestamp else Instant.now().toEpochMilli(),
    )

    companion object {
        // Built once when the companion initialises; every default and comparison here indexes it
        // by fixed position, so its 22 slots must cover index 21.
        private val _strings: Array<String> = decodeStrings()

        @JvmField
        val companion: ReportEntryCompanion = ReportEntryCompanion()

        // Fields left at their default value are only written when the encoder asks for defaults.
        @JvmStatic
        fun writeSelf(self: ReportEntry, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Elements are written in descriptor index order, and the two required ones are
            // written unconditionally.
            output.encodeSerializableElement(serialDesc, 0, StringPairSerializer, self.source)
            output.encodeSerializableElement(serialDesc, 1, PayloadSerializer, self.target)
            if (self.channel != _strings[13] || output.shouldEncodeElementDefault(serialDesc, 2)) {
                output.encodeStringElement(serialDesc, 2, self.channel)
            }
            // The default is fetched again on every call, so the comparison is against the current
            // value of MetricsReporter.json.deviceId().
            if (self.deviceId != MetricsReporter.json.deviceId() || output.shouldEncodeElementDefault(serialDesc, 3)) {
                output.encodeStringElement(serialDesc, 3, self.deviceId)
            }
            if (self.note != "" || output.shouldEncodeElementDefault(serialDesc, 4)) {
                output.encodeStringElement(serialDesc, 4, self.note)
            }
            if (self.locale != _strings[15] || output.shouldEncodeElementDefault(serialDesc, 5)) {
                output.encodeStringElement(serialDesc, 5, self.locale)
            }
            // The clock is read at write time, so a stored timestamp is left out only when it
            // equals that millisecond and defaults are not requested.
            if (self.timestamp != Instant.now().toEpochMilli() || output.shouldEncodeElementDefault(serialDesc, 6)) {
                output.encodeLongElement(serialDesc, 6, self.timestamp)
            }
        }

        // Builds the string table from its two encoded parts.
        private fun decodeStrings(): Array<String> {
            // Each pass of the loop fills one slot, so the two parts together must yield exactly
            // 22 pieces to fill the table.
            val result = arrayOfNulls<String>(22)
            var count = 0
            var string = ""
            var length = string.length
            // Only the first piece has a fixed length; each later piece's length is the char code
            // stored just before it.
            var partLength = 5
            var index = -1
            var key = 3
            var secondPart = false
            index++
            var part = string.substring(index, index + partLength)
            while (true) {
                result[count++] = decode(key, mask(part))
                index += partLength
                if (index < length) {
                    // That char is a length prefix, not data; the index++ below steps past it.
                    partLength = string[index].code
                } else if (secondPart) {
                    break
                } else {
                    // The first part is used up, so the loop restarts on the second part with a
                    // first piece of 19 chars and key 7; when that part also runs out, the loop
                    // ends.
                    string = ""
                    length = string.length
                    partLength = 19
                    index = -1
                    key = 7
                    secondPart = true
                }
                index++
                part = string.substring(index, index + partLength)
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // A piece of a single char gets an extra xor with 0x49 before decode; longer pieces pass
        // through unchanged.
        private fun mask(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        // Each char is xored with key xor a salt that cycles through seven values by position.
        // Interning lets equal entries share one instance.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 38
                    1 -> 74
                    2 -> 42
                    3 -> 23
                    4 -> 105
                    5 -> 104
                    else -> 73
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
