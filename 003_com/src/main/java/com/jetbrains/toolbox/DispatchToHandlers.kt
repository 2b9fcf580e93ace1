/*
 * Looks up the state for entry in BaseState.store and, if there is none, logs entry and stops.
 * Otherwise it logs the state's signed request and offers the state to the handlers from
 * handler.resolve() in order. The first handler whose handle returns true gets process, and the
 * dispatch ends there. Each instance is bound to one entry and runs as a () -> Unit. Log prefixes
 * come from the companion's stringTable.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

internal class DispatchToHandlers(private val handler: DeepLinkHandler2, private val entry: fR) :
    () -> Unit {
    override fun invoke() {
        dispatch()
    }

    fun dispatch() {
        // The buffer is read once, before the loop. It only controls how many handlers are tried.
        val buffer = InstalledApp.getBuffer()
        val info = BaseState.store.findState(entry)
        // With no stored state nothing reaches the handlers; the missing entry is logged through
        // d.
        if (info == null) {
            W7.i.d(stringTable[1] + entry)
            return
        }
        val state = info
        W7.i.b(stringTable[0] + state.getSignedRequest())
        // The loop variable shadows the constructor property handler, so inside the loop handler
        // means each resolved item.
        for (handler in handler.resolve()) {
            // The comparison with true means any result other than true moves on to the next
            // handler.
            if (true == handler.handle(state)) {
                handler.process(state)
                return
            }
            // If getBuffer returned null, only the first handler is ever tried. For example, with
            // three resolved handlers where the first declines, the loop stops after one.
            if (buffer == null) break
        }
    }

    companion object {
        private val stringTable: Array<String>
        private fun decodeChars(s: String): CharArray {
            val result = s.toCharArray()
            if (result.size < 2) {
                result[0] = (result[0].code xor 27).toChar()
            }
            return result
        }

        /**
         * XORs each char in place with key xor a value picked by index mod 7. The decoded string
         * is interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            var i = -1
            var k = key
            var j = 0
            while (j < chars.size) {
                i = j % 7
                chars[j] = (chars[j].code xor (k xor (when (i) {
                    0 -> 56
                    1 -> 77
                    2 -> 44
                    3 -> 110
                    4 -> 21
                    5 -> 47
                    else -> 27
                }))).toChar()
                j++
            }
            return String(chars).intern()
        }

        // Decodes the packed source chunk by chunk; each further chunk length is the character before it.
        init {
            val arrayOfString = arrayOf("", "")
            val str1 = ""
            val j = str1.length
            var k = 0
            var m = 23
            var n = -1
            while (true) {
                n++
                val str2 = str1.substring(n, n + m)
                // All chunks are decoded with key 1.
                arrayOfString[k++] = decodeString(1, decodeChars(str2))
                n += m
                if (n >= j) break
                m = str1[n].code
            }
            stringTable = arrayOfString
        }
    }
}
