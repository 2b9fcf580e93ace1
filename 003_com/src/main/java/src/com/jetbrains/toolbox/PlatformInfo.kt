/*
 * Works out an OS name and an OS details string once, when the object first initializes, taking
 * text from a string table it builds itself, from FileUtils on Linux and from two system
 * properties on Windows and Mac. decodeStrings runs first in init because both values pick entries
 * from its table.
 */
package com.jetbrains.toolbox

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object PlatformInfo {

    val osName: String
    val osDetails: String
    val initialized = AtomicBoolean(false)

    init {
        val ss = decodeStrings()
        // The checks run in order Linux, Windows, Mac, and any other OS gets the fallback entry.
        osName = if (OsType.isLinux()) ss[10] else if (OsType.isWindows()) ss[1] else if (OsType.isMac()) ss[3] else ss[7]
        osDetails = if (OsType.isLinux()) {
            val k = FileUtils.getInstance()
            "${ss[8]}${k.getName().lowercase(Locale.getDefault())} ${k.getVersion()}".trim()
        } else if (OsType.isWindows() || OsType.isMac()) {
            "${System.getProperty(ss[5])} ${System.getProperty(ss[2])}"
        } else {
            ss[9]
        }
    }

    // The string table is stored in two segments, each chunk prefixed by its length
    private fun decodeStrings(): Array<String> {
        val ss = Array(11) { "" }
        var index = 0
        var data = ""
        var chunk = 53
        var pos = -1
        var key = 103
        var lastSegment = false
        while (true) {
            pos++
            ss[index++] = decode(key, prepare(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < data.length) {
                // The char after each chunk holds the length of the next chunk as its code.
                chunk = data[pos].code
                continue
            }
            if (lastSegment)
                break
            data = ""
            chunk = 7
            pos = -1
            key = 48
            lastSegment = true
        }
        return ss
    }

    private fun prepare(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2)
            // A single-char chunk gets an extra XOR with 0x4d before decode.
            cs[0] = (cs[0].code xor 0x4d).toChar()
        return cs
    }

    private fun decode(key: Int, cs: CharArray): String {
        for (i in cs.indices) {
            val mask = when (i % 7) {
                0 -> 50
                1 -> 93
                2 -> 114
                3 -> 29
                4 -> 59
                5 -> 27
                else -> 77
            }
            // Each char is XORed with key XOR a mask that cycles over seven values, e.g. at i = 8
            // (8 % 7 = 1) with key 103 the char is XORed with 103 xor 93 = 58.
            cs[i] = (cs[i].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }

}
