/*
 * Fills a builder with two entries: the stored request goes under one key, and a snapshot of the
 * manager's runtime settings goes under another. The keys come from a three-entry string table
 * that the companion builds once, when the class loads. decodeAll cuts a packed string into pieces
 * whose lengths are given by prefix characters, and decode XORs each character with a cycling
 * mask.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ConfigureSettingsLambda(
    private val manager: ActionManager,
    private val request: fR
) : (fR) -> Unit {

    override fun invoke(builder: fR) {
        configureSettings(builder)
    }

    fun configureSettings(builder: fR) {
        builder.c(strings[1], request)
        // The settings are read when the function is invoked, not when it is built, so each call
        // stores a fresh snapshot.
        builder.a(strings[0], manager.runtimeSettings.snapshot().value())
    }

    companion object {
        private val strings: Array<String> = decodeAll()

        // Decodes the obfuscated string table.
        private fun decodeAll(): Array<String> {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            var chunk = 21
            var pos = -1
            // The first piece has no length prefix and uses the initial chunk of 21. Each later
            // piece starts right after the character that gives its length. The loop ends once the
            // position reaches the end of the data.
            while (true) {
                // pos starts at -1, so the increment lands on 0 for the first piece and steps past
                // the length character for each later piece.
                pos++
                result[count++] = decode(64, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = data[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-character piece gets this extra XOR with 4; longer pieces pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters and is combined with the key, so each
                // character is XORed with key xor mask; for key 64 at index 0 that is 64 xor 32 =
                // 96.
                val mask = when (index % 7) {
                    0 -> 32
                    1 -> 104
                    2 -> 71
                    3 -> 48
                    4 -> 93
                    5 -> 36
                    else -> 4
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
