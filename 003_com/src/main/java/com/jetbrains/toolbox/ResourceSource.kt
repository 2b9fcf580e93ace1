/*
 * Supplies expected checksums and length from a metadata node. The entries are the node's
 * algorithm and value list, read through ChecksumVerifier.readEntries. The size is a long read
 * under a decoded key.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * EntrySource backed by a metadata node.
 */
class ResourceSource constructor(private val resource: fR) : EntrySource {
    /**
     * Decoded once per instance at construction, using key 49.
     */
    private val entryKey = decodeString(49, xorChars(""))

    override fun entries(): List<AlgorithmValuePair> {
        return ChecksumVerifier.readEntries(resource)
    }

    override fun size(): Long {
        // verifyLength compares this directly with File.length(), so the node must hold a byte
        // count under this key.
        return resource.a(entryKey).asLong(0)
    }

    private fun xorChars(k: String): CharArray {
        val chars = k.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor '\''.code).toChar()
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        var k = key
        val len = chars.size
        for (i in 0 until len) {
            var offset: Int
            when (i % 7) {
                0 -> offset = 59
                1 -> offset = 43
                2 -> offset = 118
                3 -> offset = 95
                4 -> offset = 76
                5 -> offset = 38
                else -> offset = 39
            }
            chars[i] = (k xor chars[i].code xor offset).toChar()
        }

        return String(chars).intern()
    }
}
