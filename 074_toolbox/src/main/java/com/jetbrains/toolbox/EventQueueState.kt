/*
 * Picks a platform prefix from a string table according to the operating system that
 * AppEnvironment reports, then builds an agent string from that prefix plus system details. The
 * table is decoded while the object initialises, and prefix and agent both read it, so it must be
 * ready before either is computed. A separate atomic flag is exposed for shared flushing state.
 */
package com.jetbrains.toolbox

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Platform prefix and agent string for the current operating system, plus a shared flushing flag.
 */
object EventQueueState {

    /**
     * Must stay declared above prefix and agent, because Kotlin initialises object properties top
     * to bottom and both read this table.
     */
    private val strings = decodeStrings()

    /**
     * Linux is checked first, then Mac, then Windows, and any other system gets the fallback
     * entry.
     */
    val prefix: String = run {
        if (AppEnvironment.instance.isLinux()) {
            strings[6]
        } else if (AppEnvironment.instance.isMac()) {
            strings[3]
        } else if (AppEnvironment.instance.isWindows()) {
            strings[0]
        } else {
            strings[4]
        }
    }

    val agent: String = run {
        if (AppEnvironment.instance.isLinux()) {
            // Adds FileCopier.settings name, lowercased with the default locale, and its value,
            // and trim drops the trailing space if value adds nothing.
            val s = FileCopier.settings
            ("$prefix/${s.name.lowercase(Locale.getDefault())} ${s.value}").trim()
        } else if (AppEnvironment.instance.isMac() || AppEnvironment.instance.isWindows()) {
            // System.getProperty returns null for an unset key, and string concatenation then
            // appends the text null.
            prefix + " " + System.getProperty(strings[2])
        } else {
            prefix
        }
    }

    val flushing = AtomicBoolean(false)

    // The string table is stored as masked, length-prefixed chunks and unmasked once on first use.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(8)
        val next = decodeSegment("", 7, 7, result, 0)
        decodeSegment("", 5, 7, result, next)
        return result as Array<String>
    }

    /**
     * The first chunk's length comes from firstLength, and each later chunk is preceded by one
     * char whose code is its length. Returns the next free slot so a second segment can continue
     * after the first.
     */
    private fun decodeSegment(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength
        var pos = 0
        while (true) {
            out[index++] = unmask(key, data.substring(pos, pos + length).toCharArray())
            pos += length
            if (pos >= data.length) {
                return index
            }
            length = data[pos].code
            pos++
        }
    }

    /**
     * Each char is XORed with key xor a salt that repeats every seven positions, so with key 7
     * position 1 uses 7 xor 37 = 34. A one-char string is also XORed with 0x15 first.
     */
    private fun unmask(key: Int, chars: CharArray): String {
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x15).toChar()
        }
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 8
                1 -> 37
                2 -> 119
                3 -> 75
                4 -> 106
                5 -> 103
                else -> 21
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
