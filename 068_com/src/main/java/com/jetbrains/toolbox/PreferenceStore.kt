/*
 * Keeps string values in the user Preferences tree and offers an encoded form that XORs the bytes
 * with a repeating key and then Base64-encodes them. Every read, write or removal finds its node
 * through node(), which starts at a root name taken from the decoded strings table. putEncoded,
 * getDecoded and removeKey all use the path built by joinedKey(). Because putEncoded and
 * getDecoded apply the same XOR, one restores what the other wrote as long as the key and the
 * guard result stay the same.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.Locale
import java.util.StringTokenizer
import java.util.prefs.Preferences

/**
 * Generic store for values kept in the user preferences, optionally XOR- and Base64-encoded
 */
object PreferenceStore {
    fun set(path: String, key: String?, value: String?) {
        // Write and flush failures are silently dropped, so callers cannot tell whether the value
        // was stored.
        try {

            val p = node(path)
            p.put(key, value)
            p.flush()
        } catch (e: Exception) {
        }
    }

    fun get(path: String, key: String?): String? {
        val p = node(path)
        // Returns null when the key is absent.
        return p[key, null]

    }

    fun remove(path: String, key: String?) {
        val p = node(path)
        p.remove(key)
        // Unlike set, any failure here propagates to the caller.
        p.flush()
    }

    private fun node(path: String): Preferences {
        val rootForJavaVersion: String = strings[1]
        // A non-null value stops the walk after the first segment
        val segmentsWithJavaVersion: String? = ApplicationManagerImpl.guardValue()

        var node: Preferences = Preferences.userRoot().node(rootForJavaVersion)
        // With an empty delimiter set, the tokenizer yields the whole path as one token, so a
        // non-empty path adds a single lowercased child node.
        val st = StringTokenizer(path, "")
        while (st.hasMoreTokens()) {
            val nodeT = st.nextToken()
            node = node.node(nodeT.lowercase(Locale.getDefault()))
            if (segmentsWithJavaVersion != null) {
                break
            }
        }
        return node
    }

    fun removeKey(key: String?) {
        remove(joinedKey(), key)
    }

    fun putEncoded(key: String?, value: String) {
        // A non-null value stops the encoding after the first byte
        val guard: String? = ApplicationManagerImpl.guardValue()
        var valueChar = value.toByteArray()
        for (i in valueChar.indices) {
            // Key bytes repeat cyclically: with a 4-byte key, value byte 5 is XORed with key byte
            // 1.
            var xb = (valueChar[i].toInt() xor keyBytes().elementAt(i % keyBytes().count()).toInt()).toByte()
            valueChar[i] = xb
            if (guard != null) {
                break
            }
        }
        valueChar = Base64.getEncoder().encode(valueChar)
        set(joinedKey(), key, String(valueChar))
    }

    fun getDecoded(key: String?): String {
        val encodedValue = get(joinedKey(), key)
        // A non-null value stops the decoding after the first byte
        val guard: String? = ApplicationManagerImpl.guardValue()
        var valueChar = Base64.getDecoder().decode(encodedValue)
        for (i in valueChar.indices) {
            var xb = (valueChar[i].toInt() xor keyBytes().elementAt(i % keyBytes().count()).toInt()).toByte()
            valueChar[i] = xb
            if (guard != null) {
                break
            }
        }
        // Text is rebuilt with the platform default charset, the same one toByteArray used in
        // putEncoded.
        return String(valueChar)

    }

    fun getRootNodeName(): String {
        return rootNode
    }

    fun getValueNodeName(): String {
        return valueNode
    }

    private val strings: Array<String> =
        (decodeStrings("", 2, 106, 0x48, intArrayOf(67, 108, 45, 20, 14, 118, 72)) +
            decodeStrings("", '/'.code, 75, 0x48, intArrayOf(67, 108, 45, 20, 14, 118, 72))).toTypedArray()
    private val keyPathStrings: Array<String> =
        decodeStrings("", 2, 76, 0x14, intArrayOf(94, 90, 76, 116, 125, 36, 20)).toTypedArray()
    private val rootNode = strings[8] + strings[0]
    private val valueNode = strings[13] + strings[16] + "" + strings[5]

    private fun keyBytes(): Sequence<Byte> {
        return sequence {
            yield("KEY_PLACEHOLDER")
        }.flatMap { it.toByteArray().asSequence() }

    }

    /**
     * Joins keyPathStrings entries 0 and 1 into the node path shared by all encoded entries.
     */
    private fun joinedKey(): String {
        return sequence {
            yield("")
            yield("")
            yield("")
            yield(keyPathStrings[0])
            yield("")
            yield(keyPathStrings[1])
        }.flatMap { it.asSequence() }.joinToString("")

    }

    // Reads length-prefixed entries from the blob and XOR-unmasks each one
    private fun decodeStrings(blob: String, firstLength: Int, key: Int, shortMask: Int, mask: IntArray): List<String> {
        val result = ArrayList<String>()
        var length = firstLength
        var index = -1
        while (true) {
            // Moves past the length character that precedes every entry after the first; for the
            // first entry it just moves from -1 to 0.
            index++
            val chars = blob.substring(index, index + length).toCharArray()
            if (chars.size < 2) {
                // One-character entries get an extra XOR with shortMask before the general
                // unmasking.
                chars[0] = (chars[0].code xor shortMask).toChar()
            }
            for (j in chars.indices) {
                // Each character is XORed with key combined with a mask value that cycles every
                // seven positions.
                chars[j] = (chars[j].code xor (key xor mask[j % 7])).toChar()
            }
            result.add(String(chars).intern())
            index += length
            if (index >= blob.length) {
                break
            }
            // The character right after an entry holds the length of the next entry.
            length = blob[index].code
        }
        return result
    }
}
