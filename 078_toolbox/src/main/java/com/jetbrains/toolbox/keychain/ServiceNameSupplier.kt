/*
 * Supplies native memory holding one fixed string through a shared instance. The string is decoded
 * once at companion initialization, and each invoke hands it to stringPointer.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

// Shared supplier of native memory holding a constant string
internal class ServiceNameSupplier private constructor() : Function0<CloseableMemory> {
    override fun invoke(): CloseableMemory {
        return stringPointer(label)
    }

    companion object {
        val instance: ServiceNameSupplier = ServiceNameSupplier()
        private val label: String = decode(16, prepare(""))

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            // Inputs of one character get an extra XOR with a constant; longer inputs skip this
            // step.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x47).toChar()
            }
            return cs
        }

        // Reverses the per-position XOR mask of an obfuscated string
        private fun decode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // The mask cycles with period 7, so index 7 uses the same mask as index 0.
                val mask = when (index % 7) {
                    0 -> 13
                    1 -> 13
                    2 -> 3
                    3 -> 59
                    4 -> 56
                    5 -> 15
                    else -> 71
                }
                // Because XOR reverses itself, the key combined with the positional mask restores
                // the character in place.
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
