/*
 * On invocation, it asks UpdateScheduler2 to run its post-check for the owning scheduler with the
 * LICENSE_INFO_CHANGED event, ignoring the Unit argument.
 */
package com.jetbrains.toolbox

private class LicenseChangeNotifier(private val outer: UpdateScheduler2) : Function1<Unit, Unit> {
    override fun invoke(unit: Unit) {
        UpdateScheduler2.invokePostCheck(outer, ActionEvent.LICENSE_INFO_CHANGED)
    }

    private companion object {
        private val key = decodeString(123, decodeChars(""))

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            // A single-character input gets an extra XOR with 37 before the positional pass.
            if (cs.size < 2) cs[0] = (cs[0].code xor 37).toChar()
            return cs
        }

        private fun decodeString(salt: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val c = chars[i].code
                // At position 6 the mask is 123 xor 37 = 94.
                val m = when (i % 7) { 0 -> 57; 1 -> 77; 2 -> 54; 3 -> 25; 4 -> 55; 5 -> 99; else -> 37 }
                chars[i] = (c xor (salt xor m)).toChar()
            }
            return String(chars).intern()
        }
    }
}
