/*
 * Serializes and deserializes UpdateRequest as ten indexed elements. init fills a 14-entry string
 * table, then builds the descriptor from table entries: one name for the descriptor and ten
 * element names, each passed to its a method with true. serialize leaves the field writes to
 * UpdateRequest.writeSelf. deserialize reads the elements either in one fixed pass or through an
 * index loop, and records each element it reads in a bit mask. It then passes that mask and the
 * values to the UpdateRequest constructor. childSerializers lists one serializer per index, in the
 * same order deserialize reads them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.a.nullable
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.ArrayListSerializer
import c.b.d.BooleanSerializer
import c.b.d.GeneratedSerializer
import c.b.d.LinkedHashMapSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

object SettingsSerializer2 : GeneratedSerializer<UpdateRequest> {
    /**
     * Assigned once in init, before the descriptor is built. The descriptor reads entries 8, 6,
     * 13, 1, 10, 12, 7, 3, 5, 0 and 11, so entries 2, 4 and 9 are not read in this file.
     */
    private val strings: Array<String>
    override val descriptor: SerialDescriptor

    init {
        // Decodes the string table in two runs, each with its own key and first chunk length
        val table = arrayOfNulls<String>(14)
        var count = 0
        var data = ""
        var length = data.length
        // The first run uses key 120 and first chunk length 9; the second run below uses key 91
        // and length 20.
        var chunk = 9
        var key = 120
        var offset = -1
        var secondRun = false
        while (true) {
            offset++
            table[count++] = decrypt(key, toKeyChars(data.substring(offset, offset + chunk)))
            offset += chunk
            if (offset < length) {
                chunk = data[offset].code
                continue
            }
            if (secondRun) break
            secondRun = true
            data = ""
            length = data.length
            chunk = 20
            key = 91
            offset = -1
        }
        @Suppress("UNCHECKED_CAST")
        val decoded = table as Array<String>
        strings = decoded

        // The element count of 10 passed here matches the ten a calls that follow.
        val generatedDescriptor = PluginGeneratedSerialDescriptor(strings[8], this, 10)
        generatedDescriptor.a(strings[6], true)
        generatedDescriptor.a(strings[13], true)
        generatedDescriptor.a(strings[1], true)
        generatedDescriptor.a(strings[10], true)
        generatedDescriptor.a(strings[12], true)
        generatedDescriptor.a(strings[7], true)
        generatedDescriptor.a(strings[3], true)
        generatedDescriptor.a(strings[5], true)
        generatedDescriptor.a(strings[0], true)
        generatedDescriptor.a(strings[11], true)
        descriptor = generatedDescriptor
    }

    /**
     * Calls b on the encoder, lets UpdateRequest.writeSelf write into the result, then calls a on
     * it. The same descriptor object goes to all three calls.
     */
    override fun serialize(encoder: Encoder, value: UpdateRequest) {
        val desc = descriptor
        val compositeEncoder = encoder.b(desc)
        UpdateRequest.writeSelf(value, compositeEncoder, desc)
        compositeEncoder.a(desc)
    }

    override fun deserialize(decoder: Decoder): UpdateRequest {
        val desc = descriptor
        // Bit i, with value 2 to the power i, is set once element i has been read. The mask is the
        // first argument of the UpdateRequest constructor.
        var seenMask = 0
        var filterState: FilterState? = null
        var flag = false
        var text: String? = null
        var secondText: String? = null
        var secondFlag = false
        var reportEntries: List<ReportEntry>? = null
        // When the guard is non-null, the index loop runs even after the fixed pass, and every
        // element it reads falls through to the later ones.
        val guard = FeedItem.getGuard()
        var optIns: Map<String, OptInSettings>? = null
        var secondOptIns: Map<String, OptInSettings>? = null
        var buildInfo: BuildInfo2? = null
        var stringList: StringList? = null
        val input: CompositeDecoder = decoder.e(desc)
        // When b on input returns true, all ten elements are read in index order without asking
        // for indices.
        val sequential = input.b()
        if (sequential) {
            filterState = input.a(desc, 0, AppFilterSerializer)
            flag = input.a(desc, 1)
            text = input.b(desc, 2, StringSerializer)
            secondText = input.b(desc, 3, StringSerializer)
            secondFlag = input.a(desc, 4)
            reportEntries = input.a(desc, 5, ArrayListSerializer(ReportEntrySerializer))
            optIns = input.a(desc, 6, LinkedHashMapSerializer(StringSerializer, OptInSettingsSerializer))
            secondOptIns = input.a(desc, 7, LinkedHashMapSerializer(StringSerializer, OptInSettingsSerializer))
            buildInfo = input.b(desc, 8, BuildInfoSerializer2)
            stringList = input.b(desc, 9, StringListSerializer)
            // Int.MAX_VALUE sets bits 0 to 30, which covers all ten element bits from 1 to 512.
            seenMask = Int.MAX_VALUE
        }
        if (!sequential || guard != null) {
            loop@ while (true) {
                // -1 ends the loop, and any index outside 0 to 9 throws UnknownFieldException with
                // that index.
                var index = input.b(desc)
                if (index == -1) break@loop
                if (index < 0 || index > 9) throw UnknownFieldException(index)
                // With a guard present, each decoded element falls through to the following ones
                if (index == 0) {
                    // Object-valued elements get their current value as the last argument, while
                    // the two flags at indices 1 and 4 are read without one.
                    filterState = input.a(desc, 0, AppFilterSerializer, filterState)
                    seenMask = seenMask or 1
                    if (guard != null) index = 1
                }
                if (index == 1) {
                    flag = input.a(desc, 1)
                    seenMask = seenMask or 2
                    if (guard != null) index = 2
                }
                if (index == 2) {
                    text = input.b(desc, 2, StringSerializer, text)
                    seenMask = seenMask or 4
                    if (guard != null) index = 3
                }
                // Without a guard, index 3 reads only this element and sets bit 8. With a guard,
                // index 3 reads elements 3 through 9, sets bits 8 through 512, and then leaves the
                // loop at element 9.
                if (index == 3) {
                    secondText = input.b(desc, 3, StringSerializer, secondText)
                    seenMask = seenMask or 8
                    if (guard != null) index = 4
                }
                if (index == 4) {
                    secondFlag = input.a(desc, 4)
                    seenMask = seenMask or 16
                    if (guard != null) index = 5
                }
                if (index == 5) {
                    reportEntries = input.a(desc, 5, ArrayListSerializer(ReportEntrySerializer), reportEntries)
                    seenMask = seenMask or 32
                    if (guard != null) index = 6
                }
                if (index == 6) {
                    optIns = input.a(desc, 6, LinkedHashMapSerializer(StringSerializer, OptInSettingsSerializer), optIns)
                    seenMask = seenMask or 64
                    if (guard != null) index = 7
                }
                if (index == 7) {
                    secondOptIns = input.a(desc, 7, LinkedHashMapSerializer(StringSerializer, OptInSettingsSerializer), secondOptIns)
                    seenMask = seenMask or 128
                    if (guard != null) index = 8
                }
                if (index == 8) {
                    buildInfo = input.b(desc, 8, BuildInfoSerializer2, buildInfo)
                    seenMask = seenMask or 256
                    if (guard != null) index = 9
                }
                if (index == 9) {
                    stringList = input.b(desc, 9, StringListSerializer, stringList)
                    seenMask = seenMask or 512
                    // With a guard, element 9 ends the loop itself, so no further index is asked
                    // for.
                    if (guard != null) break@loop
                }
            }
        }
        // Called on both paths, after all reading is done and before the result is built.
        input.a(desc)
        // Elements that were never read keep their starting null or false, and their bits stay
        // clear in seenMask.
        return UpdateRequest(seenMask, filterState, flag, text, secondText, secondFlag, reportEntries, optIns, secondOptIns, buildInfo, stringList, null)
    }

    /**
     * Order matches the indices: 0 filter, 1 flag, 2 and 3 nullable strings, 4 flag, 5 list, 6 and
     * 7 maps, 8 and 9 nullable. The nullable ones are the elements deserialize reads with b rather
     * than a.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(AppFilterSerializer, BooleanSerializer,
                StringSerializer.nullable, StringSerializer.nullable, BooleanSerializer,
                ArrayListSerializer(ReportEntrySerializer),
                LinkedHashMapSerializer(StringSerializer, OptInSettingsSerializer),
                LinkedHashMapSerializer(StringSerializer, OptInSettingsSerializer),
                BuildInfoSerializer2.nullable, StringListSerializer.nullable)
    }

    /**
     * Only one-character chunks change, XORed with 0x63.
     */
    private fun toKeyChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x63).toChar()
        }
        return chars
    }

    /**
     * Same scheme as the other tables, with this file's salts; for example, index 2 has salt 107,
     * so with key 120 the mask is 120 xor 107 = 19.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 43
                1 -> 13
                2 -> 107
                3 -> 11
                4 -> 59
                5 -> 39
                else -> 99
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
