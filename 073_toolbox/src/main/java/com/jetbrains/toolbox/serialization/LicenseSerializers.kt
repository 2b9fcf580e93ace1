/*
 * Converts AppManifest values to and from the GT form, covering 25 indexed fields of strings, an
 * int, lists and nested types. It works like the two-field serializers: readChunks, unmask and
 * decode fill a string table once, and descriptor takes its element names from that table.
 * serialize hands the field writes to AppManifest.writeSelf. deserialize gathers each field into a
 * local, marks the field's bit in bitMask0 and passes the mask, the 25 values and a trailing null
 * to the AppManifest constructor. Changing a field means keeping its index the same in descriptor,
 * a(), both read paths and the constructor call.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.a.FH
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GV
import c.b.d.Gt
import c.b.d.He
import c.b.d.Hv

object LicenseSerializers : GT<AppManifest> {

    private val strings: Array<String> = run {
        val table = arrayOfNulls<String>(29)
        // This table uses key 115 for the first chunk set and key 71 for the second. The second
        // call starts at the slot count the first call returns.
        val count = readChunks("", 10, 115, table, 0)
        readChunks("", 7, 71, table, count)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    override val descriptor: FL = run {
        // The count 25 matches the 25 a calls below, the 25 entries of a() and the indices 0 to 24
        // handled in deserialize.
        val serialClassDesc = He(strings[9], this, 25)
        serialClassDesc.a(strings[6], false)
        serialClassDesc.a(strings[3], false)
        // The second argument is false only for the calls at positions 0, 1, 10, 12 and 18 of this
        // sequence, and true for all the others.
        serialClassDesc.a(strings[0], true)
        serialClassDesc.a(strings[2], true)
        serialClassDesc.a(strings[5], true)
        serialClassDesc.a(strings[19], true)
        serialClassDesc.a(strings[10], true)
        serialClassDesc.a(strings[23], true)
        serialClassDesc.a(strings[20], true)
        serialClassDesc.a(strings[4], true)
        serialClassDesc.a(strings[14], false)
        serialClassDesc.a(strings[24], true)
        serialClassDesc.a(strings[25], false)
        serialClassDesc.a(strings[22], true)
        serialClassDesc.a(strings[12], true)
        serialClassDesc.a(strings[18], true)
        serialClassDesc.a(strings[21], true)
        serialClassDesc.a(strings[16], true)
        serialClassDesc.a(strings[1], false)
        serialClassDesc.a(strings[11], true)
        serialClassDesc.a(strings[7], true)
        serialClassDesc.a(strings[15], true)
        serialClassDesc.a(strings[8], true)
        serialClassDesc.a(strings[26], true)
        serialClassDesc.a(strings[13], true)

        serialClassDesc
    }

    /**
     * There is one entry per index, 0 to 24. Hv.b entries match fields read with struct.i, and
     * GV.b at index 5 matches the struct.e int read. Entries wrapped in FH.a match fields read
     * with struct.b, while Gt-wrapped and plain serializers match struct.a.
     */
    override fun a(): Array<Ft<*>> = arrayOf<Ft<*>>(
        Hv.b, Hv.b, Gt(AddressPairSerializer), FH.a(NamedValueSerializer), Hv.b,
        GV.b, Hv.b, Hv.b, Hv.b, Hv.b, Hv.b, RankSerializer, Hv.b,
        QualityFilterSerializer, FH.a(PayloadSerializer3), Gt(TriAddressSerializer), FH.a(LicenseInfoSerializer),
        FH.a(RequiredHtmlSerializer), SettingsSerializer, FH.a(ItemListSerializer), FH.a(ItemListSerializer),
        FH.a(WrappedNodeSerializer), FH.a(ManifestEntrySerializer), FH.a(RecordSerializer), FH.a(InstallArgumentsSerializer)
    )

    override fun serialize(encoder: Gp, obj: AppManifest) {
        val output = encoder.b(descriptor)
        // The struct from encoder.b receives all writes in writeSelf. output.a(descriptor) is
        // called only after writeSelf returns.
        AppManifest.writeSelf(obj, output, descriptor); output.a(descriptor)
    }

    override fun deserialize(decoder: Gn): AppManifest {
        // Bit n is set once index n has been read. The 25 fields use bits 0 to 24.
        var bitMask0 = 0
        var firstString: String? = null
        var secondString: String? = null
        var addresses: List<AddressPair>? = null
        var namedValue: NamedValue? = null
        var thirdString: String? = null
        // If index 5 never arrives, number keeps 0. Only the clear bit 32 in bitMask0 then shows
        // it was not read.
        var number: Int = 0
        var fourthString: String? = null
        var fifthString: String? = null
        var sixthString: String? = null
        var seventhString: String? = null
        var eighthString: String? = null
        var rank: Rank? = null
        var ninthString: String? = null
        var qualityFilter: QualityFilter? = null
        var payload: Payload? = null
        var triAddresses: List<TriAddress>? = null
        var licenseInfo: LicenseInfo? = null
        var requiredHtml: RequiredHtml? = null
        var settings: Settings? = null
        var firstItemList: ItemList? = null
        var secondItemList: ItemList? = null
        var wrappedNode: WrappedNode? = null
        var manifestEntry: ManifestEntry? = null
        var record: Record? = null
        var installArguments: InstallArguments? = null
        // Every read goes through this struct, and struct.a(descriptor) is called on it once
        // either read path finishes.
        val struct = decoder.e(descriptor)
        // When b() is true, all 25 fields are read once in index order, and no earlier value is
        // passed to the struct.a or struct.b calls.
        if (struct.b()) {
            firstString = struct.i(descriptor, 0)
            secondString = struct.i(descriptor, 1)
            addresses = struct.a(descriptor, 2, Gt(AddressPairSerializer))
            namedValue = struct.b(descriptor, 3, NamedValueSerializer)
            thirdString = struct.i(descriptor, 4)
            number = struct.e(descriptor, 5)
            fourthString = struct.i(descriptor, 6)
            fifthString = struct.i(descriptor, 7)
            sixthString = struct.i(descriptor, 8)
            seventhString = struct.i(descriptor, 9)
            eighthString = struct.i(descriptor, 10)
            rank = struct.a(descriptor, 11, RankSerializer)
            ninthString = struct.i(descriptor, 12)
            qualityFilter = struct.a(descriptor, 13, QualityFilterSerializer)
            payload = struct.b(descriptor, 14, PayloadSerializer3)
            triAddresses = struct.a(descriptor, 15, Gt(TriAddressSerializer))
            licenseInfo = struct.b(descriptor, 16, LicenseInfoSerializer)
            requiredHtml = struct.b(descriptor, 17, RequiredHtmlSerializer)
            settings = struct.a(descriptor, 18, SettingsSerializer)
            firstItemList = struct.b(descriptor, 19, ItemListSerializer)
            secondItemList = struct.b(descriptor, 20, ItemListSerializer)
            wrappedNode = struct.b(descriptor, 21, WrappedNodeSerializer)
            manifestEntry = struct.b(descriptor, 22, ManifestEntrySerializer)
            record = struct.b(descriptor, 23, RecordSerializer)
            installArguments = struct.b(descriptor, 24, InstallArgumentsSerializer)
            // Int.MAX_VALUE sets bits 0 to 30, which covers every one of the 25 field bits.
            bitMask0 = Int.MAX_VALUE
        } else {
            // Indices can come in any order here. -1 ends the loop and anything outside 0 to 24
            // throws bn.
            loop@ while (true) {
                val localindex = struct.b(descriptor)
                when (localindex) {
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        firstString = struct.i(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        secondString = struct.i(descriptor, 1)
                        bitMask0 = bitMask0 or 2
                    }
                    2 -> {
                        // The current value goes back in as the last argument, so a repeated index
                        // hands the earlier result to the call. The string and int reads just
                        // overwrite.
                        addresses = struct.a(descriptor, 2, Gt(AddressPairSerializer), addresses)
                        bitMask0 = bitMask0 or 4
                    }
                    3 -> {
                        namedValue = struct.b(descriptor, 3, NamedValueSerializer, namedValue)
                        bitMask0 = bitMask0 or 8
                    }
                    4 -> {
                        thirdString = struct.i(descriptor, 4)
                        bitMask0 = bitMask0 or 16
                    }
                    5 -> {
                        number = struct.e(descriptor, 5)
                        // For example, index 5 sets 32, which is 1 shl 5.
                        bitMask0 = bitMask0 or 32
                    }
                    6 -> {
                        fourthString = struct.i(descriptor, 6)
                        bitMask0 = bitMask0 or 64
                    }
                    7 -> {
                        fifthString = struct.i(descriptor, 7)
                        bitMask0 = bitMask0 or 128
                    }
                    8 -> {
                        sixthString = struct.i(descriptor, 8)
                        bitMask0 = bitMask0 or 256
                    }
                    9 -> {
                        seventhString = struct.i(descriptor, 9)
                        bitMask0 = bitMask0 or 512
                    }
                    10 -> {
                        eighthString = struct.i(descriptor, 10)
                        bitMask0 = bitMask0 or 1024
                    }
                    11 -> {
                        rank = struct.a(descriptor, 11, RankSerializer, rank)
                        bitMask0 = bitMask0 or 2048
                    }
                    12 -> {
                        ninthString = struct.i(descriptor, 12)
                        bitMask0 = bitMask0 or 4096
                    }
                    13 -> {
                        qualityFilter = struct.a(descriptor, 13, QualityFilterSerializer, qualityFilter)
                        bitMask0 = bitMask0 or 8192
                    }
                    14 -> {
                        payload = struct.b(descriptor, 14, PayloadSerializer3, payload)
                        bitMask0 = bitMask0 or 16384
                    }
                    15 -> {
                        triAddresses = struct.a(descriptor, 15, Gt(TriAddressSerializer), triAddresses)
                        bitMask0 = bitMask0 or 32768
                    }
                    16 -> {
                        licenseInfo = struct.b(descriptor, 16, LicenseInfoSerializer, licenseInfo)
                        bitMask0 = bitMask0 or 65536
                    }
                    17 -> {
                        requiredHtml = struct.b(descriptor, 17, RequiredHtmlSerializer, requiredHtml)
                        bitMask0 = bitMask0 or 131072
                    }
                    18 -> {
                        settings = struct.a(descriptor, 18, SettingsSerializer, settings)
                        bitMask0 = bitMask0 or 262144
                    }
                    19 -> {
                        firstItemList = struct.b(descriptor, 19, ItemListSerializer, firstItemList)
                        bitMask0 = bitMask0 or 524288
                    }
                    20 -> {
                        secondItemList = struct.b(descriptor, 20, ItemListSerializer, secondItemList)
                        bitMask0 = bitMask0 or 1048576
                    }
                    21 -> {
                        wrappedNode = struct.b(descriptor, 21, WrappedNodeSerializer, wrappedNode)
                        bitMask0 = bitMask0 or 2097152
                    }
                    22 -> {
                        manifestEntry = struct.b(descriptor, 22, ManifestEntrySerializer, manifestEntry)
                        bitMask0 = bitMask0 or 4194304
                    }
                    23 -> {
                        record = struct.b(descriptor, 23, RecordSerializer, record)
                        bitMask0 = bitMask0 or 8388608
                    }
                    24 -> {
                        installArguments = struct.b(descriptor, 24, InstallArgumentsSerializer, installArguments)
                        // 16777216 is 1 shl 24, the highest field bit this loop sets.
                        bitMask0 = bitMask0 or 16777216
                    }
                    else -> throw bn(localindex)
                }
            }
        }
        struct.a(descriptor)
        // Arguments follow index order after the mask. Any field whose index never arrived is
        // passed as null, or 0 for number.
        return AppManifest(
            bitMask0,
            firstString,
            secondString,
            addresses,
            namedValue,
            thirdString,
            number,
            fourthString,
            fifthString,
            sixthString,
            seventhString,
            eighthString,
            rank,
            ninthString,
            qualityFilter,
            payload,
            triAddresses,
            licenseInfo,
            requiredHtml,
            settings,
            firstItemList,
            secondItemList,
            wrappedNode,
            manifestEntry,
            record,
            installArguments,
            null
        )
    }

    // The string table is stored in chunks: the first chunk's length is given,
    // every following chunk is preceded by a char holding its length.
    private fun readChunks(data: String, firstLength: Int, key: Int, table: Array<String?>, from: Int): Int {
        var count = from
        var length = firstLength
        var start = 0
        while (true) {
            // Each chunk is cut by start and length, passed through unmask and decode, and stored
            // at the next slot.
            table[count++] = decode(key, unmask(data.substring(start, start + length)))
            start += length
            // Reaching the end of data is the only exit. A length char that points past the end
            // makes substring throw.
            if (start >= data.length) {
                return count
            }
            // The next chunk length comes from one char's code, so a later chunk can hold at most
            // 65535 chars. The length char itself is skipped and is not part of the chunk.
            length = data[start].code
            start++
        }
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // A one-char chunk gets an extra XOR with 0x42 before decode runs.
            chars[0] = (chars[0].code xor 0x42).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The salts cycle every 7 positions. For example, position 0 with key 115 uses salt
            // 70, giving mask 53.
            val salt = when (index % 7) {
                0 -> 70
                1 -> 66
                2 -> 112
                3 -> 116
                4 -> 121
                5 -> 50
                else -> 66
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        // intern makes equal table entries share one String instance.
        return String(chars).intern()
    }
}
