/*
 * Points a Settings object at a given install directory and, when the certificate store's storage
 * state has an empty location, also sets the location to a decoded constant. A non-empty location
 * is kept unchanged. The constant comes from a two-entry table built once at class load by cutting
 * packed text into length-prefixed chunks and XOR-decoding each.
 */
package com.jetbrains.toolbox

import java.io.File

internal class FileSetupAction(private val directory: File, private val certificateStore: CertificateStore, private val name: String) : (Settings) -> Unit {
    override fun invoke(settings: com.jetbrains.toolbox.Settings) {
        // Set unconditionally and before the location check, so the directory changes even when
        // the location is kept.
        settings.setInstallDir(directory)
        // An empty location string counts as unset.
        if (certificateStore.getStorage().getState().getLocation().isEmpty()) {
            settings.setLocation(strings[1])
        }
    }

    companion object {
        private val strings: Array<String>

        // Splits the packed data into length-prefixed chunks and decodes each one
        init {
            val decoded = Array(2) { "" }
            var count = 0
            val packed = ""
            val packedLength = packed.length
            var chunkLength = 2
            var offset = -1
            while (true) {
                offset += 1
                // Key 98 with mask entry 0 gives 98 xor 64 = 34 for the first char of each chunk.
                val value = decodeString(98, toXorChars(packed.substring(offset, offset + chunkLength)))
                decoded[count++] = value
                offset += chunkLength
                if (offset >= packedLength) break
                chunkLength = packed[offset].toInt()
            }
            strings = decoded
        }

        // XORs each char with the key and a seven-entry repeating mask
        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            var index = 0
            while (index < size) {
                val mask = (when (index % 7) {
                    0 -> 64
                    1 -> 63
                    2 -> 18
                    3 -> 58
                    4 -> 85
                    5 -> 108
                    else -> 66
                })
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
                index += 1
            }
            return String(chars).intern()
        }

        // Single-character strings get an extra XOR on their only char
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // This file uses 0x42 for the extra single-char XOR, matching its mask's last
                // entry.
                chars[0] = (chars[0].toInt() xor 0x42).toChar()
            }
            return chars
        }
    }
}
