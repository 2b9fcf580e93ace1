/*
 * Converts Payload to and from an encoded form with a string name at index 0 and a BuildFlags
 * detail at index 1. The detail goes through a Jm built from BuildFlags, 13 listed classes and 13
 * serializers. The string table is declared first so it is filled before descriptor reads entries
 * 6, 2 and 7. serialize places Payload.writeSelf between an opening call and a closing call.
 * deserialize hands the fields and a presence mask to the mask constructor of Payload, which
 * throws if either field is missing.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.Jm
import c.b.a.Ii
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IU
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju
import kotlin.jvm.internal.AT

object PayloadSerializer2 : Ju<Payload> {
    // String table, decoded chunk by chunk from two encoded blocks
    private val decodedStrings: Array<String> = run {
        // There are eight slots, one per chunk. The first block starts with a 7-character chunk
        // and key 68, and the second starts with a 24-character chunk and key 61.
        val result = Array<String>(8) {
            ""
        }
        var i = 0
        var data = ""
        var dataLength = data.length
        var chunkLength = 7
        var offset = -1
        var key = 68
        var secondBlock = false
        while (true) {
            // Skips the length character in front of each chunk. The character that follows a
            // chunk gives, as its code, the length of the next chunk.
            offset++
            result[i++] = decodeString(key, data.substring(offset, offset + chunkLength).prepareChars())
            offset += chunkLength
            if (offset < dataLength) {
                chunkLength = data[offset].code
                continue
            }
            if (secondBlock) {
                break
            }
            data = ""
            dataLength = data.length
            chunkLength = 24
            offset = -1
            key = 61
            secondBlock = true
        }
        result
    }

    /**
     * Field names come from entries 2 and 7, so name is field 0 and detail is field 1, which
     * matches the indexes used by writeSelf and deserialize.
     */
    override val descriptor: Im = JQ(decodedStrings[6], this, 2).apply {
        a(decodedStrings[2], false)
        a(decodedStrings[7], false)
    }

    override fun serialize(encoder: I1, value: Payload) {
        val output = encoder.b(descriptor)
        Payload.writeSelf(value, output, this.descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: IZ): Payload {
        var transforming = true
        var name: String? = null
        var detail: BuildFlags? = null
        var seenMask = 0
        val input: IU = decoder.e(descriptor)
        // On this branch name and detail are read in index order, and seenMask is Int.MAX_VALUE so
        // the constructor finds bits 1 and 2 set. The loop below is then skipped.
        if (input.b()) {
            name = input.i(descriptor, 0)
            // This Jm takes table entry 3 and the same 13 classes and 13 serializers, in the same
            // order, as Payload.writeSelf.
            detail = input.b(descriptor, 1, Jm(
                decodedStrings[3], AT.b(BuildFlags::class.java), arrayOf(
                        AT.b(Credentials::class.java),
                        AT.b(ProgressInfo::class.java),
                        AT.b(ItemKindC::class.java),
                        AT.b(VersionFilterState::class.java),
                        AT.b(ResultEvent::class.java),
                        AT.b(ValueEvent::class.java),
                        AT.b(StatusEvent::class.java),
                        AT.b(ItemKindH::class.java),
                        AT.b(ItemEvent::class.java),
                        AT.b(ItemKindJ::class.java),
                        AT.b(DataHolder::class.java),
                        AT.b(ConfigState::class.java),
                        AT.b(RequestData::class.java)
                    ), arrayOf(
                        ItemSerializer,
                        ProxyConfigSerializer,
                        TitleRecordSerializer,
                        VersionFilterStateSerializer,
                        PayloadSerializer3,
                        ListRecordSerializer,
                        PairSerializer2,
                        NameRecordSerializer,
                        ItemEventSerializer,
                        PayloadSerializer4,
                        FlagWrapperSerializer,
                        RecordSerializer2,
                        DataSerializer2
                    ))
                    )
            seenMask = Int.MAX_VALUE
            transforming = false
        }
        while (transforming) {
            when (val i = input.b(descriptor)) {
                -1 -> transforming = false
                0 -> {
                    name = input.i(descriptor, 0)
                    // Bit 1 records that name arrived. With only this bit set the mask is 1, and
                    // the constructor throws for the missing detail.
                    seenMask = seenMask or 1
                    transforming = true
                }

                1 -> {
                    // Unlike the one-pass branch, this read also passes the current detail, which
                    // is null unless index 1 appeared earlier.
                    detail = input.b(descriptor, 1, Jm(
                        decodedStrings[3], AT.b(BuildFlags::class.java), arrayOf(
                                AT.b(Credentials::class.java),
                                AT.b(ProgressInfo::class.java),
                                AT.b(ItemKindC::class.java),
                                AT.b(VersionFilterState::class.java),
                                AT.b(ResultEvent::class.java),
                                AT.b(ValueEvent::class.java),
                                AT.b(StatusEvent::class.java),
                                AT.b(ItemKindH::class.java),
                                AT.b(ItemEvent::class.java),
                                AT.b(ItemKindJ::class.java),
                                AT.b(DataHolder::class.java),
                                AT.b(ConfigState::class.java),
                                AT.b(RequestData::class.java)
                            ), arrayOf(
                                ItemSerializer,
                                ProxyConfigSerializer,
                                TitleRecordSerializer,
                                VersionFilterStateSerializer,
                                PayloadSerializer3,
                                ListRecordSerializer,
                                PairSerializer2,
                                NameRecordSerializer,
                                ItemEventSerializer,
                                PayloadSerializer4,
                                FlagWrapperSerializer,
                                RecordSerializer2,
                                DataSerializer2
                            )), detail
                            )
                    // Bit 2 records the detail. Once both indexes have appeared the mask is 3,
                    // which passes both checks in the constructor of Payload.
                    seenMask = seenMask or 2
                    transforming = true
                }

                else -> throw bo(i)
            }
        }
        input.a(descriptor)
        // A missing field shows up here as a throw from the constructor, not inside the loop.
        return Payload(seenMask, name, detail, null)
    }

    /**
     * Lists one entry per field in index order: J7.b for name, and Ii.a over a Jm for detail that
     * uses table entry 4 and the same class and serializer lists.
     */
    override fun a(): Array<H5<*>> = arrayOf(
        J7.b, Ii.a(
            Jm(
                decodedStrings[4], AT.b(BuildFlags::class.java), arrayOf(
                    AT.b(Credentials::class.java),
                    AT.b(ProgressInfo::class.java),
                    AT.b(ItemKindC::class.java),
                    AT.b(VersionFilterState::class.java),
                    AT.b(ResultEvent::class.java),
                    AT.b(ValueEvent::class.java),
                    AT.b(StatusEvent::class.java),
                    AT.b(ItemKindH::class.java),
                    AT.b(ItemEvent::class.java),
                    AT.b(ItemKindJ::class.java),
                    AT.b(DataHolder::class.java),
                    AT.b(ConfigState::class.java),
                    AT.b(RequestData::class.java)
                ), arrayOf(
                    ItemSerializer,
                    ProxyConfigSerializer,
                    TitleRecordSerializer,
                    VersionFilterStateSerializer,
                    PayloadSerializer3,
                    ListRecordSerializer,
                    PairSerializer2,
                    NameRecordSerializer,
                    ItemEventSerializer,
                    PayloadSerializer4,
                    FlagWrapperSerializer,
                    RecordSerializer2,
                    DataSerializer2
                )
            )
        )
    )

    private fun decodeString(key: Int, stringChars: CharArray): String {
        val count = stringChars.size
        var position = 0
        while (position < count) {
            val mask = when (position % 7) {
                0 -> 46
                1 -> 79
                2 -> 108
                3 -> 44
                4 -> 29
                5 -> 112
                else -> 83
            }
            // The mask repeats every 7 positions. With key 68 at position 3, 3 % 7 = 3 picks 44,
            // and 68 xor 44 = 104.
            stringChars[position] = (stringChars[position].code xor (key xor mask)).toChar()
            position++
        }
        val result = String(stringChars)
        // Interning lets equal decoded strings share one instance.
        return result.intern()
    }

    private fun String.prepareChars(): CharArray {
        val result = this.toCharArray()
        // A one-character chunk is first XORed with 0x53, which is the same value as the mask for
        // position 6.
        if (result.size < 2) {
            result[0] = (result[0].code xor 0x53).toChar()
        }
        return result
    }
}
