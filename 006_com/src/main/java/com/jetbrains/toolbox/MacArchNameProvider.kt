/*
 * Picks one of two decoded strings based on the process's architecture. The first is used when the
 * arm64 flag is set or, on a Mac, when the native check reports the process as translated;
 * otherwise the second is used. Both strings are decoded once when the object is initialised,
 * using length-prefixed segments and a positional XOR key.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropMacOs

internal object MacArchNameProvider : () -> String {
    // Length-prefixed segments of the packed string, each XOR-decoded
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val packed = ""
        val result = arrayOfNulls<String>(2)
        var count = 0
        var segmentLength = 5
        var index = -1
        while (true) {
            index++
            result[count++] = decodeString(45, toXorChars(packed.substring(index, index + segmentLength)))
            index += segmentLength
            if (index >= packed.length) break
            segmentLength = packed[index].code
        }
        result as Array<String>
    }

    override fun invoke(): String {
        return resolveArch()
    }

    fun resolveArch(): String {
        // isMac is tested before the native call and && short-circuits, so NativeInteropMacOs is
        // reached only on a Mac.
        return if (Capabilities.isArm64 || (Capabilities.isMac && NativeInteropMacOs.processIsTranslated())) {
            strings[0]
        } else {
            strings[1]
        }
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-char segment gets an extra XOR with 0x1c before the positional key is applied in
        // decodeString.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x001c).toChar()
        return chars
    }

    private fun decodeString(seed: Int, cs: CharArray): String {
        var xorKey = 0
        var xorChars = charArrayOf()
        while (cs.size > xorChars.size) {
            val _idx = xorChars.size
            xorKey = seed xor when (_idx % 7) {
                0 -> 0x0035
                1 -> 0x0035
                2 -> 0x0003
                3 -> 0x0001
                4 -> 0x002a
                5 -> 0x0001
                else -> 0x001c
            }
            xorChars += (cs[_idx].code xor xorKey).toChar()
        }
        return xorChars.concatToString().intern()
    }
}
