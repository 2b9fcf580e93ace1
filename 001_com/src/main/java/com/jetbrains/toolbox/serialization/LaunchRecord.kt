/*
 * Holds one record of seven fields, sender and receiver required and five defaulted values, and
 * converts it to and from a serialized form. The companion's init fills a private string table
 * that toString, the defaults and write all read. The secondary constructor rebuilds a record from
 * decoded fields: bits 1 and 2 of seen1 must be set or bn is thrown, so seen1 = 3 keeps sender and
 * receiver and defaults the rest. Each optional field is taken from input only when its bit is set
 * and AppDescriptor.key is non-null. equals and hashCode cover the same seven fields.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij
import com.jetbrains.toolbox.AppConstants
import java.time.Instant

@Gq
class LaunchRecord(
    val sender: StringPair,
    val receiver: JsonMessage,
    private val name: String = strings[10],
    private val channel: String = AppConstants.current.defaultChannel(),
    private val label: String = "",
    private val path: String = strings[20],
    private val timestamp: Long = Instant.now().toEpochMilli()
) {
    /**
     * Puts fixed separators from the string table between the field values, so the output depends
     * on what the init decoded.
     */
    override fun toString(): String =
        strings[11] + sender.toString() + strings[19] + receiver.toString() + strings[14] + name + strings[3] + channel + strings[1] + label + strings[15] +
                path + strings[18] + timestamp + ""

    /**
     * Folds the field hashes in declaration order as h = 31*h + next; with hashes 1, 2 and 3 for
     * the first three fields, this gives 31*1+2 = 33 and then 31*33+3 = 1026.
     */
    override fun hashCode(): Int = 31.times(31.times(31.times(31.times(31.times(31.times(sender.hashCode()).plus(receiver.hashCode())).plus(name.hashCode())).plus(channel.hashCode())).plus(label.hashCode())).plus(path.hashCode())).plus(timestamp.hashCode())

    /**
     * The same instance is equal at once. Another LaunchRecord is equal only if all seven fields
     * match; any other type or null is unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is LaunchRecord) {
                return this.sender == other.sender && this.receiver == other.receiver && this.name == other.name && this.channel == other.channel && this.label == other.label && this.path == other.path && this.timestamp == other.timestamp
            } else {
                return false
            }
        } else {
            return true
        }
    }

    // Used by the deserializer; seen1 marks which fields were present in the input
    constructor(
        seen1: Int,
        sender: StringPair?,
        receiver: JsonMessage?,
        name: String?,
        channel: String?,
        label: String?,
        path: String?,
        timestamp: Long,
        serializationConstructorMarker: Ij?
    ) : this(
        if ((seen1 and 1) == 0) throw bn(strings[9]) else sender!!,
        if ((seen1 and 2) == 0) throw bn(strings[8]) else receiver!!,
        if ((seen1 and 4) != 0 && AppDescriptor.key != null) name!! else strings[2],
        if ((seen1 and 8) != 0 && AppDescriptor.key != null) channel!! else AppConstants.current.defaultChannel(),
        if ((seen1 and 0x10) != 0 && AppDescriptor.key != null) label!! else "",
        if ((seen1 and 0x20) != 0 && AppDescriptor.key != null) path!! else strings[12],
        if ((seen1 and 0x40) != 0 && AppDescriptor.key != null) timestamp else Instant.now().toEpochMilli()
    )


    companion object {
        // Twenty-two slots, filled in order by the init loop.
        private val strings: Array<String> = Array(22) { "" }

        init {
            var i = 0
            // The string table is stored as length-prefixed chunks in two blobs with different keys
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 5
            var pos = -1
            var key = 75
            var secondBlob = false
            // Each pass decodes the chunk just after pos and moves pos onto the next length
            // character. Past the blob's end, the loop either stops after the second blob or
            // switches blob, length, position and key.
            while (true) {
                pos++
                strings[i++] = decodeString(key, toKeyChars(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < blobLength) {
                    // The next chunk's length is this character's code.
                    chunkLength = blob[pos].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                secondBlob = true
                blob = ""
                blobLength = blob.length
                chunkLength = 9
                pos = -1
                key = 74
            }
        }

        // XORs each character with the key combined with one of seven constants chosen by position
        // modulo 7, so positions 2 and 9 share a constant. The chunk's array is overwritten and
        // the result interned.
        private inline fun decodeString(i: Int, stringKeyChars: CharArray): String {
            var d = i
            val n = stringKeyChars.size
            var i = 0
            while (n > i) {
                stringKeyChars[i] = stringKeyChars[i].code.xor(((d xor when (i % 7) {

                    0 -> 116

                    1 -> 19

                    2 -> 46

                    3 -> 8

                    4 -> 98

                    5 -> 117

                    else -> 120
                }))).toChar()

                i += 1
            }
            return String(stringKeyChars).intern()
        }

        // For a one-character chunk, applies an extra XOR with the constant that decodeString uses
        // at position 0 modulo 7 of its else branch.
        private inline fun toKeyChars(s: String): CharArray {
            val stringKeyChars = s.toCharArray()
            if (stringKeyChars.size < 2) {
                stringKeyChars[0] = (stringKeyChars[0].code xor 120).toChar()
            }
            return stringKeyChars
        }

        // Always writes indices 0 and 1. Each of indices 2 to 6 is written only if it differs from
        // the compared value or output.a(desc, index) returns true.
        @JvmStatic
        fun write(self: LaunchRecord, output: Hb, desc: GB) {
            output.a(desc, 0, StringPairSerializer, self.sender)
            output.a(desc, 1, Json.Companion, self.receiver)
            if (self.name != strings[2] || output.a(desc, 2)) {
                output.a(desc, 2, self.name)
            }

            if (self.channel != AppConstants.current.defaultChannel() || output.a(desc, 3)) {
                output.a(desc, 3, self.channel)
            }

            if (self.label != "" || output.a(desc, 4)) {
                output.a(desc, 4, self.label)
            }

            if (self.path != strings[12] || output.a(desc, 5)) {
                output.a(desc, 5, self.path)
            }

            // The compared value is the time of writing, so the timestamp is written unless it
            // falls in the same millisecond.
            if (self.timestamp != Instant.now().toEpochMilli() || output.a(desc, 6)) {
                output.a(desc, 6, self.timestamp)
            }
        }
    }
}
