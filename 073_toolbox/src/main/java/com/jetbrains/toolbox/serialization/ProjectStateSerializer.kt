/*
 * Converts an Item to and from a three-element structure: an ActionType through EnumSerializer, an
 * AppManifest through LicenseSerializers and a string timestamp read by decoder_.i. The init block
 * decodes a seven-slot name table and builds the descriptor from it. serialize passes that
 * descriptor to Item.write, and deserialize uses it for every read. Deserialization builds a seen1
 * bit mask of the elements it read and passes it with the three values to the Item constructor. A
 * non-null AppManifest.getGuard() changes how the read loop proceeds.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GU
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

@Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(expression = ""),
        level = DeprecationLevel.HIDDEN
)
object ProjectStateSerializer: GeneratedSerializer<Item> {
    override val descriptor: SerialDescriptor
    private val strings: Array<String>

    override fun childSerializers(): Array<KSerializer<*>> {
        // The order here matches element indices 0, 1 and 2 in deserialize and in the descriptor.
        return arrayOf(EnumSerializer, LicenseSerializers, StringSerializer)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return GU.a(this)
    }

    override fun serialize(encoder: Encoder, value: Item) {
        val serialDesc = descriptor
        val output = encoder.b(serialDesc)
        Item.write(value, output, serialDesc)
        output.a(serialDesc)
    }

    override fun deserialize(decoder: Decoder): Item {
        val guard = AppManifest.getGuard()
        val serialDesc = descriptor
        var seen1 = 0
        var progress: ActionType? = null
        var state: AppManifest? = null
        var timestamp: String? = null
        val decoder_ = decoder.e(serialDesc)
        var readAll = false
        if (decoder_.b()) {
            progress = decoder_.a(serialDesc, 0, EnumSerializer) as ActionType?
            state = decoder_.a(serialDesc, 1, LicenseSerializers) as AppManifest?
            timestamp = decoder_.i(serialDesc, 2)
            // The sequential path sets every bit of seen1; without a guard the loop is then
            // skipped, and with one the loop runs as well.
            seen1 = Integer.MAX_VALUE
            readAll = guard == null
        }
        if (!readAll) {
            loop@ while (true) {
                val index: Int = decoder_
                        .b(serialDesc)
                var element = when (index) {
                    -1 -> break@loop
                    // Any index other than 0, 1, 2 or -1 is rejected with UnknownFieldException.
                    0, 1, 2 -> index
                    else -> throw UnknownFieldException(index)
                }
                // without a guard each index reads one element; with a guard the following elements are read too
                if (element == 0) {
                    progress = decoder_.a(serialDesc, 0, EnumSerializer, progress) as ActionType?
                    seen1 = seen1 or 1
                    if (guard == null) {
                        continue@loop
                    }
                    element = 1
                }
                if (element == 1) {
                    state = decoder_.a(serialDesc, 1, LicenseSerializers, state) as AppManifest?
                    seen1 = seen1 or 2
                    if (guard == null) {
                        continue@loop
                    }
                }
                // This line is reached directly for index 2, or by falling through with a guard.
                // For example, a guarded first index of 1 reads state and timestamp, sets seen1 to
                // 2 or 4 = 6, breaks the loop and leaves progress null.
                timestamp = decoder_.i(serialDesc, 2)
                seen1 = seen1 or 4
                // Without a guard the loop keeps asking for indices until -1, so a repeated index
                // reads that element again.
                if (guard != null) {
                    break@loop
                }
            }
        }
        decoder_.a(serialDesc)
        return Item(seen1, progress, state, timestamp, null)
    }

    private fun toXorChars(str: String): CharArray {
        val res = str.toCharArray()
        // Single-character inputs first get their only char XORed with 108.
        if (res.size < 2) {
            res[0] = (108 xor res[0].code).toChar()
        }

        return res
    }

    private fun decryptString(key: Int, encoded: CharArray): String {
        var i = 0
        val stringLen = encoded.size

        while (i < stringLen) {
            val prevChar = encoded[i]


            // Key chars cycle with period 7, so position 10 uses 10 % 7 = 3, giving 45, and the
            // char is XORed with 45 xor key.
            var keyChar: Int = (if (i % 7 == 0) 92 else
                if (i % 7 == 1) 69 else
                if (i % 7 == 2) 87 else
                if (i % 7 == 3) 45 else
                if (i % 7 == 4) 88 else
                if (i % 7 == 5) 75 else 108)

            encoded[i] = (prevChar.code xor (keyChar xor key)).toChar()

            i++;
        }
        return String(encoded).intern()
    }

    init {
        // decodes the string table that holds the descriptor names
        val strings: Array<String> = Array<String>(7) { "" }

        var p = 0
        var s = ""
        var sLen = s.length
        // The first segment is 7 chars decoded with XOR key 13, and each later length is the char
        // at the end of the previous segment. The second source starts with length 4 and XOR key
        // 84.
        var key = 7
        var f = -1

        outer@ while (true) {
            var xorKey = 13
            f++
            var str = s.substring(f, f + key)
            var phase = -1

            while (true) {
                val value = decryptString(xorKey, toXorChars(str))

                if (phase == 0) {
                    strings[p++] = value
                    f += key
                    if (f >= sLen) {
                        break@outer
                    }
                    key = s[f].code
                } else {
                    strings[p++] = value
                    f += key
                    if (f < sLen) {
                        key = s[f].code
                        continue@outer
                    }
                    s = ""
                    sLen = s.length
                    key = 4
                    f = -1
                }
                xorKey = 84
                f++
                str = s.substring(f, f + key)
                phase = 0
            }
        }

        this@ProjectStateSerializer.strings = strings

        // There are three elements, named from slots 4, 5 and 3 for indices 0, 1 and 2, under the
        // serial name in slot 6.
        val descriptor_ = PluginGeneratedSerialDescriptor(
                strings[6],
                this@ProjectStateSerializer, 3
        )
        descriptor_.a(strings[4], false)
        descriptor_.a(strings[5], false)
        descriptor_.a(strings[3], false)

        this@ProjectStateSerializer.descriptor = descriptor_
    }
}
