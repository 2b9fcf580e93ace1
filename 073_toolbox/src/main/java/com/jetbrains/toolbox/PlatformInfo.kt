/*
 * Works out a platform name and a longer platform description once, as top-level values, when the
 * file class initializes. Both take their text from the string table. The table comes from two
 * keyed segments: each segment is split into entries by length chars, and each entry is
 * XOR-decoded. `strings` is declared first because Kotlin initializes top-level properties in
 * declaration order, so `platformName` and `platformDetails` can read it.
 */
package com.jetbrains.toolbox

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

// Encrypted string table, decoded once when the file class is loaded.
private val strings: Array<String> = decodeTable()

/**
 * The branches are tested in order, and any OS that is not Linux, Mac or Windows gets the fallback
 * entry.
 */
val platformName: String =
    if (OperatingSystem.isLinux()) strings[5]
    else if (OperatingSystem.isMac()) strings[0]
    else if (OperatingSystem.isWindows()) strings[6]
    else strings[4]

val platformDetails: String =
    if (OperatingSystem.isLinux()) {
        // The Linux form is the name, a slash, the lowercased release key, a space and the release
        // value, trimmed at both ends.
        val osRelease = FileUtils.getOsRelease()
        "$platformName/${osRelease.key.lowercase(Locale.getDefault())} ${osRelease.value}".trim()
    } else if (OperatingSystem.isMac() || OperatingSystem.isWindows()) {
        "$platformName ${System.getProperty(strings[1])}"
    } else {
        platformName
    }

val initialized = AtomicBoolean(false)

private fun decodeTable(): Array<String> {
    // The capacity of 8 is only a sizing hint, and the list grows past it if needed.
    val table = ArrayList<String>(8)
    readSegment(table, "", 8, 61)
    readSegment(table, "", 7, 93)
    return table.toTypedArray()
}

// Each entry is preceded by a char holding its length; the first length is given separately.
private fun readSegment(out: MutableList<String>, data: String, firstLength: Int, key: Int) {
    // `pos` starts at -1 so the first `pos++` lands on 0. Every later `pos++` skips the length
    // char that sits before the next entry.
    var pos = -1
    var length = firstLength
    while (true) {
        pos++
        out.add(decodeString(key, prepareChars(data.substring(pos, pos + length))))
        // For example, with `firstLength` 8 the entry spans 0..7 and `pos` becomes 8, the next
        // length char. The loop stops once `pos` reaches the end of `data`.
        pos += length
        if (pos >= data.length) {
            return
        }
        length = data[pos].code
    }
}

private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only entries of a single char get this extra XOR with 0x61 before the normal decoding.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x61).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every 7 chars and is XORed with the segment key. For example, at i=0
        // with key 61: 13 xor 61 = 48.
        val mask = when (i % 7) {
            0 -> 13
            1 -> 84
            2 -> 90
            3 -> 4
            4 -> 78
            5 -> 76
            else -> 97
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // `intern()` hands back the JVM's canonical instance of the decoded text.
    return String(chars).intern()
}
