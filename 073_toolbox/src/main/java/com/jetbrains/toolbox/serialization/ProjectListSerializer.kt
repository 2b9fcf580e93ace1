/*
 * Converts an EntryList to and from a one-element structure whose only field is a list of report
 * entries, each handled by ReportEntrySerializer. The init block decodes a five-slot name table
 * and builds the descriptor that both serialize and deserialize use. Deserialization reads
 * AppManifest.getGuard() first, and whether it is null changes how many reads happen. The
 * resulting seen1 bit mask goes to the EntryList constructor together with the list.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.ArrayListSerializer
import c.b.d.GU
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor

@Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(expression = ""),
        level = DeprecationLevel.HIDDEN
)
object ProjectListSerializer: GeneratedSerializer<EntryList> {
    override val descriptor: SerialDescriptor
    private val strings: Array<String>

    override fun childSerializers(): Array<KSerializer<*>> {
        // Index 0 is the only element, and deserialize builds this same list serializer again for
        // each of its reads.
        val types = arrayOf<KSerializer<*>>(ArrayListSerializer(ReportEntrySerializer))
        return types
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
      return  GU.a(this)
    }

    override fun serialize(encoder: Encoder, value: EntryList) {
        val serialDesc = descriptor

        val output = encoder.b(serialDesc)

        EntryList.writeSelf(value, output, serialDesc)
        output.a(serialDesc)
    }

    override fun deserialize(decoder: Decoder): EntryList {
        // Read once at the start; it decides whether the sequential read alone is enough and
        // whether the index loop stops after its first element.
        val guard = AppManifest.getGuard()
        val serialDesc = descriptor
        var seen1 = 0
        var projects: List<*>? = null

        val decoder_ = decoder.e(serialDesc)
        var readAll = false
        if (decoder_.b()) {
            projects = decoder_.a(serialDesc, 0, ArrayListSerializer(ReportEntrySerializer)) as List<*>?
            seen1 = Integer.MAX_VALUE
            // Without a guard the sequential read is final; with one, readAll stays false, so the
            // loop below also runs and may read element 0 again with the earlier list passed in.
            readAll = guard == null
        }
        if (!readAll) {
            loop@ while (true) {
                val index: Int = decoder_.b(serialDesc)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        projects = decoder_.a(serialDesc, 0, ArrayListSerializer(ReportEntrySerializer), projects) as List<*>?
                        seen1 = seen1 or 1
                        // with a guard the loop ends after the first element
                        if (guard != null) {
                            break@loop
                        }
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        decoder_.a(serialDesc)
        return EntryList(seen1, projects, null)
    }

    /**
     * Single-character inputs get their only char XORed with 101 before decryptString runs; longer
     * inputs come back as an unchanged copy.
     */
    private fun toXorChars(str: String): CharArray {
        val res = str.toCharArray()
        if (res.size < 2) {
            res[0] = (101 xor res[0].code).toChar()
        }

        return res
    }

    private fun decryptString(key: Int, encoded: CharArray): String {
        var i = 0
        val stringLen = encoded.size

        while (i < stringLen) {
            val prevChar = encoded[i]
            var keyChar = 0

            // Key chars cycle with period 7 by position, so index 8 uses 8 % 7 = 1, giving 51, and
            // that char is XORed with key xor 51.
            keyChar = (if (i % 7 == 0) 53 else
                if (i % 7 == 1) 51 else
                if (i % 7 == 2) 2 else
                if (i % 7 == 3) 98 else
                if (i % 7 == 4) 103 else
                if (i % 7 == 5) 105 else 101)

            encoded[i] = (prevChar.code xor (key xor keyChar)).toChar()

            i++
        }
        // The array is changed in place; intern makes equal decoded names share one String
        // instance.
        return String(encoded).intern()
    }

    init {
        // decodes the string table that holds the descriptor names
        val strings = Array<String>(5) { "" }

        var p = 0
        var s = ""
        var sLen = s.length
        var key = 6
        var f = -1

        outer@ while (true) {
            var xorKey = 30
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
                    // Once the first source is used up, the walk switches to a second source with
                    // segment length 7 and XOR key 75 and ends when that source runs out.
                    s = ""
                    sLen = s.length
                    key = 7
                    f = -1
                }
                xorKey = 75
                f++
                str = s.substring(f, f + key)
                phase = 0
            }
        }

        this.strings = strings
        // The element count of 1 matches the single index 0 that deserialize accepts; slot 4
        // supplies the serial name and slot 0 the element name.
        val descriptor_ = PluginGeneratedSerialDescriptor(
                strings[4], this, 1
        )
        descriptor_.a(strings[0], false)

        descriptor = descriptor_
    }
}
