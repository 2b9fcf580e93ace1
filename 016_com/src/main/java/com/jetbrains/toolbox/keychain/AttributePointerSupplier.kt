/*
 * Recovers one fixed text when the object is first initialised by XOR-ing each packed char with
 * the key 120 combined with a mask that repeats every seven positions, then interns it. Each
 * invoke passes that same decoded string to stringPointer and returns the resulting
 * CloseableMemory.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.stringPointer

internal object AttributePointerSupplier : () -> CloseableMemory {
    private val constant = unpackString(120, toChars(""))
    override fun invoke(): CloseableMemory {
        return constant.stringPointer()
    }

    private fun toChars(str: String): CharArray {
        var buf = str.toCharArray()
        if (buf.size < 2) {
            // A one-char buffer has its char pre-XORed with 0x79, which is also the mask used at
            // every seventh position.
            buf[0] = (buf[0]).toInt().xor(0x79).toChar()
        }
        return buf
    }

    // Decodes a string packed with a position-dependent XOR key
    private fun unpackString(n: Int, buf: CharArray): String {
        var j = 0
        val len = buf.size
        while (j < len) {
            val c = buf[j]
            val r = when (j % 7) {
                0 -> 0xe
                1 -> 0x13
                2 -> 0xf
                3 -> 0x75
                4 -> 0x6
                5 -> 0x5b
                else -> 0x79
            }
            // For example, at j = 3 the mask is 0x75, so the char is XORed with 0x78 xor 0x75 =
            // 0x0D.
            buf[j] = (c.toInt().xor(n.xor(r))).toChar()
            ++j
        }
        return String(buf).intern()
    }
}
