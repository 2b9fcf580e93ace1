/*
 * Forwards each Change it receives straight to the ProjectListManager through dispatchChange, with
 * no filtering or state of its own. The companion holds one label, decoded at class initialization
 * with its own key and seven-step mask cycle.
 */
package com.jetbrains.toolbox

internal class ForwardHandler(private val projectListManager: ProjectListManager) : (Change) -> Unit {
    override fun invoke(change: Change) = forward(change)

    fun forward(change: Change) {
        projectListManager.dispatchChange(change)
    }
    companion object {
        private val label: String = decodeString(109, toXorChars(""))
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 124
                    1 -> 32
                    2 -> 96
                    3 -> 19
                    4 -> 54
                    5 -> 17
                    else -> 20
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
        /**
         * A single-char array gets an extra XOR with 20, the same value as the mask used at index
         * 6.
         */
        private fun toXorChars(s: String): CharArray =
            s.toCharArray().also {
                if (it.size < 2) { it[0] = (it[0].code xor 20).toChar() }
            }
    }
}
