/*
 * Posts a notification through an ActionHandler each time it is invoked; the Unit argument carries
 * no data. InteropBootstrap.encodeText builds the message from two strings in a companion array
 * and an empty third argument. The array is filled once from a single masked block, split into
 * length-prefixed chunks and unmasked with key 86 and a seven-label XOR cycle.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativebridge.InteropBootstrap
import kotlin.jvm.internal.Lambda

/**
 * Takes no input of its own, so the same arguments are passed to encodeText on every call; only
 * handler is kept as state.
 */
internal class StatusNotifier(private val handler: ActionHandler) : Lambda<Unit>(1), Function1<Unit, Unit> {

    companion object {
        private val decodedStrings: Array<String> = buildDecodedStrings()

        // The block holds length-prefixed chunks that are decoded with the same key.
        private fun buildDecodedStrings(): Array<String> {
            val result = Array(3) { "" }
            var index = 0
            val encoded = ""
            var cursor = 0
            var size = 23
            while (true) {
                result[index++] = decodeString(86, toXorChars(encoded.substring(cursor, cursor + size)))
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
                chars[0] = (chars[0].code xor 0x1d).toChar()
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
                // Labels repeat every seven characters; for example, index 9 takes label 17 like
                // index 2.
                val label = when {
                    index % 7 == 0 -> 32
                    index % 7 == 1 -> 40
                    index % 7 == 2 -> 17
                    index % 7 == 3 -> 73
                    index % 7 == 4 -> 90
                    index % 7 == 5 -> 80
                    else -> 29
                }
                chunk[index] = (chunk[index].code xor (xor xor label)).toChar()
                index++
            }
        }
    }

    override fun invoke(unit: Unit) {
        handler.getNotifications().post(InteropBootstrap.encodeText(decodedStrings[0], decodedStrings[1], ""))
    }
}
