/*
 * Exposes the Win32 GetACP call through a JNA stdcall binding loaded with Unicode options;
 * decryptString decodes the library name when the companion initializes.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import kotlin.rP
import org.jetbrains.annotations.NotNull

/**
 * Utility wrapper for the Win32 NLS function [GetACP]
 */
internal interface Win32Nls : StdCallLibrary {
    @rP
    fun GetACP(): Int

    companion object {
        /**
         * When the load yields null, an inline stub is used instead, and its GetACP returns 0.
         */
        @NotNull
        val INSTANCE: Win32Nls = Native.load(decryptString(41, decodeChars("")), Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS) ?: object : Win32Nls {
            @rP
            override fun GetACP(): Int {
                return 0
            }
        }

        // Applies the extra mask used for single-character constants
        private fun decodeChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // The extra 0x3 mask touches only one-character chunks.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x3).toChar()
            return chars
        }

        // Decodes a packed string constant with the given key
        private fun decryptString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The key is XORed with a table value chosen by index mod 7, so the mask repeats
                // every seven characters, and because XOR undoes itself, the same pass both
                // encodes and decodes.
                chars[index] = (chars[index].code xor (key xor when (index % 7) {
                    0 -> 41
                    1 -> 8
                    2 -> 81
                    3 -> 29
                    4 -> 40
                    5 -> 22
                    else -> 3
                })).toChar()
            }
            return String(chars).intern()
        }
    }

}
