/*
 * Calls a loader as a no-argument function and turns any Throwable it throws into a log entry and
 * a null result, so callers get either the loaded value or null. The log text joins fixed pieces
 * from an encoded table, built once in the companion object, with the owner's config description,
 * the loader's name and the exception message.
 */
package com.jetbrains.toolbox.http

import d.KT
import org.tinylog.kotlin.Logger

internal class GuardedLoader(private val owner: UpdateRequestCoroutine, private val loader: KT, private val name: String) : () -> d.LM? {
    operator override fun invoke(): d.LM? {
        return load()
    }

    fun load(): d.LM? {
        return try {
            loader.a()
        } catch (ex: Throwable) {
            // Table pieces 0, 1 and 2 alternate with the config description, the name and the
            // exception text. A null ex.message is rendered as the word null by string
            // concatenation.
            val message = messages[0] + RequestHelper.toDescription(owner.config) + messages[1] + name + messages[2] + ex.message
            Logger.a { message }
            // The same message is passed a second time, this call also receiving the Throwable.
            org.tinylog.kotlin.Logger.a(ex) { message }
            null
        }
    }

    companion object {
        // string table, stored as length-prefixed encoded chunks
        private val messages: Array<String?> = run {
            val table = arrayOfNulls<String>(3)
            var index = 0
            val source = ""
            val length = source.length
            var chunk = '\u0004'
            var offset = -1
            while (true) {
                offset++
                table[index++] = unscramble(107, toChars(source.substring(offset, offset + chunk.code)))
                offset += chunk.code
                if (offset >= length) break
                // The character after each chunk holds the next chunk's length as its code.
                chunk = source[offset]
            }
            table
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with a fixed constant before the general
                // pass.
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                val mask = when (pos % 7) {
                    0 -> 97
                    1 -> 50
                    2 -> 36
                    3 -> 18
                    4 -> 48
                    5 -> 28
                    else -> 74
                }
                // Each character is XORed with key XOR a mask that repeats every 7 positions, so
                // applying the same pass again restores the input.
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
