/*
 * Removes one property from the SettingsFile passed to invoke. The property name is the first
 * entry of a string table, which init builds once when the object is first used. Init cuts chunks
 * from a source string and runs each chunk through unmask and then decode. So messages is complete
 * before invoke can read it.
 */
package com.jetbrains.toolbox

object ClearSelectionAction : (SettingsFile) -> Unit {

    private val messages: Array<String>

    /**
     * Only a chunk of exactly one character is altered here: that character is xored with the code
     * of '7'. Longer chunks go to decode unchanged.
     */
    private fun unmask(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor '7'.code).toChar()
        }
        return cs
    }

    // Decodes one entry of the string table with the given key
    private fun decode(key: Int, cs: CharArray): String {
        var index = 0
        while (index < cs.size) {
            val ch = cs[index]
            val salt = when (index % 7) {
                0 -> '\t'
                1 -> 'x'
                2 -> 'P'
                3 -> 'X'
                4 -> '.'
                5 -> '2'
                else -> '7'
            }
            // The salt repeats every 7 positions, so index 9 takes the salt of index 2. Xoring
            // with key xor salt undoes itself, so the same routine both encodes and decodes.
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
        var chunk = 17
        var pos = -1
        while (true) {
            pos++
            val chars = unmask(s.substring(pos, pos + chunk))
            val decoded = decode(63, chars)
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

        clearSelection(q)
    }

    private fun clearSelection(q: SettingsFile) {

        q.removeProperty(messages[0])
    }
}
