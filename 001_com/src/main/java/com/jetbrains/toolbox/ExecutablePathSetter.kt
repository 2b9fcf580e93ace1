/*
 * Points a launcher entry's download settings at the absolute path of the coroutine's file. It
 * keeps the current value, or falls back to a string-table entry when that value is null or empty.
 * The companion builds the table once, by splitting an encoded string into length-prefixed chunks
 * and XOR-decoding each one.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.KeyValue
import com.jetbrains.toolbox.serialization.ShellLaunchersKey

class ExecutablePathSetter(private val fileSettingsCoroutine: FileSettingsCoroutine) : (ShellLaunchersKey) -> Unit {
    
    override fun invoke(p1: ShellLaunchersKey) {
        setExecutablePath(p1)
    }

    fun setExecutablePath(shellLaunchersKey: ShellLaunchersKey) {
        val settings = shellLaunchersKey.downloadSettings.settings
        // If the settings object is null, the value is null here, and the check below treats that
        // like an empty value.
        var l = settings?.value
        if (
            l.isNullOrEmpty()
        ) {
            // The fallback is the second entry of the decoded table.
            l = messages[1]
        }
        // A new KeyValue replaces the old one instead of editing it in place.
        shellLaunchersKey.downloadSettings.settings = KeyValue(fileSettingsCoroutine.file.absolutePath, l)
    }

    companion object {
        private val messages: Array<String> = loadMessages()

        // Builds the string table from its encoded form.
        private fun loadMessages(): Array<String> {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val length = "".length
            // The first chunk length is 2; each later length is the code of the char at the chunk
            // boundary.
            var chunk = '\u0002'.code
            var pos = -1
            while (true) {
                // This skips the length char, so with pos at -1 and chunk 2 the read covers
                // indexes 0 and 1.
                pos++
                result[count++] = decode(117, prepare(encoded.substring(pos, pos + chunk)))
                // This moves to the next length char, index 2 in the example above.
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = encoded[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra XOR with 4 before decoding.
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven chars and is XORed with the key; char 7 uses mask
                // 103 again.
                val mask = when (i % 7) {
                    0 -> 103
                    1 -> 52
                    2 -> 20
                    3 -> 4
                    4 -> 83
                    5 -> 33
                    else -> 4
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
