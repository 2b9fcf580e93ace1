/*
 * Computes the top-level dataDir once, when the file's class is initialized. It decodes a
 * five-entry string table in two passes, then joins those strings onto a base folder. On macOS
 * four entries are nested under the home directory; on other systems one entry is placed under the
 * roaming directory.
 */
package com.jetbrains.toolbox

import java.io.File

val dataDir: File = run {
    // Decodes the packed string table.
    val ss = arrayOfNulls<String>(5)
    var count = 0
    var source = ""
    var partLength = 4
    var pos = -1
    var key = 117
    var secondPass = false
    // Each segment starts one char after the previous length char. For example, with partLength 4
    // and pos -1, pos becomes 0, chars 0 to 3 are decoded, and pos lands on 4, where the next
    // segment's length is read.
    while (true) {
        pos++
        ss[count++] = decodeString(key, prepareChars(source.substring(pos, pos + partLength)))
        pos += partLength
        if (pos < source.length) {
            partLength = source[pos].code
            continue
        }
        // The second pass restarts with its own source, first length and key, and the loop exits
        // once that pass runs out of source.
        if (secondPass) break
        source = ""
        partLength = 9
        pos = -1
        key = 120
        secondPass = true
    }
    val strings = ss as Array<String>
    if (OperatingSystem.isMac()) {
        resolveChild(
            resolveChild(
                resolveChild(
                    resolveChild(
                        AppPaths.instance.homeDir, strings[2]
                    ), strings[0]
                ), strings[3]
            ), strings[1]
        )
    } else {
        resolveChild(AppPaths.instance.roamingDir, strings[4])
    }
}

/**
 * Only one-char segments get this extra XOR before the per-index decoding.
 */
private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x63).toChar()
    }
    return chars
}

/**
 * XORs each char with key combined with a mask picked by index modulo 7, so chars at positions 0
 * and 7 share a mask.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 92
            1 -> 98
            2 -> 29
            3 -> 22
            4 -> 30
            5 -> 126
            else -> 99
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
