/*
 * Supplies a fixed service-name string as native memory. The name is built once, when the object
 * initializes, by XOR-ing literal characters. Each invoke wraps it through stringPointer into a
 * CloseableMemory.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

internal object ServiceNameSupplier : () -> CloseableMemory {
    /**
     * Computed only once, so repeated invoke calls share one interned string.
     */
    private val serviceName: String = decryptString(19, toXorChars(""))

    override fun invoke(): CloseableMemory {
        return stringPointer(serviceName)
    }

    @JvmStatic
    private fun toXorChars(s: String): CharArray {
        val garbage = s.toCharArray()
        if (garbage.size < 2) garbage[0] = (garbage[0].code xor 54).toChar()
        return garbage
    }

    @JvmStatic
    private fun decryptString(i: Int, garbage: CharArray): String {
        for (z in garbage.indices) {
            val c = garbage[z]
            val i1 = when (z % 7) {
                0 -> 6
                1 -> 87
                2 -> 88
                3 -> 79
                4 -> 76
                5 -> 86
                else -> 54
            }
            // The mask repeats with period seven: position z uses i XOR the table value for z mod
            // 7, so position 8 matches position 1.
            garbage[z] = (c.code xor (i xor i1)).toChar()
        }

        return String(garbage).intern()
    }
}
