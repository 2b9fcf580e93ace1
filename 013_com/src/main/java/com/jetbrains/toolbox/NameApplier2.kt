/*
 * Forwards a string value to an ActionHandler as a keyed message. On each call it sends an action
 * name with an object that pairs one key with the handler's current settings and another key with
 * the value. The action name and keys come from a companion array built once from two masked
 * blocks. Each block is split into length-prefixed chunks and unmasked with its own XOR key.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class NameApplier2(private val handler: ActionHandler) : Lambda<Unit>(1), Function1<String, Unit> {

    companion object {
        private val decodedStrings: Array<String> = buildDecodedStrings()

        // Each block holds length-prefixed chunks that are decoded with the block's key.
        private fun buildDecodedStrings(): Array<String> {
            // Both loops write into the same array through one index, so the second block's
            // strings follow the first block's in result.
            val result = Array(4) { "" }
            var index = 0
            var encoded = ""
            var cursor = 0
            var size = 26
            while (true) {
                result[index++] = decodeString(13, toXorChars(encoded.substring(cursor, cursor + size)))
                cursor += size
                if (cursor >= encoded.length) {
                    break
                }
                // The character right after a chunk holds the next chunk's length as its char
                // code, and cursor skips past it before the next substring.
                size = encoded[cursor++].code
            }
            encoded = ""
            cursor = 0
            size = 2
            while (true) {
                result[index++] = decodeString(6, toXorChars(encoded.substring(cursor, cursor + size)))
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
                chars[0] = (chars[0].code xor 0x24).toChar()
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
                    index % 7 == 0 -> 81
                    index % 7 == 1 -> 36
                    index % 7 == 2 -> 51
                    index % 7 == 3 -> 24
                    index % 7 == 4 -> 35
                    index % 7 == 5 -> 28
                    else -> 36
                }
                chunk[index] = (chunk[index].code xor (xor xor label)).toChar()
                index++
            }
        }
    }

    override fun invoke(value: String) {
        // getSettings is called on each invoke, so every message carries the settings returned at
        // send time.
        ActionHandler.sendToHandler(
            handler,
            decodedStrings[0],
            objectOf(decodedStrings[1] to ActionHandler.getAppServices(handler).getSettings(), decodedStrings[3] to value)
        )
    }
}
