/*
 * Submits an update to the settings obtained from a CertificateTrustManager, wrapping itself in an
 * ApplyPathAction so that the file, owner and name it carries travel with the update. At class
 * load, its companion decodes a two-slot string table.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class FileSettingsLambda(
    val file: File,
    val owner: CertificateTrustManager,
    val name: String,
) {
    suspend fun invokeSuspend(scope: CoroutineScope) {
        val manager = CertificateTrustManager.getSettings(owner)
        // Passing this, rather than copying fields, gives the action all three public properties
        // (file, owner and name) through one reference.
        manager.update(ApplyPathAction(this))
    }

    companion object {
        private val messages: Array<String?>

        init {
            val decoded = arrayOfNulls<String>(2)
            var index = 0
            val source = ""
            val length = "".length

            // first chunk has a fixed length, each later one is prefixed by its length
            var nextBreak = 10
            var from = -1

            while (true) {
                val to = 27
                from++
                decoded[index] = decrypt(to, prepareChars(source.substring(from, from + nextBreak)))

                index++
                from += nextBreak

                if (from >= length) break

                // The code of a length character sets the next chunk size, so one char can
                // describe a chunk up to 65535 chars long.
                nextBreak = source[from].code
            }
            messages = decoded
        }

        private fun prepareChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x31).toChar()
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
                when (pos % 7) {
                    0 -> codeKey = 88
                    1 -> codeKey = 14
                    2 -> codeKey = 97
                    3 -> codeKey = 45
                    4 -> codeKey = 93
                    5 -> codeKey = 84
                    else -> codeKey = 49
                }

                barr[pos] = (current.code xor (firstKey xor codeKey)).toChar()
                pos++
            }
            return String(barr).intern()
        }
    }
}
