/*
 * Stores string values in the per-user java.util.prefs tree and round-trips some of them through a
 * repeating-key XOR followed by Base64. Every node and key name comes from a string table that
 * decodeStrings builds once when the object is initialised, and the default path comes from
 * PathNameParts. setEncrypted and getDecrypted both go through setValue and getValue under
 * joinedName(). A value written by one can therefore be read back by the other only while the key
 * bytes stay the same. nodeFor supplies the Preferences node for every read, write and remove.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.Locale
import java.util.StringTokenizer
import java.util.prefs.Preferences
import kotlin.experimental.xor

object EncryptedPreferences {

    private val strings = decodeStrings()

    val nodeName = strings[16] + strings[9]

    val keyName = strings[11] + strings[3] + "" + strings[10]

    // Preferences path used for the encrypted values
    private inline fun joinedName(): String = sequence {
        yield("")
        yield("")
        yield("")
        yield(PathNameParts.strings[0])
        yield("")
        yield(PathNameParts.strings[2])
    }.flatMap { name -> name.asSequence() }.joinToString("")

    // Key bytes the stored values are XORed with
    private inline fun byteSequence(): Sequence<Byte> = sequence {
        yield("KEY_PLACEHOLDER")
    }.flatMap { part -> part.toByteArray().asSequence() }

    /**
     * Any exception from locating the node, storing the value or flushing is caught and dropped,
     * so the caller gets no signal that the write did not persist; removeValue lets the same
     * exceptions reach its caller.
     */
    fun setValue(path: String, key: String?, value: String?) {
        try {
            val node = nodeFor(path)
            node.put(key, value)
            // flush pushes the change to the backing store straight away rather than leaving the
            // write to a later sync.
            node.flush()
        } catch (_: Exception) {
        }
    }

    fun getValue(path: String, key: String?): String? {
        return nodeFor(path).get(key, null)
    }

    fun removeValue(path: String, key: String?) {
        val node = nodeFor(path)
        node.remove(key)
        node.flush()
    }

    // Walks the path's tokens as lower-case child nodes below the root node
    private fun nodeFor(path: String): Preferences {
        val managers = ApplicationHandler.managers()
        var node = Preferences.userRoot().node(strings[0])
        // An empty delimiter set means no character splits the path, so a non-empty path becomes a
        // single token.
        val tokens = StringTokenizer(path, "")
        while (true) {
            if (!tokens.hasMoreTokens()) {
                return node
            }
            val name = tokens.nextToken().lowercase(Locale.getDefault())
            node = node.node(name)
            if (managers == null) {
                return node
            }
        }
    }

    fun removeDefault(key: String?) {
        removeValue(joinedName(), key)
    }

    // XORs the UTF-8 bytes with the key and stores them Base64-encoded
    fun setEncrypted(key: String?, value: String) {
        val data = value.toByteArray()

        for (i in data.indices) {
            // Byte i is XORed with key byte i modulo the key length; with a 4-byte key, byte 5
            // uses key byte 1.
            data[i] = data[i] xor byteSequence().elementAt(i % byteSequence().count())
        }

        val encrypted = String(Base64.getEncoder().encode(data))
        setValue(joinedName(), key, encrypted)
    }

    fun getDecrypted(key: String?): String {
        val encrypted = getValue(joinedName(), key)

        // XOR is its own inverse, so applying the same cycling key after Base64 decoding restores
        // the original UTF-8 bytes.
        val decoded = Base64.getDecoder().decode(encrypted)

        for (i in decoded.indices) {
            decoded[i] = decoded[i] xor byteSequence().elementAt(i % byteSequence().count())
        }

        return String(decoded)
    }

    /**
     * Only one-character strings get this extra XOR with 0x14, applied before decodeString's own
     * mask.
     */
    private fun charsOf(str: String) = str.toCharArray().apply {
        if (size < 2) {
            this[0] = (this[0].code xor 0x14).toChar()
        }
    }

    private fun decodeString(startVal: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val char = chars[i]
            // The mask repeats every seven characters and is combined with startVal; for character
            // 8 with key 99 the mask is 99 xor 102 = 5.
            val p2 = when (i % 7) {
                0 -> 120
                1 -> 102
                2 -> 97
                3 -> 11
                4 -> 3
                5 -> 93
                else -> 20
            }
            chars[i] = (char.code xor (startVal xor p2)).toChar()
        }
        return String(chars).intern()
    }

    // Decodes the string table from two length-prefixed blocks
    private fun decodeStrings(): Array<String> {
        var index = 0
        val strings = Array(17) { "" }
        var encrypted = "" as String

        var end = encrypted.length
        var mid = 9
        var i = -1
        var key = 99
        // Each pass decodes one segment. The character right after a segment gives the next
        // segment's length, and i++ then skips over it. When the first block runs out, the loop
        // switches to the second block with key 44 and a first length of 47. It returns once that
        // second block is also used up.
        while (true) {
            i++
            strings[index++] = decodeString(key, charsOf(encrypted.substring(i, i + mid)))
            i += mid
            if (i < end) {
                mid = encrypted.get(i).code
                continue
            }
            if (key == 44) {
                return strings
            }

            encrypted = "" as String
            end = encrypted.length
            mid = 47
            i = -1
            key = 44
        }
    }
}
