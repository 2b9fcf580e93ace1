/*
 * Reports whether the process runs on macOS and Capabilities.lazyPath equals a name decoded once
 * at object initialisation; invoke and isMacTarget return the same answer.
 */
package com.jetbrains.toolbox

import com.sun.jna.Platform

internal object MacOsCheck : () -> Boolean {
    private val expectedName: String = run {
        var _xorKey = 0
        var _xorChars = charArrayOf()
        _xorKey = 0x000e
        _xorChars = toXorChars("")
        decodeString(_xorKey, _xorChars)
    }

    override fun invoke() = isMacTarget()

    fun isMacTarget(): Boolean {
        // Platform.isMac is checked first, so lazyPath is read only on a Mac.
        return Platform.isMac() && Capabilities.lazyPath == expectedName
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x003b).toChar()
        return chars
    }

    private fun decodeString(seed: Int, cs: CharArray): String {
        var xorKey = 0
        var xorChars = charArrayOf()
        // Output char i is input char i XOR-ed with seed xor the table entry for i mod 7, so the
        // key cycles every seven chars.
        while (cs.size > xorChars.size) {
            val _idx = xorChars.size
            xorKey = seed xor when (_idx % 7) {
                0 -> 0x004b
                1 -> 0x0058
                2 -> 0x002d
                3 -> 0x0020
                4 -> 0x003d
                5 -> 0x006f
                else -> 0x003b
            }
            xorChars += (cs[_idx].code xor xorKey).toChar()
        }
        return xorChars.concatToString().intern()
    }
}
