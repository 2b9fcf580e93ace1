/*
 * Applies the InstalledTool captured at construction to each AbstractItemListener it is invoked
 * with, through setTarget.
 */
package com.jetbrains.toolbox

private class TargetApplier(private val target: InstalledTool) : Function1<AbstractItemListener, Unit> {
    override fun invoke(listener: AbstractItemListener) {
        listener.setTarget(target)
    }

    private companion object {
        private val key = decodeString(10, decodeChars(""))

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Only single-character input gets this extra XOR with 85 before the positional pass.
            if (cs.size < 2) cs[0] = (cs[0].code xor 85).toChar()
            return cs
        }

        private fun decodeString(salt: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val c = chars[i].code
                // With salt 10, position 6 is masked with 10 xor 85 = 95.
                val m = when (i % 7) { 0 -> 52; 1 -> 13; 2 -> 10; 3 -> 19; 4 -> 54; 5 -> 20; else -> 85 }
                chars[i] = (c xor (salt xor m)).toChar()
            }
            return String(chars).intern()
        }
    }
}
