/*
 * Holds a certificate text and a trusted flag as a serializable message. Write emits them as
 * elements 0 and 1 after the empty base part. The hidden constructor rebuilds an instance and
 * throws when either value is absent from the input, using an error text from the decoded string
 * table.
 */
package com.jetbrains.toolbox

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il

@Gs
@Gr("acceptUntrustedCertificate")
class AcceptUntrustedCertificate(
    val certificate: String,
    val trusted: Boolean
) : BaseMessage() {

    // seen1 holds one bit per property that was present in the input.
    @Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
    constructor(
        seen1: Int,
        certificate: String?,
        trusted: Boolean,
        serializationConstructorMarker: Il?
    ) : this(
        if ((seen1 and 1) == 0) throw bn(STRINGS[3]) else certificate!!,
        if ((seen1 and 2) == 0) throw bn(STRINGS[2]) else trusted
    )

    companion object {

        private val STRINGS: Array<String> = decodeStrings()

        @JvmField
        val companionInstance = AcceptUntrustedCertificateCompanion(null)

        // Element indexes follow declaration order, so the certificate is element 0 and the flag
        // element 1.
        @JvmStatic
        fun write(o: AcceptUntrustedCertificate, hd: Hd, gd: GD) {
            BaseMessage.writeBase(o, hd, gd)
            hd.a(gd, 0, o.certificate)
            hd.a(gd, 1, o.trusted)

        }

        // Fills the string table from two length-prefixed encoded segments, each with its own key.
        private fun decodeStrings(): Array<String> {
            val strings = Array(5) { "" }
            // The first segment starts at slot 0, and its returned count becomes the start of the
            // second, so the two segments share one five-slot array.
            val count = decodeSegments("", '\u0006', 43, strings, 0)
            decodeSegments("", '\u0002', 69, strings, count)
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
            // A one-char segment is XORed with 0x51 here before the positional pass in decode, so
            // it is transformed twice.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x51).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 19
                    1 -> 61
                    2 -> 127
                    3 -> 11
                    4 -> 6
                    5 -> 86
                    else -> 81
                }
                // The mask cycles through seven values by position, and each is combined with the
                // key by XOR; intern makes equal results share one instance.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
