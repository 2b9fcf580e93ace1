/*
 * Holds a version string, a product item and a release instant as a value object: equals and
 * hashCode both cover the same three fields in the same order. toString joins the fields with
 * fixed labels from a six-slot companion table. The table is filled once, when the companion is
 * initialized, by two unpack calls that share the slot counter.
 */
package com.jetbrains.toolbox

import java.time.Instant

class ReleaseInfo2 {
    constructor(version: String, product: Item, releaseDate: Instant) {
        this.version = version
        this.product = product
        this.releaseDate = releaseDate
    }

    override fun toString(): String {
        // Takes table slots 2, 3 and 5 as the labels placed before version, product and release
        // date.
        return "${strings[2]}${version}${strings[3]}${product}${strings[5]}${releaseDate}"
    }

    override fun hashCode(): Int {
        var result: Int = if (version != null) version.hashCode() else 0
        result = result * 31 + if (product != null) product.hashCode() else 0
        // Folds the three hashes from left to right, so hashes 1, 2 and 3 give (1*31+2)*31+3 =
        // 1026.
        result = result * 31 + if (releaseDate != null) releaseDate.hashCode() else 0
        return result
    }

    override fun equals(`obj`: Any?): Boolean {
        if (this === `obj`) {
            return true
        }
        if (`obj` !is ReleaseInfo2) {
            return false
        }
        val that: ReleaseInfo2 = `obj` as ReleaseInfo2
        // Each field check treats two nulls as equal and stops at the first mismatch, checking
        // version, then product, then release date.
        if (if (this.version != null) (this.version != that.version) else that.version != null) {
            return false
        }
        if (if (this.product != null) (this.product != that.product) else that.product != null) {
            return false
        }
        return if (this.releaseDate != null) (this.releaseDate == that.releaseDate) else that.releaseDate == null
    }

    val version: String

    val product: Item

    val releaseDate: Instant

    companion object {
        private val strings: Array<String?> = arrayOfNulls<String>(6).also { result ->
            val next = unpack("", 9, 45, result, 0)
            // Starts writing at the slot returned by the first call, so the second source
            // continues the table.
            unpack("", 4, 37, result, next)
        }

        // Splits a packed string into length-prefixed parts and decodes each part with the given key
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                into[count++] = decode(key, prepare(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return count
                }
                length = packed[pos].code
                pos++
            }
        }

        private fun prepare(part: String): CharArray {
            val chars = part.toCharArray()
            // A single-character part gets an extra xor with a fixed constant before the regular
            // decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 10
                    1 -> 95
                    2 -> 55
                    3 -> 64
                    4 -> 40
                    5 -> 91
                    else -> 58
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
