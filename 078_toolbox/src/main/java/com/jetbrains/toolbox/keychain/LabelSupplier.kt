/*
 * Supplies native memory holding one fixed string, decoded once when the companion is initialized
 * and passed to stringPointer on every invoke. The private constructor makes the shared instance
 * the only supplier.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

// Shared supplier of native memory holding a constant string
internal class LabelSupplier private constructor() : Function0<CloseableMemory> {
    override fun invoke(): CloseableMemory {
        return stringPointer(attributeName)
    }

    companion object {
        val instance: LabelSupplier = LabelSupplier()
        private val attributeName: String = decode(111, prepare(""))

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            // Only a single-character input gets this extra XOR with a constant before decode;
            // longer inputs pass through unchanged.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x4b).toChar()
            }
            return cs
        }

        // Reverses the per-position XOR mask of an obfuscated string
        private fun decode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // The mask repeats every 7 positions, so index 8 reuses the mask chosen for index
                // 1.
                val mask = when (index % 7) {
                    0 -> 68
                    1 -> 109
                    2 -> 21
                    3 -> 39
                    4 -> 103
                    5 -> 14
                    else -> 75
                }
                // XOR undoes itself, so applying key xor mask restores each character in place.
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
