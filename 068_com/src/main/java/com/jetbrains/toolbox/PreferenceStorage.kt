package com.jetbrains.toolbox

import java.util.Base64
import java.util.Locale
import java.util.StringTokenizer
import java.util.prefs.Preferences
import kotlin.experimental.xor

/**
 * Holds a table of strings that its initializer decodes from length-prefixed chunks, and uses it
 * to keep values in java.util.prefs user nodes. The plain put, get and remove calls resolve a node
 * under a fixed root entry of the table and then act on it. The encoded variants XOR the UTF-8
 * bytes with a repeating key built from primaryText and secondaryText, keep the result as Base64,
 * and use a node path joined from PrefixStrings entries. The same XOR applied again restores the
 * bytes, so getEncoded reverses putEncoded.
 */
public object PreferenceStorage {
    private val strings: Array<String>

    init {
        // Both loops below share these 17 slots, and ssIndex carries on from the first loop into
        // the second.
        val ss = kotlin.arrayOfNulls<String>(17)
        var ssIndex = 0
        var s = ""
        var sIndex = -1
        var sMax = s.length
        var k = 2
        // Each pass decodes a chunk of k chars. The char after it gives the next chunk's length
        // and is skipped by the increment at the top; with k = 2, chars 0..1 are decoded and the
        // length for the next chunk is read at index 2.
        while (true) {
            sIndex++

            val encoded: String = s.substring(sIndex, sIndex + k)
            val decoded: String = decodeString(7, toXorChars(encoded))

            ss[ssIndex++] = decoded
            sIndex += k
            if (sIndex >= sMax) break

            k = s[sIndex].code
        }

        s = ""
        sIndex = -1
        sMax = s.length
        k = '/'.code
        while (true) {
            sIndex++

            val encoded: String = s.substring(sIndex, sIndex + k)
            val decoded: String = decodeString(120, toXorChars(encoded))

            ss[ssIndex++] = decoded
            sIndex += k
            if (sIndex >= sMax) break

            k = s[sIndex].code
        }
        // The cast holds only if every slot was filled.
        strings = ss as Array<String>
    }

    /**
     * Declared after the init block, so the table is already filled when this runs.
     */
    val primaryText: String = buildString {
        append(strings[4])
        append(strings[10])
    }

    val secondaryText: String = buildString {
        append(strings[11])
        append(strings[7])
        append("")
        append(strings[0])
    }

    /**
     * Any failure from the node lookup, put or flush is swallowed, unlike in getValue and
     * removeValue.
     */
    fun putValue(path : String, name : String?, value : String?) {
        try {
            val node = node(path)
            node.put(name, value)
            node.flush()
        } catch (e: Exception) {
        }
    }

    fun getValue(path : String, name : String?) : String? {
        val node = node(path)
        // Returns null when the key is absent.
        return node.get(name, null)
    }

    fun removeValue(path : String, name: String?) {
        val node = node(path)
        node.remove(name)
        node.flush()
    }

    fun putEncoded(name: String?, value: String) {
        val input = value.toByteArray(Charsets.UTF_8)
        run {
            var i = 0
            val until = input.size - 1
            // Skips empty input. Otherwise i runs from 0 through until inclusive; for 3 bytes,
            // until is 2 and i takes 0, 1 and 2.
            if (until >= i) {
                do {
                    // The key byte is taken at i modulo the key length, so the key repeats, and
                    // the sequence is rebuilt for each lookup.
                    val j = keyBytes().elementAt(i % keyBytes().count())
                    val temp = input[i]
                    val xored = temp xor (j)
                    input[i] = xored
                } while (i++ != until)
            }
        }
        val encoded: ByteArray = Base64.getEncoder().encode(input)
        val result = String(encoded, Charsets.UTF_8)
        putValue(this.buildPrefix(), name, result)
    }

    /**
     * The key is the UTF-8 bytes of primaryText followed by those of secondaryText, with the empty
     * yields adding nothing.
     */
    private fun keyBytes() : Sequence<Byte> {
        return sequence {
            yield("")
            yield(primaryText)
            yield("")
            yield(secondaryText)
        }.flatMap { it.toByteArray(Charsets.UTF_8).asSequence() }
    }

    /**
     * The node path is PrefixStrings entry 1 followed by entry 2.
     */
    private fun buildPrefix() : String {
        return sequence {
            yield("")
            yield("")
            yield("")
            yield(PrefixStrings.strings[1])
            yield("")
            yield(PrefixStrings.strings[2])
        }.flatMap { it.asSequence() }.joinToString("")
    }

    fun getEncoded(name: String?): String {
        val enc = getValue(this.buildPrefix(), name)
        val encoded = Base64.getDecoder().decode(enc)
        run {
            var i = 0
            val until = encoded.size - 1
            if (until >= i) {
                do {
                    val j = keyBytes().elementAt(i % keyBytes().count())
                    val temp = encoded[i]
                    // Uses the same key positions as putEncoded, so each byte returns to its
                    // stored value.
                    val xored = temp xor (j)
                    encoded[i] = xored
                } while (i++ != until)
            }
        }
        return String(encoded, Charsets.UTF_8)
    }

    fun removeKey(name: String?) {
        val prefix = this.buildPrefix()
        removeValue(prefix, name)
    }

    private fun node(path: String) : Preferences {
        val roots = ApplicationHandler.flowGuard()
        var node = Preferences.userRoot().node(strings[14])
        // An empty delimiter set leaves the whole path as one token.
        val tokenizer = StringTokenizer(path, "")
        while (tokenizer.hasMoreTokens()) {
            val t = tokenizer.nextToken()
            node = node.node(t.lowercase(Locale.getDefault()))
            // When flowGuard returns a non-null value, the loop stops after the first token.
            if (roots != null) break
        }
        return node
    }

    private fun toXorChars(s: String): CharArray {
        val res: CharArray = s.toCharArray()
        // Only one-char chunks get their first char XORed with 0x50 before decoding.
        if (res.size < 2) {
            val x = res[0]
            val y = (x.code xor 0x50).toChar()
            res[0] = y
        }
        return res
    }

    private fun decodeString(k: Int, a: CharArray): String {

        // Decode in-place.
        a.forEachIndexed { it, char ->
            val d : Int = when (it % 7) {
                0 -> 101
                1 -> 7
                2 -> 48
                3 -> 103
                4 -> 70
                5 -> 85
                else -> 80
            }

            // Each char is XORed with k combined with a value picked by its position modulo 7.
            a[it] = (char.code xor (k xor d)).toChar()
        }

        // Intern the result.
        val s = String(a)
        return s.intern()
    }

}
