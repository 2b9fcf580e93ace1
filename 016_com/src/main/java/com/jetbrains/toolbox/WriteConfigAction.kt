/*
 * Callback that edits a State: it removes the given file and, when the settings store's CDN URL is
 * empty, also removes a section whose name is read from the companion's strings table. That table
 * is built once at class load by cutting packed data into length-prefixed chunks and XOR-unmasking
 * each chunk with key 99.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.jvm.internal.Lambda

internal class WriteConfigAction(
  private val file: File,
  private val manager: CertificateManager,
  private val name: String
) : Lambda<Unit>(1), (State) -> Unit {

    override fun invoke(state: State) {
        state.removeFile(file)
        // takeIf passes only a zero-length CDN URL, so any other URL leaves the section in place.
        manager.getSettings().getStore().getCdnUrl().takeIf { it.length == 0 }?.let { state.removeSection(strings[1]) }
    }

    companion object {
        // Decoded once at class load from a packed table of length-prefixed chunks.
        private val strings: Array<String> = run {
            // Two slots; the first chunk is 2 chars long, and each later length is the char right
            // after the previous chunk.
            val result = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            var chunk = 2
            var pos = -1
            while (true) {
                pos++
                result[count++] = decryptString(99, toXorChars(data.substring(pos, pos + chunk)))
                pos += chunk
                // The loop stops once the position reaches the end of the data.
                if (pos >= length) {
                    break
                }
                chunk = data[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-char chunks get an extra XOR with 0x41 before unmasking.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven positions; with key 99, index 0 XORs with 99 xor 121
                // = 26.
                val mask = when (index % 7) {
                    0 -> 121
                    1 -> 41
                    2 -> 110
                    3 -> 55
                    4 -> 41
                    5 -> 87
                    else -> 65
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
