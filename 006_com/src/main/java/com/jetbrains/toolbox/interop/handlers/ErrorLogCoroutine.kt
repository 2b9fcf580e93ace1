/*
 * Logs a possibly null Throwable, then emits Unit on the NativeGuiContext's error signal, in that
 * order within the caller's coroutine. The log message is the second entry of a companion table
 * that the init block fills once, when the class loads, by splitting a packed string into
 * length-prefixed chunks and decoding each one.
 */
package com.jetbrains.toolbox.interop.handlers

import com.jetbrains.toolbox.NativeGuiContext
import org.tinylog.kotlin.Logger

class ErrorLogCoroutine(private val error: Throwable?, private val manager: NativeGuiContext) {
    suspend operator fun invoke() {
        Logger.b(error, strings[1])
        manager.errorSignal().emit(Unit)
    }

    companion object {
        private val strings: Array<String> = Array(3) { "" }
        private fun toKeyChars(s: String) = s.toCharArray().apply { if (this.size < 2) this[0] = (this[0].code xor 118).toChar() }
        /**
         * Each char is XORed with the seed, 70 from init, and with one of seven constants picked
         * by idx % 7, so index 7 reuses the constant of index 0.
         */
        private fun decodeStrings(i: Int, chars: CharArray) = chars.run { var v = i; for (idx in 0 until this.size) this[idx] = ((this[idx].code xor v) xor when(idx % 7) { 0 -> 117; 1 -> 119; 2 -> 98; 3 -> 68; 4 -> 16; 5 -> 34; else -> 118 }).toChar(); String(this).intern() }

        // Each entry of the packed table is prefixed by its length, except the first one, which is 47 chars long.
        init {
            var index = 0
            val packed = ""
            val length = packed.length
            var chunkLength = '/'
            var offset = -1
            while (true) {
                ++offset
                strings[index++] = decodeStrings(70, toKeyChars(packed.substring(offset, offset + chunkLength.code)))
                offset += chunkLength.code
                if (offset >= length) break
                chunkLength = packed[offset]
            }
        }
    }
}
