/*
 * Holds a required name and an optional BuildFlags detail, with equality, hashing and a text form
 * all built from those two fields. The companion writes both fields by index for the serializer
 * that PayloadCompanion.serializer() returns, and toJson runs that serializer through
 * JsonHolder.json. The second constructor takes decoded fields together with a presence mask. The
 * companion's private string table supplies the text used by toString, by the constructor errors
 * and by the field-1 setup.
 */
package com.jetbrains.toolbox

import c.b.Ib
import c.b.Jm
import c.b.b.Im
import c.b.bn
import c.b.c.IX
import c.b.d.J5
import kotlin.jvm.internal.AT

@Ib
class Payload(
    val name: String,
    private val detail: BuildFlags?
) {
    // Used by the serializer; seen1 holds one bit per decoded field
    constructor(seen1: Int, name: String?, detail: BuildFlags?, serializationConstructorMarker: J5?) : this(
        if (seen1 and 1 == 0) throw bn(decodedStrings[5]) else name!!,
        if (seen1 and 2 == 0) throw bn(decodedStrings[0]) else detail
    )

    fun toJson(): String {
        return JsonHolder.json.encodeToString(serializer(), this)
    }

    override fun toString(): String {
        return decodedStrings[4] + name + decodedStrings[8] + detail + ""
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // The result is 31 times the name hash plus the detail hash, with a null detail counted as
        // 0. It covers the same two fields that equals compares.
        result = result * 31 + (detail?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Payload) return false
        return name == other.name && detail == other.detail
    }

    companion object : PayloadCompanion() {
        @JvmStatic
        fun writeSelf(self: Payload, output: IX, serialDesc: Im) {
            output.a(serialDesc, 0, self.name)
            // Field 1 is written with a Jm built from BuildFlags and from two 13-entry lists, one
            // of classes and one of serializers. PayloadSerializer2 builds the same lists when
            // reading and in a(), so any edit here must be repeated there in the same order.
            output.b(
                serialDesc, 1, Jm(
                    decodedStrings[2], AT.b(BuildFlags::class.java), arrayOf(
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
                ), self.detail
            )
        }

        // String table, decoded chunk by chunk from two encoded blocks
        private val decodedStrings: Array<String> = run {
            // Nine entries are filled one per chunk across the two blocks, using the same
            // length-prefixed walk as NamePairSerializer.
            val result = Array<String>(9) {
                ""
            }
            var i = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 4
            var offset = -1
            var key = 118
            var secondBlock = false
            while (true) {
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
                chunkLength = 6
                offset = -1
                key = 110
                secondBlock = true
            }
            result
        }

        private fun decodeString(key: Int, stringChars: CharArray): String {
            val count = stringChars.size
            var position = 0
            while (position < count) {
                // This mask cycle is specific to Payload. With key 118 at position 0, the
                // character is XORed with 118 xor 109 = 27.
                val mask = when (position % 7) {
                    0 -> 109
                    1 -> 101
                    2 -> 20
                    3 -> 113
                    4 -> 50
                    5 -> 77
                    else -> 14
                }
                stringChars[position] = (stringChars[position].code xor (key xor mask)).toChar()
                position++
            }
            val result = String(stringChars)
            return result.intern()
        }

        private fun String.prepareChars(): CharArray {
            val result = this.toCharArray()
            // A one-character chunk is first XORed with 0xe, on top of the mask that decodeString
            // applies.
            if (result.size < 2) {
                result[0] = (result[0].code xor 0xe).toChar()
            }
            return result
        }
    }
}
