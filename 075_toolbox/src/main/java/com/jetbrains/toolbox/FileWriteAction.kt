/*
 * Applies a settings update when invoked with a SettingsStore. It always records the given file as
 * the install directory. Only when the trust manager's configured item source is empty does it
 * also set the locale, taking it from the first entry of a private string table. That table is
 * built once, on first use of the companion, by splitting a packed string into segments and
 * decoding each one.
 */
package com.jetbrains.toolbox

import java.io.File

internal class FileWriteAction(
    private val file: File,
    private val trustManager: CertificateTrustManager,
    private val name: String
) : (SettingsStore) -> Unit {
    /**
     * Lets the instance be passed wherever a (SettingsStore) -> Unit is expected; it only
     * delegates to writeFile.
     */
    override fun invoke(settings: SettingsStore) = writeFile(settings)

    fun writeFile(settings: SettingsStore) {
        settings.setInstallDir(file)
        val source = trustManager.config.item.source
        // The install directory is set first on every call; setLocale is reached only for an empty
        // source, so with a non-empty source this method never touches the locale.
        if (source.isEmpty()) settings.setLocale(strings[0])
    }
    companion object {
        // Encrypted string table, decoded from one length-prefixed block
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val values = arrayOfNulls<String>(2)
            var index = 0
            val source = ""
            val length = source.length
            // The first segment is 8 chars; every later length is read from the char code just
            // after the previous segment, which the pre-increment of pos then skips.
            var segment = 8
            var pos = -1
            while (true) {
                pos++
                values[index++] = decodeString(87, toXorChars(source.substring(pos, pos + segment)))
                pos += segment
                if (pos >= length) break
                segment = source[pos].code
            }
            values as Array<String>
        }
        /**
         * Each char is XORed with key xor a mask picked by index % 7, so the masks repeat every
         * seven chars; index 9, for example, uses the mask for 9 % 7 = 2. The array is changed in
         * place and the result is interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 73
                    1 -> 108
                    2 -> 88
                    3 -> 121
                    4 -> 95
                    5 -> 53
                    else -> 84
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
        private fun toXorChars(s: String): CharArray {
            val c = s.toCharArray()
            // A single-char segment gets one extra XOR, with the same value as the else mask,
            // before decodeString runs.
            if (c.size < 2) c[0] = (c[0].code xor 84).toChar()
            return c
        }
    }
}
