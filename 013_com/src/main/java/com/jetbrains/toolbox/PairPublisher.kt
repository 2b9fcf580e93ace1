/*
 * Publishes a PathPair to an ActionHandler. On each call the pair is split into its two parts and
 * sent under an action name, with each part stored under its own key. The names and keys come from
 * a companion array that two masked blocks fill once, with chunk lengths read from the block
 * itself and characters unmasked by XOR.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class PairPublisher(private val handler: ActionHandler) : Lambda<Unit>(1), Function1<PathPair, Unit> {

    companion object {
        private val decodedStrings: Array<String> = buildDecodedStrings()

        // Each block holds length-prefixed chunks that are decoded with the block's key.
        private fun buildDecodedStrings(): Array<String> {
            val result = Array(4) { "" }
            var index = 0
            var encoded = ""
            var cursor = 0
            var size = 4
            while (true) {
                // The first block starts with a 4-character chunk decoded with key 21; every later
                // chunk length comes from the character that follows the previous chunk.
                result[index++] = decodeString(21, toXorChars(encoded.substring(cursor, cursor + size)))
                cursor += size
                if (cursor >= encoded.length) {
                    break
                }
                size = encoded[cursor++].code
            }
            encoded = ""
            cursor = 0
            size = 27
            while (true) {
                result[index++] = decodeString(107, toXorChars(encoded.substring(cursor, cursor + size)))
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
            // A chunk of one character gets an extra XOR with 0x56 before decodeString applies the
            // per-position mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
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
                    index % 7 == 0 -> 47
                    index % 7 == 1 -> 11
                    index % 7 == 2 -> 96
                    index % 7 == 3 -> 52
                    index % 7 == 4 -> 8
                    index % 7 == 5 -> 89
                    else -> 86
                }
                // The mask is key xor label, with the label picked by index mod 7; for example,
                // key 107 at index 8 uses label 11, the same as index 1.
                chunk[index] = (chunk[index].code xor (xor xor label)).toChar()
                index++
            }
        }
    }

    override fun invoke(pair: PathPair) {
        val (first, second) = pair
        ActionHandler.sendToHandler(
            handler,
            decodedStrings[2],
            objectOf(decodedStrings[3] to first, decodedStrings[0] to second)
        )
    }
}
