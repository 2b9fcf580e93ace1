/*
 * Serializes SettingOption as an enum: each value is written and read as the constant's ordinal,
 * checked against a nine-element enum descriptor. The descriptor's names come from a string table
 * that is built once, when the object initializes, by splitting length-prefixed entries and
 * XOR-unmasking each.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.EnumDescriptor
import c.b.d.GeneratedSerializer

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object SettingOptionSerializer : GeneratedSerializer<SettingOption> {
    /**
     * This must stay above the init block, because initializers run in source order and init reads
     * this table.
     */
    private val strings: Array<String> = decodeTable()

    override val descriptor: SerialDescriptor

    init {
        // Element order fixes the mapping from ordinal to name, so it must follow SettingOption's
        // constant order.
        val serialDesc = EnumDescriptor(strings[6], 9).apply {
            this.addElement(strings[12], false)
            this.addElement(strings[11], false)
            this.addElement(strings[10], false)
            this.addElement(strings[5], false)
            this.addElement(strings[1], false)
            this.addElement(strings[7], false)
            this.addElement(strings[4], false)
            this.addElement(strings[8], false)
            this.addElement(strings[0], false)
        }
        descriptor = serialDesc
    }

    override fun serialize(encoder: Encoder, obj: SettingOption) {
        encoder.encodeEnum(descriptor, obj.ordinal)
    }

    override fun deserialize(decoder: Decoder): SettingOption {
        // An index outside values() makes the array read throw.
        return SettingOption.values().get(decoder.decodeEnum(descriptor))
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return emptyArray<KSerializer<*>>()
    }

    // The string table is stored encoded in two blobs of entries, each entry prefixed by its length
    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
        // Thirteen slots, filled in order across both blobs.
        val table = arrayOfNulls<String>(13)
        var count = 0
        var blob = ""
        var entryLength = 5
        var key = 92
        var lastBlob = false
        var offset = -1
        while (true) {
            // Skips the length character; starting at -1 puts the first entry at offset 0.
            offset++
            table[count++] = decode(key, mask(blob.substring(offset, offset + entryLength)))
            offset += entryLength
            if (offset < blob.length) {
                // The character after an entry holds the next entry's length as its code.
                entryLength = blob[offset].code
                continue
            }
            if (lastBlob) {
                break
            }
            // When the first blob is used up, parsing restarts on the second blob with its own key
            // and first length.
            lastBlob = true
            blob = ""
            entryLength = 2
            key = 49
            offset = -1
        }
        return table as Array<String>
    }

    private fun mask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Single-character entries get an extra XOR with 0x33.
            chars[0] = (chars[0].code xor 0x33).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 82
                1 -> 61
                2 -> 55
                3 -> 119
                4 -> 57
                5 -> 11
                else -> 51
            }
            // The salt repeats every 7 characters, so index 8 uses 61, like index 1.
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }

}
