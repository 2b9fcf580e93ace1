/*
 * Drops a property from the SettingsFile passed to invoke. Its name is the second entry of a
 * two-slot table. The init block fills that table once by slicing a source string into
 * length-prefixed chunks, unmasking each chunk and decoding it with key 40. It runs before invoke
 * can reach messages.
 */
package com.jetbrains.toolbox

object CloseDialogAction : (SettingsFile) -> Unit {

    private val messages: Array<String>

    private fun unmask(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor '\u0005'.code).toChar()
        }
        return cs
    }

    // Decodes one entry of the string table with the given key
    private fun decode(key: Int, cs: CharArray): String {
        var index = 0
        while (index < cs.size) {
            val ch = cs[index]
            val salt = when (index % 7) {
                0 -> 'd'
                1 -> '6'
                2 -> 'v'
                3 -> '\n'
                4 -> 'e'
                5 -> '\b'
                else -> '\u0005'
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
        var chunk = 6
        var pos = -1
        while (true) {
            pos++
            val chars = unmask(s.substring(pos, pos + chunk))
            val decoded = decode(40, chars)
            ss[i++] = decoded
            pos += chunk
            if (pos >= length) {
                break
            }
            chunk = s[pos].code
        }
        messages = ss
    }

    override fun invoke(q: SettingsFile) {

        closeDialog(q)
    }

    private fun closeDialog(q: SettingsFile) {

        // Index 1 is used here. A table sized 2 needs the loop to have run twice, so it has to
        // have read one length character.
        q.removeProperty(messages[1])
    }
}
