/*
 * Writes a file's formatted path into a settings file as a single option. Invoking it forwards to
 * writeFilePath, which takes the option key from a decoded string table and the value from
 * PathUtils.instance.formatPath. The table is filled once when the companion is initialized:
 * unpack walks length-prefixed chunks, toXorChars adjusts one-character chunks and decodeString
 * applies the key and a mask that repeats every seven chars.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.jvm.internal.Lambda

internal class FilePathWriter(private val file: File) : Lambda<Unit>(1), Function1<SettingsFile, Unit> {

    override operator fun invoke(settingsFile: SettingsFile) {
        writeFilePath(settingsFile)
    }

    fun writeFilePath(settingsFile: SettingsFile) {
        settingsFile.setOption(strings[0], PathUtils.instance.formatPath(file))
    }

    companion object {
        // Encrypted string table: length-prefixed chunks, each XOR-decoded with a key and a 7-step mask.
        @Suppress("UNCHECKED_CAST")
        private val strings = run {
            val result = arrayOfNulls<String>(2)
            unpack(result, 0, "", '\u0011'.code, 88)
            result as Array<String>
        }

        private fun unpack(result: Array<String?>, start: Int, encoded: String, firstLength: Int, key: Int): Int {
            var count = start
            var chunkLength = firstLength
            var offset = -1
            while (true) {
                offset++
                result[count++] = decodeString(key, toXorChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) {
                    return count
                }
                // The char right after a chunk holds the next chunk's length; the loop's offset++
                // then steps past it.
                chunkLength = encoded[offset].code
            }
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask =
                    when (index % 7) {
                        0 -> 1
                        1 -> 95
                        2 -> 113
                        3 -> 87
                        4 -> 77
                        5 -> 51
                        else -> 112
                    }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return (String(chars) as java.lang.String).intern()
        }

        private fun toXorChars(s: String): CharArray {
            return s.toCharArray().also {
                if (it.size < 2) it[0] = (it[0].code xor 0x70).toChar()
            }
        }
    }
}
