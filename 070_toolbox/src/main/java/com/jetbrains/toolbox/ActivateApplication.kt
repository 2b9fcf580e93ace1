/*
 * Holds an application id, a token and optional JSON parameters as a serializable message. The
 * hidden constructor requires the first two properties and lets parameters fall back to null when
 * its bit is absent, so a missing parameters never throws. Write emits elements 0 and 1
 * unconditionally and element 2 only under a condition, using the JSON object serializer for it.
 */
package com.jetbrains.toolbox

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

@Gs
@Gr("activateApplication")
class ActivateApplication(
    val applicationId: String,
    val token: String,
    val parameters: JsonObject?
) : BaseMessage() {

    // seen1 holds one bit per property that was present in the input; a missing parameters stays null.
    @Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
    constructor(
        seen1: Int,
        applicationId: String?,
        token: String?,
        parameters: JsonObject?,
        serializationConstructorMarker: Il?
    ) : this(
        if ((seen1 and 1) == 0) throw bn(STRINGS[0]) else applicationId!!,
        if ((seen1 and 2) == 0) throw bn(STRINGS[2]) else token!!,
        if ((seen1 and 4) != 0) parameters else null
    )

    companion object {

        private val STRINGS: Array<String> = decodeStrings()

        @JvmField
        val companionInstance = ActivateApplicationCompanion(null)

        @JvmStatic
        fun write(p: ActivateApplication, hd: Hd, gd: GD) {
            BaseMessage.writeBase(p, hd, gd)
            hd.a(gd, 0, p.applicationId)
            hd.a(gd, 1, p.token)
            // A null parameters is skipped unless hd.a(gd, 2) returns true; a non-null value
            // short-circuits that check and is always written.
            if (p.parameters != null || hd.a(gd, 2)) {
                hd.b(gd, 2, JsonObjectSerializer, p.parameters)
            }

        }

        // Fills the string table from two length-prefixed encoded segments, each with its own key.
        private fun decodeStrings(): Array<String> {
            val strings = Array(5) { "" }
            // Seven chars make up the first segment, decoded with key 5, and its returned count
            // becomes the starting slot for the second segment, which uses key 71.
            val count = decodeSegments("", '\u0007', 5, strings, 0)
            decodeSegments("", '\n', 71, strings, count)
            return strings
        }

        private fun decodeSegments(encoded: String, firstLength: Char, key: Int, strings: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength.code
            var index = -1
            while (true) {
                index++
                strings[count++] = decode(key, toChars(encoded.substring(index, index + length)))
                index += length
                if (index >= encoded.length) {
                    return count
                }
                length = encoded[index].code
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x78).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Position 7 wraps back to the mask for position 0, which is 105, and that mask is
            // XORed with whichever key the current segment uses.
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 105
                    1 -> 43
                    2 -> 35
                    3 -> 83
                    4 -> 8
                    5 -> 86
                    else -> 120
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
