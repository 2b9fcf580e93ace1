package com.jetbrains.toolbox

import java.io.File

internal class PathConfigurator(private val basePath: String?) : (ConfigFile) -> Unit {
    override fun invoke(properties: ConfigFile) {
        writePaths(properties)
    }

    fun writePaths(properties: ConfigFile) {
        val flags = BranchFlags.current()
        // A null base path is treated as an empty string, so trim and b always run on a non-null
        // value.
        val bind = (basePath ?: "").trim().b("")
        // No base path: drop the entries
        if (bind.isEmpty()) {
            properties.remove(messages[0])
            properties.remove(messages[8])
            properties.remove(messages[4])
            properties.remove(messages[5])
            // With an empty base path but non-null flags, execution falls through, and the puts
            // below run with an empty prefix, so each path is only its suffix.
            if (flags == null) return
        }

        properties.put(messages[6], PathHelper.resolveFile(File("$bind${messages[12]}")))
        properties.put(messages[3], PathHelper.resolveFile(File("$bind${messages[11]}")))
        properties.put(messages[2], PathHelper.resolveFile(File("$bind${messages[9]}")))
        properties.put(messages[1], PathHelper.resolveFile(File("$bind${messages[10]}")))
    }

    companion object {
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Strings shorter than two chars get an extra XOR on the first char
            if (chars.size < 2) chars[0] = (chars[0].code xor '6'.code).toChar()
            return chars
        }

        private fun decodeString(cipher: Int, xorChars: CharArray): String {
            val keys = intArrayOf(21, 84, 44, 34, 84, 40, 54)
            for (i in xorChars.indices) {
                val xor = keys[i % keys.size] xor cipher
                xorChars[i] = (xorChars[i].code xor xor).toChar()
            }
            return String(xorChars).intern()
        }
        private val messages: Array<String> = run {
            // The fourteen slots are filled in order, first block then second block, with count as
            // the running index.
            val decoded = Array(14) { "" }
            var count = 0
            // Two blocks of chunks, each chunk preceded by its length stored as a char
            var data = ""
            var chunkLength = 0x10
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = decodeString(1, toXorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= data.length) break
                // The char after each chunk gives the next chunk's length; pos then points at that
                // char, and the pos++ at the loop top skips it.
                chunkLength = data[pos].code
            }
            data = ""
            chunkLength = 7
            pos = -1
            while (true) {
                pos++
                decoded[count++] = decodeString(34, toXorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= data.length) break
                chunkLength = data[pos].code
            }
            decoded
        }
    }
}
