/*
 * Turns a config entry into a recorded event on a settings store. When invoked with a
 * SettingsStore, it looks up a key through the wrapped Zga and hands three values to recordEvent:
 * the resulting string, a second key and the enabled flag. The keys come from a companion array
 * that is filled once, on first use of the class. It is built by cutting a block into chunks and
 * unmasking each chunk's characters with a per-position XOR.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import kotlin.jvm.internal.Lambda

/**
 * Arity 1 is passed to Lambda so the object works as a one-argument function; config and enabled
 * are fixed at construction and reused on every call.
 */
internal class FlagApplier2(private val config: Zga, private val enabled: Boolean) : Lambda<Unit>(1), Function1<SettingsStore, Unit> {

    companion object {
        private val decodedStrings: Array<String> = buildDecodedStrings()

        // The block holds length-prefixed chunks that are decoded with the same key.
        private fun buildDecodedStrings(): Array<String> {
            val result = Array(3) { "" }
            var index = 0
            val encoded = ""
            var cursor = 0
            var size = 9
            while (true) {
                result[index++] = decodeString(21, toXorChars(encoded.substring(cursor, cursor + size)))
                cursor += size
                if (cursor >= encoded.length) {
                    break
                }
                size = encoded[cursor++].code
            }
            return result
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun decodeString(xor: Int, chunk: CharArray): String {
            val limit = chunk.size
            var index = 0
            while (true) {
                if (limit <= index) {
                    return String(chunk).intern()
                }
                val label = when {
                    index % 7 == 0 -> 14
                    index % 7 == 1 -> 93
                    index % 7 == 2 -> 120
                    index % 7 == 3 -> 59
                    index % 7 == 4 -> 120
                    index % 7 == 5 -> 62
                    else -> 94
                }
                // With key 21, index 7 wraps to label 14 like index 0, so the mask there is 21 xor
                // 14, which is 27.
                chunk[index] = (chunk[index].code xor (xor xor label)).toChar()
                index++
            }
        }
    }

    override fun invoke(store: SettingsStore) {
        store.recordEvent(config.Zc(decodedStrings[0]).getStringOrDefault(), decodedStrings[1], enabled)
    }
}
