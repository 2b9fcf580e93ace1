/*
 * Reloads a CertificateTrustManager each time it is invoked with a pair of ToolboxSettings. At
 * class load, its companion decodes a two-entry string table from length-prefixed chunks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal class CertificateManagerLambda(
    val manager: CertificateTrustManager,
) {
    /**
     * Neither settings value in the pair is read; every call performs the same reload of the held
     * manager.
     */
    suspend fun invokeSuspend(pair: Pair<ToolboxSettings, ToolboxSettings>) {
        CertificateTrustManager.reload(manager)
    }

    companion object {
        private val messages: Array<String?>

        init {
            val decoded = arrayOfNulls<String>(2)
            var index = 0
            val source = ""
            val length = "".length

            // first chunk has a fixed length, each later one is prefixed by its length
            var nextBreak = 47
            var from = -1

            while (true) {
                val to = 101
                from++
                decoded[index] = decrypt(to, prepareChars(source.substring(from, from + nextBreak)))

                index++
                from += nextBreak

                // The loop stops as soon as from reaches the source length, so the last chunk has
                // to end exactly at the end of the string.
                if (from >= length) break

                nextBreak = source[from].code
            }
            messages = decoded
        }

        private fun prepareChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                // Here a one-char chunk has its first char XORed with 0xe before decrypt applies
                // the positional mask.
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, barr: CharArray): String {
            val length = barr.size
            val firstKey = key
            var pos = 0

            while (pos < length) {
                val codeKey: Int
                val current = barr[pos]
                // The seven-entry cycle means positions 0, 7, 14 and so on share one table entry.
                when (pos % 7) {
                    0 -> codeKey = 68
                    1 -> codeKey = 67
                    2 -> codeKey = 116
                    3 -> codeKey = 8
                    4 -> codeKey = 100
                    5 -> codeKey = 58
                    else -> codeKey = 14
                }

                barr[pos] = (current.code xor (firstKey xor codeKey)).toChar()
                pos++
            }
            return String(barr).intern()
        }
    }
}
