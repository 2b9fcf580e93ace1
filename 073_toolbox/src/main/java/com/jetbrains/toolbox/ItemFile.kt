/*
 * Ties a file to the patch applier that produced it, exposing it as a FileLocation whose settings
 * come from the applier's app, with a readable description of the applier's app, temporary
 * directory and patches.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import java.io.File

class ItemFile(private val patchApplier: PatchApplier, override val file: File) : FileLocation {
    /**
     * Read once at construction, so a later change of the applier's app is not reflected here.
     */
    override val settings: AppManifest = patchApplier.app.settings

    override fun toString(): String {
        return "" + strings[2] + patchApplier.app + strings[1] + patchApplier.tempDir + strings[0] + patchApplier.patches + ')'
    }

    companion object {
        // Messages are stored encoded and decoded once when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(3).also { out ->
            unpack("", 6, 48, out, 0)
        } as Array<String>

        // Splits the encoded data into length-prefixed chunks and decodes each one
        private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                out[count++] = decode(key, data.substring(pos, pos + length))
                pos += length
                if (pos >= data.length) return count
                // Each chunk after the first takes its length from the single character just
                // before it.
                length = data[pos].code
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // One-character chunks get an extra XOR before the per-position pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 110
                    1 -> 12
                    2 -> 70
                    3 -> 46
                    4 -> 122
                    5 -> 123
                    else -> 19
                }
                // Each character is XORed with the key combined with a mask that repeats every
                // seven positions, and the result is interned.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
