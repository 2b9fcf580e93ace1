/*
 * Holds the three argument lists used for a first install, for later installs and for uninstall as
 * a serializable data class. The secondary constructor receives the lists together with a bit mask
 * from the deserializer and insists that all three bits are set. writeSelf writes the lists as
 * elements 0, 1 and 2, each with a Gt built from Hv.b. toString and the constructor's errors draw
 * fixed text from lookupStrings, which is built once from two encoded blocks by the same slice,
 * prepareChars and unmask steps used in the serializer file.
 */
package com.jetbrains.toolbox.serialization

import c.b.FA
import c.b.Fz
import c.b.b.FL
import c.b.bm
import c.b.c.Gl
import c.b.d.Gt
import c.b.d.Ht
import c.b.d.Hv

@FA
data class InstallArguments(
    @Fz("first_install_arguments") val firstInstallArguments: List<String>,
    @Fz("subsequent_install_arguments") val subsequentInstallArguments: List<String>,
    @Fz("uninstall_arguments") val uninstallArguments: List<String>
    ) {
    // Used by the serializer: each bit of seen1 marks an element that was read.
    constructor(
        seen1: Int,
        firstInstallArguments: List<String>?,
        subsequentInstallArguments: List<String>?,
        uninstallArguments: List<String>?,
        serializationConstructorMarker: Ht?
    ) : this(
        if ((seen1 and 1) == 0) throw bm(lookupStrings[4]) else firstInstallArguments!!,
        if ((seen1 and 2) == 0) throw bm(lookupStrings[1]) else subsequentInstallArguments!!,
        if ((seen1 and 4) == 0) throw bm(lookupStrings[7]) else uninstallArguments!!
    )

    override fun toString(): String =
        lookupStrings[2] + firstInstallArguments + lookupStrings[8] + subsequentInstallArguments +
            lookupStrings[5] + uninstallArguments + ""

    companion object {
        private val lookupStrings: Array<String> = decodeLookupStrings()

        @JvmStatic
        fun writeSelf(self: InstallArguments, output: Gl, serialDesc: FL) {
            // The same index and Gt(Hv.b) pairs are passed by InstallArgumentsSerializer when it
            // reads, so the order must stay 0, 1, 2.
            output.a(serialDesc, 0, Gt(Hv.b), self.firstInstallArguments)
            output.a(serialDesc, 1, Gt(Hv.b), self.subsequentInstallArguments)
            output.a(serialDesc, 2, Gt(Hv.b), self.uninstallArguments)
        }

        // Rebuilds the string table from two encoded blocks; after the first entry of a block,
        // each entry is preceded by a char holding its length.
        @Suppress("UNCHECKED_CAST")
        private fun decodeLookupStrings(): Array<String> {
            // Nine slots hold one entry per slice; this class reads entries 1, 2, 4, 5, 7 and 8.
            val table = arrayOfNulls<String>(9)
            var count = 0
            var data = ""
            var length = "".length
            // The first block uses slice width 10 and key 102; the second block, set below, uses
            // width 19 and key 42.
            var chunk = 10
            var pos = -1
            var key = 102
            var lastBlock = false
            while (true) {
                pos++
                table[count++] = unmask(key, prepareChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastBlock) break
                data = ""
                length = "".length
                chunk = 19
                pos = -1
                key = 42
                lastBlock = true
            }
            return table as Array<String>
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-char slice is xored with 0x5b here before unmask runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Example: index 3 picks mask 52, so with key 102 the char is xored with 102 xor
                // 52 = 82.
                val mask = when (index % 7) {
                    0 -> 108
                    1 -> 36
                    2 -> 95
                    3 -> 52
                    4 -> 117
                    5 -> 106
                    else -> 91
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
