/*
 * Handles a window-shown callback: it passes the second string table entry to W7.i.b, dispatches
 * WINDOW_SHOWN through the AppManager, then calls sendPerformanceEvent. The table is built once
 * when the companion loads, from length-prefixed chunks XOR-decoded with seed 93 and a seven-value
 * key cycle.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.AppManager
import com.jetbrains.toolbox.ToolActionLogger
import com.jetbrains.toolbox.UpdateTrigger
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

internal class WindowShownHandler(private val notifier: AppManager, private val app: ToolActionLogger) : Lambda<Unit>(1), (Unit) -> Unit {

    override fun invoke(p1: Unit) {
        showWindow(p1)
    }


    fun showWindow(value: Unit) {
        W7.i.b(strings[1])
        notifier.dispatchEvent(UpdateTrigger.WINDOW_SHOWN)
        app.sendPerformanceEvent()
    }

    companion object {
        // String table decoded once on class load from length-prefixed chunks.
        private val strings: Array<String?>

        init {
            // Only two slots are allocated, so a third chunk would index past the end of the
            // array.
            val decoded = arrayOfNulls<String>(2)
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '\u0002'
            var offset = -1
            while (true) {
                offset++
                decoded[index++] = encoded.substring(offset, offset + chunkLength.code).toXorChars().xorDecode(93)
                offset += chunkLength.code
                if (offset >= length) {
                    break
                }
                chunkLength = encoded[offset]
            }
            strings = decoded
        }

        private fun String.toXorChars(): CharArray {
            val chars = this.toCharArray()
            // One-character chunks get an extra XOR with 0x19. Longer chunks go straight to
            // xorDecode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        private fun CharArray.xorDecode(seed: Int): String {
            for (i in indices) {
                val key = when (i % 7) {
                    0 -> 27
                    1 -> 101
                    2 -> 67
                    3 -> 122
                    4 -> 127
                    5 -> 11
                    else -> 25
                }
                // Each char is XORed with the seed XOR the cycle key, rewriting the char array in
                // place before it is turned into an interned String.
                this[i] = (this[i].code xor (seed xor key)).toChar()
            }
            return String(this).intern()
        }
    }
}
