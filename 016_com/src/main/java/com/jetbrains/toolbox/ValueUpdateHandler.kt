/*
 * Stores the map produced by toMap on the certificate info in the controller, under the first
 * entry of this class's decoded table. toMap is called afresh on each call, so the stored value
 * reflects the argument as passed at that time.
 */
package com.jetbrains.toolbox

internal class ValueUpdateHandler(private val controller: ToolboxController) : (CertificateInfo) -> Unit {
    override fun invoke(args: CertificateInfo) {
        handle(args)
    }

    fun handle(args: CertificateInfo) {
        controller.putResultFor(resultKey, args.toMap())
    }

    companion object {
        private val strings = decodeStrings()

        // The encoded data holds chunks; each chunk after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            // A first length of 26 means the initial chunk spans indices 0 to 25, and the next
            // length character sits at index 26.
            var sep = '\u001a'
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(109, toChars(data.substring(pos, pos + sep.code)))
                pos += sep.code
                if (pos >= length) break
                sep = data[pos]
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Single-character chunks carry an extra mask.
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a chunk of exactly one character gets this 0x1d mask; longer chunks go straight
            // to decodeString.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, data: CharArray): String {
            for (i in data.indices) {
                data[i] = (data[i].code xor key xor when (i % 7) {
                    0 -> 88
                    1 -> 126
                    2 -> 70
                    3 -> 36
                    4 -> 92
                    5 -> 4
                    else -> 29
                }).toChar()
            }
            return String(data).intern()
        }

        private fun str(n: Int): String = strings[n]

        private val resultKey get() = str(0)
    }
}
