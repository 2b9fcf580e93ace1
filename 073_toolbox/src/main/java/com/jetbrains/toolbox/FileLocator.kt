/*
 * Builds the File for a BuildInfo by joining its channel's directory with a fixed name from a
 * string table. The table is decoded once from one blob with key 61, each part led by its length.
 */
package com.jetbrains.toolbox

import java.io.File

class FileLocator {

    fun resolveFile(item: BuildInfo): File {
        val containingDir = item.channel.directory
        // This only joins the two paths; nothing on disk is created or checked.
        return File(containingDir, strings[0])
    }

    companion object {
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val blob = ""
            val blobLength = "".length
            var partLength = '\n'.code
            var offset = -1
            while (true) {
                // Offset starts at -1, so this lands on 0 first and later skips each length char.
                offset++
                result[count++] = decode(61, unmask(blob.substring(offset, offset + partLength)))
                offset += partLength
                // The loop ends once offset reaches the blob's end; otherwise the char there is
                // the next part's length.
                if (offset >= blobLength) {
                    break
                }
                partLength = blob[offset].code
            }
            result
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only parts one char long get this extra xor.
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            return chars
        }

        // Decodes one entry of the encoded string table.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 111
                    1 -> 127
                    2 -> 115
                    3 -> 4
                    4 -> 37
                    5 -> 38
                    else -> 125
                }
                // Each char is xored with key xor a mask picked by index % 7.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
