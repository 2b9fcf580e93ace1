/*
 * Turns a version into a notification by encoding two fixed texts and the major and minor numbers
 * joined by a space, then sending the result through the action handler's notifications.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativebridge.InteropBootstrap

/**
 * Sends a notification built from the given version.
 */
internal class LogEventAction(private val actionHandler: ActionHandler) : (Version2) -> Unit {

    override fun invoke(version: Version2) {
        actionHandler.notifications.send(
            InteropBootstrap.encodeText(strings[2], strings[0], "${version.major} ${version.minor}")
        )
    }

    companion object {
        private val mask = intArrayOf(35, 107, 25, 37, 9, 90, 84)

        private val strings = decodeStrings()

        // Strings are kept scrambled in a length-prefixed blob and decoded once when the class loads
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val blob = ""
            // Only the first chunk's size is given here; each later size is read from the char
            // just before that chunk, and the loop stops once the index reaches the blob's end.
            var size = '\u0006'.code
            var index = -1
            while (true) {
                index++
                result[count++] = decode(105, prepare(blob.substring(index, index + size)))
                index += size
                if (index >= blob.length) break
                size = blob[index].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-char chunks get this extra XOR before the keyed XOR below.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The key and the cycling seven-entry mask combine per position, so equal chars at
                // different positions decode differently.
                chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
