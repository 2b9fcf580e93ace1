/*
 * Reads settings from a Zga store through store.Zc, using keys from a private string table that is
 * decoded once when the companion loads. Lookups return strings, node lists or nested objects. The
 * variables map is carried along unchanged, except through withOverrides, which builds a new
 * instance.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class EnvironmentSettings(
    private val store: Zga,
    val variables: Map<String, String>
) {
    val hubPath get() = store.Zc(strings[4]).stringValueOr("")

    /**
     * For each node, one table placeholder is replaced by the canonical user home path, then
     * another by namePattern.
     */
    fun listFiles(namePattern: String) = store.Zc(strings[1]).nodeList()
        .map { it.stringValue().replace(strings[9], AppPaths.userHome.canonicalPath).replace(strings[2], namePattern) }

    fun readName() = store.Zc(strings[7]).asObject().Zc(strings[10]).stringValue()

    /**
     * The new instance shares the store; if the key is already in variables, the pair's value
     * wins.
     */
    fun withOverrides(newVariables: Pair<String, String>) = EnvironmentSettings(store, variables + newVariables)

    companion object {
        private val strings: Array<String>

        init {
            // Decodes the string table: two blocks of length-prefixed entries, each block with its own key
            val table = Array(11) { "" }
            var count = 0
            var data = ""
            var length = "".length
            var chunk = 3
            var key = 29
            var pos = -1
            var lastBlock = false
            // The char after each entry holds the next entry's length. At the end of a block, the
            // second block's length and key take over, and the loop stops after that block.
            while (true) {
                pos++
                table[count++] = decode(key, flip(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                lastBlock = true
                data = ""
                length = "".length
                chunk = 5
                key = 46
                pos = -1
            }
            strings = table
        }

        private fun flip(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-char entries get this extra xor.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 125
                    1 -> 121
                    2 -> 58
                    3 -> 108
                    4 -> 96
                    5 -> 113
                    else -> 26
                }
                // The mask repeats every seven chars, so position 7 reuses position 0's mask.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
