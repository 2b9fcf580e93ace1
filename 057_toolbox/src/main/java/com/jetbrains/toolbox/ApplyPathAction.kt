/*
 * Points the key store settings at the owner's file while keeping any alias already set. Invoking
 * it forwards to apply, which reads the current alias, falls back to an entry of the companion's
 * string table when that alias is absent or empty, and stores a new KeyStoreConfig. The table is
 * built once by unpack, which splits encoded text into length-prefixed chunks and decodes each one
 * through toXorChars and decodeString.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.KeyStoreConfig
import com.jetbrains.toolbox.model.ToolboxSettings
import kotlin.jvm.internal.Lambda

internal class ApplyPathAction(private val owner: FileSettingsLambda) : Lambda<Unit>(1),
    Function1<ToolboxSettings, Unit> {

    override operator fun invoke(settings: ToolboxSettings) {
        apply(settings)
    }

    fun apply(settings: ToolboxSettings) {
        // A null keyStore also yields a null alias here, so that case takes the fallback too.
        val currentAlias = settings.timing.keyStore?.alias
        val alias =
            if (currentAlias == null || currentAlias.isEmpty()) {
                strings[2]
            } else {
                currentAlias
            }
        // The whole config is replaced, so filePath always becomes the owner's absolute path, even
        // when the existing alias is kept.
        settings.timing.keyStore =
            KeyStoreConfig(
                filePath = owner.file.absolutePath,
                alias = alias
            )
    }

    companion object {
        // Encrypted string table: length-prefixed chunks, each XOR-decoded with a key and a 7-step mask.
        @Suppress("UNCHECKED_CAST")
        private val strings = run {
            val result = arrayOfNulls<String>(3)
            unpack(result, 0, "", '\u0002'.code, 1)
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
                chunkLength = encoded[offset].code
            }
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask =
                    when (index % 7) {
                        0 -> 11
                        1 -> 57
                        2 -> 93
                        3 -> 111
                        4 -> 21
                        5 -> 23
                        else -> 37
                    }
                // Each char is XORed with key xor mask; with key 1, index 0 uses 1 xor 11 = 10,
                // and index 7 reuses that same mask.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return (String(chars) as java.lang.String).intern()
        }

        private fun toXorChars(s: String): CharArray {
            return s.toCharArray().also {
                if (it.size < 2) it[0] = (it[0].code xor 0x25).toChar()
            }
        }
    }


}
