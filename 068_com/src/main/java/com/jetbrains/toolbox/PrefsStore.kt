/*
 * Stores strings in the per-user Java Preferences tree, and every read, write or removal finds its
 * node through nodeFor. putEncrypted and getEncrypted wrap putValue and getValue under the
 * keyPrefix path. The write XORs the UTF-8 bytes with a repeating key stream and then
 * Base64-encodes them, and the read undoes these steps in reverse order. The string tables are
 * unpacked once when the object is initialized, and pathPrefix, nodeName and keyPrefix are built
 * from their entries.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.Locale
import java.util.StringTokenizer
import java.util.prefs.Preferences

/** Java-Preferences-based key/value store. Values are XOR-obfuscated when stored via [putEncrypted]/[getEncrypted]. */
object PrefsStore {

    /**
     * Any index read from this table must be below its count of 17.
     */
    private val strings: Array<String> = unpack(
        17,
        listOf(Triple("", 2, 114), Triple("", 4, 21)),
        intArrayOf(99, 90, 72, 44, 22, 95, 34),
        0x22
    )

    /**
     * keyPrefix reads entries 0 and 2 of this table.
     */
    private val prefixParts: Array<String> = unpack(
        3,
        listOf(Triple("", 2, 58)),
        intArrayOf(9, 37, 99, 30, 95, 92, 40),
        0x28
    )

    val pathPrefix: String
    val nodeName: String

    /**
     * Kotlin runs initializers in declaration order, so this block sees both tables already
     * filled.
     */
    init {
        pathPrefix = strings[15] + strings[0]
        nodeName = strings[3] + strings[14] + "" + strings[13]
    }

    /**
     * Any exception, including one from nodeFor or flush, is caught here, so a failed write does
     * not reach the caller.
     */
    fun putValue(path: String, key: String?, value: String?): Unit {
        try {
            val node: Preferences = nodeFor(path)
            node.put(key, value)
            node.flush()
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Returns null when the key is absent, and unlike putValue it lets exceptions propagate.
     */
    fun getValue(path: String, key: String?): String? {
        val node: Preferences = nodeFor(path)
        return node.get(key, null)
    }

    fun removeValue(path: String, key: String?): Unit {
        val node: Preferences = nodeFor(path)
        node.remove(key)
        node.flush()
    }

    /**
     * Starts at a fixed child of userRoot and descends one child per token, lowercased with the
     * default locale, so paths that differ only in case reach the same node.
     */
    private fun nodeFor(path: String): Preferences {
        val probe: Array<ApplicationManagerImpl>? = ApplicationHandler.getManagers()
        var node: Preferences = Preferences.userRoot().node(strings[8])
        val segments: StringTokenizer = StringTokenizer(path, "")
        while (segments.hasMoreTokens()) {
            val segment: String = segments.nextToken()
            node = node.node(segment.lowercase(Locale.getDefault()))
            // only the first segment is used when the handler returns managers
            if (probe != null) break
        }
        return node
    }

    fun removeValue(key: String?): Unit {
        removeValue(keyPrefix(), key)
    }

    /**
     * Byte i is XORed with key byte i mod the key length, so with a 4-byte key, byte 5 uses key
     * byte 1.
     */
    fun putEncrypted(key: String?, value: String): Unit {
        val src: ByteArray = value.toByteArray(Charsets.UTF_8)
        for (i in src.indices) {
            val keyByte: Byte = xorKeyBytes().elementAt(i % xorKeyBytes().count())
            src[i] = (src[i].toInt().xor(keyByte.toInt())).toByte()
        }
        val encoded: ByteArray = Base64.getEncoder().encode(src)
        val encodedStr: String = String(encoded, Charsets.UTF_8)
        putValue(keyPrefix(), key, encodedStr)
    }

    /**
     * Decodes Base64 first and then applies the same XOR loop, because XOR with the same key byte
     * restores the original byte.
     */
    fun getEncrypted(key: String?): String {
        val encoded: String? = getValue(keyPrefix(), key)
        val decoded: ByteArray = Base64.getDecoder().decode(encoded)
        for (i in decoded.indices) {
            val keyByte: Byte = xorKeyBytes().elementAt(i % xorKeyBytes().count())
            decoded[i] = (decoded[i].toInt().xor(keyByte.toInt())).toByte()
        }
        return String(decoded, Charsets.UTF_8)
    }

    /**
     * Rebuilt on each call by joining the characters of the yielded parts.
     */
    private fun keyPrefix(): String =
        sequence {
            yield("")
            yield("")
            yield("")
            yield(prefixParts[0])
            yield("")
            yield(prefixParts[2])
        }.flatMap { it.asSequence() }.joinToString("")

    /**
     * Concatenates the UTF-8 bytes of each source string, and the key stream is regenerated on
     * every call.
     */
    private fun xorKeyBytes(): Sequence<Byte> =
        sequence(xorKeySourceBlock).flatMap { it.toByteArray(Charsets.UTF_8).asSequence() }

    // Decodes a table of length-prefixed, XOR-encoded strings.
    private fun unpack(
        count: Int,
        segments: List<Triple<String, Int, Int>>,
        mask: IntArray,
        singleCharXor: Int
    ): Array<String> {
        // Each segment is read as runs. The first run is firstLength characters long, and the
        // character after each run gives the length of the next run. For example, with firstLength
        // 2 and 6 characters of data, characters 0–1 form the first run, character 2 gives a
        // length of 3, and characters 3–5 form the second run.
        val out: Array<String?> = arrayOfNulls(count)
        var n = 0
        for ((data, firstLength, key) in segments) {
            var length: Int = firstLength
            var pos = 0
            while (true) {
                val chars: CharArray = data.substring(pos, pos + length).toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor singleCharXor).toChar()
                }
                for (j in chars.indices) {
                    chars[j] = (chars[j].code xor (key xor mask[j % 7])).toChar()
                }
                // n keeps counting across segments, so the entries of a later segment follow those
                // of earlier ones.
                out[n++] = String(chars).intern()
                pos += length
                if (pos >= data.length) break
                length = data[pos].code
                pos++
            }
        }
        @Suppress("UNCHECKED_CAST")
        return out as Array<String>
    }

}
