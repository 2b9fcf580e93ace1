/*
 * Supplies a MessageDigest for a delegated property. Each holder makes one prototype digest for
 * the named algorithm, and each read of the property returns a fresh clone of it, so readers never
 * share digest state. Because thisRef is Nothing?, the delegate fits only properties that have no
 * receiver. Log text comes from the companion's messages array, which is built once.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.b.VX

class DigestHolder(private val algorithm: String) {
    /**
     * getInstance throws at construction if the algorithm is unknown, so a bad name fails when the
     * holder is created rather than on a read.
     */
    private val digest = MessageDigest.getInstance(algorithm)

    operator fun getValue(thisRef: Nothing?, property: KProperty<*>): MessageDigest {
        return try {
            // A clone avoids a provider lookup on each read. Some digest implementations may not
            // support clone, so the catch below handles that.
            digest.clone() as MessageDigest
        } catch (e: Throwable) {
            VX.j.b("${messages[5]}$algorithm${messages[4]}${e.message}")
            // The fallback instance is newly created, so it is just as unshared as a clone.
            MessageDigest.getInstance(algorithm)
        }
    }
    companion object {
        private val messages: Array<String> = ArrayList<String>().apply {
            unpack("", 4, 79, this)
            unpack("", 2, 10, this)
        }.toTypedArray()

        // Splits a length-prefixed packed string and decodes each part with the given key.
        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var index = -1
            var length = firstLength
            while (true) {
                index++
                out.add(decode(key, toDecodeChars(packed.substring(index, index + length))))
                index += length
                if (index >= packed.length) return
                // The character after each piece holds the next piece's length as its code. The
                // loop's index++ then steps past it.
                length = packed[index].code
            }
        }

        private fun toDecodeChars(s: String): CharArray {
            val data = s.toCharArray()
            if (data.size < 2) {
                data[0] = data[0].code.xor(98).toChar()
            }
            return data
        }

        private fun decode(i: Int, cArr: CharArray): String {
            var i2 = 0
            while (true) {
                if (cArr.size <= i2) {
                    return String(cArr).intern()
                }
                // Each character is XORed with key XOR a position value that repeats every 7
                // characters. XOR is its own inverse, so applying the same step twice restores the
                // input.
                cArr[i2] = (cArr[i2].code.xor(i.xor(when (i2 % 7) {
                    0 -> 41
                    1 -> 120
                    2 -> 34
                    3 -> 65
                    4 -> 126
                    5 -> 18
                    else -> 98
                }))).toChar()
                i2++
            }
        }
    }
}
