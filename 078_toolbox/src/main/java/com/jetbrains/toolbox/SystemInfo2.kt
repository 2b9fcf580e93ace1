/*
 * Computes a platform name and an OS description once, from the OS checks on Charsets.instance and
 * a string table built the same way as in DependencyUtils.
 */
@file:JvmName("SystemInfo2")

package com.jetbrains.toolbox

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Top-level properties initialize in file order, so this table must stay above the properties that
 * read it.
 */
private val strings: Array<String> = decodeStrings()

/**
 * Linux is checked before Mac and Windows, and strings[1] covers any other OS.
 */
val platform = when {
    Charsets.instance.isLinux() -> strings[0]
    Charsets.instance.isMac() -> strings[9]
    Charsets.instance.isWindows() -> strings[10]
    else -> strings[1]
}

val osDescription = when {
    // Uses the lowercased name and the version from FileCopier. trim removes the trailing space
    // left when the version is empty.
    Charsets.instance.isLinux() -> {
        with(FileCopier.getInstance()) {
            "${strings[7]}${name.lowercase(Locale.getDefault())} $version".trim()
        }
    }
    // A missing system property appears as null in the template.
    Charsets.instance.isMac() || Charsets.instance.isWindows() -> {
        "${System.getProperty(strings[5])} ${System.getProperty(strings[6])}"
    }
    else -> strings[4]
}

/**
 * The private setter only stops the reference from being reassigned; callers can still change the
 * flag through set.
 */
var initialized = AtomicBoolean(false)
    private set

// Builds the string table from two encoded literals made of length-prefixed segments.
private fun decodeStrings(): Array<String> {
    // Eleven slots, filled from two literals with their own keys, in the same segment layout as
    // DependencyUtils.
    val decoded = arrayOfNulls<String>(11)
    var count = 0
    for ((literal, firstLength, key) in listOf(Triple("", 5, 101), Triple("", 8, 25))) {
        var length = firstLength
        var index = -1
        while (true) {
            index++
            decoded[count++] = decode(key, prepare(literal.substring(index, index + length)))
            index += length
            if (index >= literal.length) break
            length = literal[index].code
        }
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

private fun prepare(segment: String): CharArray {
    val chars = segment.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7b).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val salt = when (i % 7) {
            0 -> 109
            1 -> 48
            2 -> 85
            3 -> 116
            4 -> 37
            5 -> 41
            else -> 123
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
