/*
 * A SettingsFile edit that copies the contents of a file into a property. Invoke reads the whole
 * file through AppUpdater.fileToString and stores the text under the name held in the second entry
 * of a two-entry table. The companion's init decodes that table once with key 41, so the name is
 * fixed for every FileWriter2 instance, and only the file varies.
 */
package com.jetbrains.toolbox

import java.io.File

class FileWriter2(private val file: File) : (SettingsFile) -> Unit {

    companion object {
        private val messages: Array<String>

        private fun unmask(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // The sole character of a one-character chunk is xored with the code of '9'.
                cs[0] = (cs[0].code xor '9'.code).toChar()
            }
            return cs
        }

        // Decodes one entry of the string table with the given key
        private fun decode(key: Int, cs: CharArray): String {
            var index = 0
            while (index < cs.size) {
                val ch = cs[index]
                val salt = when (index % 7) {
                    0 -> 'O'
                    1 -> '['
                    2 -> 'C'
                    3 -> '\r'
                    4 -> 'W'
                    5 -> 'Y'
                    else -> '9'
                }
                cs[index] = (ch.code xor (key xor salt.code)).toChar()
                index++
            }
            return String(cs).intern()
        }

        init {
            val ss = Array(2) { "" }
            var i = 0
            val s = ""
            val length = s.length
            var chunk = 2
            var pos = -1
            while (true) {
                pos++
                val substring = s.substring(pos, pos + chunk)
                val chars = unmask(substring)
                val decoded = decode(41, chars)
                ss[i++] = decoded
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = s[pos].code
            }
            messages = ss
        }
    }

    override fun invoke(q: SettingsFile) {

        writeFile(q)
    }

    private fun writeFile(q: SettingsFile) {

        // The file is read on each invoke, so the property receives whatever the file holds at
        // that moment, not at construction.
        val processorConfigFlags = AppUpdater.fileToString(file)

        // setProperty gets the file text exactly as fileToString returned it; this code does no
        // trimming or checks.
        q.setProperty(messages[1], processorConfigFlags)
    }
}
