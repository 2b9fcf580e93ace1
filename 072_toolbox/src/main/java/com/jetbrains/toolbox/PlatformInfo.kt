package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean

object PlatformInfo {
    val osName: String
    val systemInfo: String
    lateinit var reportSent: AtomicBoolean
        private set

    init {
        val strings = decodeStrings()

        // The first platform check that matches wins, and an unrecognised OS gets strings[9].
        osName = when {
            CurrentPlatform.isLinux() -> strings[3]
            CurrentPlatform.isMac() -> strings[4]
            CurrentPlatform.isWindows() -> strings[6]
            else -> strings[9]
        }

        systemInfo = if (CurrentPlatform.isLinux()) {
            // On Linux, the strings[5] prefix is joined with the lowercased name and the version
            // of FileUtils.instance, and the outer whitespace is trimmed.
            FileUtils.instance.let { (strings[5] + "${it.name.toLowerCase()} ${it.version}").trim() }
        } else {
            // On Mac and Windows, two system properties are joined by a space, and a missing
            // property appears as "null".
            if (CurrentPlatform.isMac() || CurrentPlatform.isWindows()) "${System.getProperty(strings[8])} ${System.getProperty(strings[7])}" else strings[2]
        }
        reportSent = AtomicBoolean(false)
    }

    // Rebuilds the string table from two encoded blocks; every entry after the first of a block is preceded by its length
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(11)
        var count = 0
        val blocks = arrayOf(Triple("", 53, 56), Triple("", 7, 65))
        for ((data, firstLength, key) in blocks) {
            var length = firstLength
            var start = 0
            while (true) {
                result[count++] = decode(key, unmask(data.substring(start, start + length)))
                start += length
                if (start >= data.length) break
                length = data[start].code
                start++
            }
        }
        return result as Array<String>
    }

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only one-character slices get this extra xor before decode.
            chars[0] = (chars[0].code xor 0x73).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 70
                1 -> 115
                2 -> 59
                3 -> 37
                4 -> 41
                5 -> 7
                else -> 115
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
