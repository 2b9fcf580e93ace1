/*
 * ItemGroup pairs an AppItem with a list of LicenseDetails and gives the pair value semantics.
 * equals and hashCode both use platform and items, so groups with equal fields hash alike and
 * match in sets and map keys. toString labels the fields with entries 0 and 3 of a companion
 * table, which is decoded when the companion is first initialized.
 */
package com.jetbrains.toolbox

class ItemGroup(
    val platform: AppItem,
    val items: List<LicenseDetails>,
) {
    /**
     * Maps each item to its expiryTime and adds the values; an empty list gives 0.
     */
    fun totalSize(): Long = items.map { it.expiryTime }.sum()

    override fun toString(): String {
        return "${strings[0]}${platform}${strings[3]}${items}"
    }

    override fun hashCode(): Int {
        // Int arithmetic wraps on overflow. List.hashCode depends on order, so the same items in a
        // different order can hash differently, which agrees with the order-sensitive list
        // comparison in equals.
        return platform.hashCode().times(31)+items.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return this===other||(other is ItemGroup&&platform==other.platform&&items==other.items)
    }

    companion object {
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(0x4b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = chars[i].code.xor(when(i % 7) {
                    0 -> 0x59
                    1 -> 0x48
                    2 -> 0x17
                    3 -> 0x57
                    4 -> 0x32
                    5 -> 0x78
                    else -> 0x4b
                } xor key).toChar()
            }
            return String(chars).intern()
        }

        // Decoded string table, read from two length-prefixed sources
        private val strings = run {
            val N = 4
            val result = Array<String?>(N) { null }
            var i = 0
            var s = ""
            var p = -1
            var j = s.length
            var e = 30
            loop1@while (true) {
                var n = 50
                var end = -1
                while (true) {
                    val t = ++p
                    // The first pass reads from index 0, and after each segment p moves onto the
                    // length character of the next one; with e = 30 the segment covers indices
                    // 0..29 and the next length is at index 30.
                    val s0 = s.substring(t, t + e)
                    val s1 = decode(n, toXorChars(s0))
                    when (end) {
                        0 -> {
                            result[i++] = s1
                            p += e
                            if (p >= j) break@loop1
                            e = s[p].code
                        }
                        else -> {
                            result[i++] = s1
                            p += e
                            when {
                                p < j -> {
                                    e = s[p].code
                                    continue@loop1
                                }
                                else -> {
                                    s = ""
                                    j = s.length
                                    e = 7
                                    p = -1
                                }
                            }
                        }
                    }
                    n = 0x3b
                    end = 0
                }
            }
            result
        }

    }
}
