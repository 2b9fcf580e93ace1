/*
 * Maps raw signature strings to short hash keys and keeps the parsed content under those keys.
 * lookupKey hashes its input through DigestFunction and memoises the result in hashes. The first
 * time a key appears, it parses the input with a pattern taken from the decoded table. It then
 * stores a ByteContent built from the Base64-decoded group 2 and the text of group 1. getSignature
 * reads back by that key, so it returns null until lookupKey has been called with a matching
 * string.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object SignatureCache {
    private val strings: Array<String> = decodeStrings()

    // Builds the string table from two encoded blocks, each part prefixed by its length
    private fun decodeStrings(): Array<String> {
        val parts = arrayOfNulls<String>(6)
        var count = 0
        var data = ""
        var length = data.length
        var partLength = 24
        var offset = -1
        var key = 30
        var lastBlock = false
        while (true) {
            offset++
            parts[count++] = decrypt(key, scramble(data.substring(offset, offset + partLength)))
            offset += partLength
            if (offset < length) {
                partLength = data[offset].code
                continue
            }
            if (lastBlock) {
                break
            }
            data = ""
            length = data.length
            partLength = 7
            offset = -1
            key = 21
            lastBlock = true
        }
        @Suppress("UNCHECKED_CAST")
        return parts as Array<String>
    }

    private fun scramble(s: String): CharArray {
        val p = s.toCharArray()
        if (p.size < 2) {
            p[0] = (p[0].code xor 0x2b).toChar()
        }
        return p
    }

    private fun decrypt(key: Int, p: CharArray): String {
        for (i in p.indices) {
            val mask = when (i % 7) {
                0 -> 0x2f
                1 -> 0x50
                2 -> 0x47
                3 -> 0x35
                4 -> 0x77
                5 -> 0x6d
                else -> 0x2b
            }
            p[i] = (p[i].code xor (key xor mask)).toChar()
        }
        return String(p).intern()
    }

    /**
     * The pattern is compiled once from table entry 0 and must define at least two groups for
     * lookupKey.
     */
    private val pattern = Pattern.compile(strings[0])

    private val hashes: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * Maps a digest key to parsed content; an entry exists only for inputs that fully matched the
     * pattern.
     */
    private val signatures: MutableMap<String, ByteContent> = ConcurrentHashMap()
    fun getSignature(str: String): ByteContent? {
        return signatures[str]
    }

    fun lookupKey(str: String): String {
        if (str.isEmpty()) {
            // Empty input is neither hashed nor stored.
            return ""
        }
        val str2 = hashKey(str)
        // The check and the put are separate steps, so two threads can both parse the same string;
        // each stores values derived from that same input.
        if (!signatures.containsKey(str2)) {
            val matcher = pattern.matcher(str)
            // matches() needs the whole string to fit. On no match nothing is stored, but the key
            // is still returned.
            if (matcher.matches()) {
                // Base64.getDecoder throws IllegalArgumentException if group 2 is not valid
                // Base64, and the exception leaves lookupKey.
                val decode: ByteArray = Base64.getDecoder().decode(matcher.group(2))
                val group: String = matcher.group(1)
                signatures[str2] = ByteContent(decode, group)
            }
        }
        return str2
    }

    private fun hashKey(str: String): String {
        // The function is built for this exact string, so its value belongs to this key;
        // computeIfAbsent runs it only for a string not yet in hashes.
        return hashes.computeIfAbsent(str, DigestFunction(str))
    }
}
