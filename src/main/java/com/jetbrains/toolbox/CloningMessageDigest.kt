/*
 * Supplies MessageDigest objects through a property delegate. One instance is created per
 * delegate, and each read returns a clone of it, so callers get their own digest state. If cloning
 * throws, the failure is logged and a new instance is made instead. Log text comes from a string
 * table that is unpacked once when the companion object loads.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

/**
 * Property delegate that returns a clone of a cached [MessageDigest] on each access,
 * falling back to a fresh instance when cloning fails.
 */
internal class CloningMessageDigest(private val type: String) {
    /**
     * Created eagerly, so an unknown algorithm name makes the constructor throw rather than the
     * first read.
     */
    private val instance = MessageDigest.getInstance(type)

    /**
     * thisRef is Nothing?, so the delegate fits only top-level or local properties.
     */
    operator fun getValue(thisRef: Nothing?, property: KProperty<*>): MessageDigest {
        val nonNullInstance: MessageDigest = instance

        return try {
            nonNullInstance.clone() as MessageDigest
        } catch (e: Throwable) {
            Logger.info("${strings[3]}${type}${strings[1]}${e.message}")
            MessageDigest.getInstance(type)
        }
    }

    private companion object {
        private val strings: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            val result = ArrayList<String>(6)
            unpackBlock("", 8, 1, result)
            unpackBlock("", 4, 11, result)
            return result.toTypedArray()
        }

        // Each block is a run of length-prefixed entries; the first entry's length is passed in.
        private fun unpackBlock(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            // Each entry after the first takes its length from the single char just before it,
            // read as its code value.
            while (true) {
                into.add(decodeChars(key, toMaskedChars(packed.substring(start, start + length))))
                start += length
                if (start >= packed.length) {
                    return
                }
                length = packed[start].code
                start++
            }
        }

        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 87
                    1 -> 70
                    2 -> 48
                    3 -> 7
                    4 -> 34
                    5 -> 80
                    else -> 12
                }
                // Each char is XORed with the block key and a salt chosen by its position modulo
                // 7.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
