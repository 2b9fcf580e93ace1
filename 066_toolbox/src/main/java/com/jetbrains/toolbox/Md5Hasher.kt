/*
 * Acts as a property delegate that returns a separate MessageDigest for the configured algorithm
 * on every read. The prototype is created once at construction, so an unknown algorithm name fails
 * then rather than on access. Each read clones it; when cloning throws, the failure is logged and
 * a new instance is obtained from the provider instead. Log text comes from a table decoded once
 * in the companion.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

/**
 * Hands out a fresh digest on each access, cloned from a prepared instance where possible.
 */
class Md5Hasher(private val algorithm: String) {
    private val prototype: MessageDigest = MessageDigest.getInstance(algorithm)

    /**
     * The Nothing? receiver type limits this delegate to properties without an owning instance,
     * such as top-level or local ones.
     */
    operator fun getValue(thisRef: Nothing?, property: KProperty<*>): MessageDigest {
        return try {
            // The prototype is never updated here, so each clone starts in the initial state and
            // callers never share digest state.
            prototype.clone() as MessageDigest
        } catch (e: Throwable) {
            Logger.info(strings[4] + algorithm + strings[1] + e.message)
            MessageDigest.getInstance(algorithm)
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Each packed block holds length-prefixed entries; the first entry's length and the block key are given here
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(6)
            var count = 0
            // Slots fill in order across both blocks; each later entry in a block starts with a
            // char whose code is its length.
            for ((packed, firstLength, key) in listOf(Triple("", 8, 44), Triple("", 24, 81))) {
                var length = firstLength
                var start = 0
                while (true) {
                    table[count++] = decode(key, unmask(packed.substring(start, start + length)))
                    start += length
                    if (start >= packed.length) break
                    length = packed[start].code
                    start++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 73
                    1 -> 120
                    2 -> 127
                    3 -> 107
                    4 -> 48
                    5 -> 43
                    else -> 48
                }
                // Each char is XORed with the block key combined with a mask that repeats every
                // seven positions.
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
