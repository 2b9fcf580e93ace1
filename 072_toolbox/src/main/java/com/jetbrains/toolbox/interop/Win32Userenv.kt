/*
 * Binds two Windows user-environment functions through JNA: CreateEnvironmentBlock fills the
 * pointer reference with an environment block for the given token, and DestroyEnvironmentBlock
 * releases such a block. The library is loaded once in the companion object, with its name rebuilt
 * at class load by passing the text through unmask and then decode.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.f
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Userenv : StdCallLibrary {
    fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: f, inherit: Boolean): Boolean
    fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean
    companion object {
        val INSTANCE: Win32Userenv = Native.load(decode(77, unmask("")), Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)!!

        // Prepares an obfuscated string constant for decoding.
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2d).toChar()
            }
            return chars
        }

        // XOR-decodes an obfuscated string constant.
        private fun decode(seed: Int, chars: CharArray): String {
            // Each char is XORed with the seed XORed with a key that cycles by index mod 7. For
            // example, at index 8 the key is 49, so with seed 77 the char is XORed with 124.
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 77
                    1 -> 49
                    2 -> 107
                    3 -> 14
                    4 -> 33
                    5 -> 44
                    else -> 45
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
