/*
 * Shows each info or error message as a macOS notification through Objective-C runtime calls made
 * via Foundation. Class and selector names come from a decoded table of thirteen entries. Both log
 * methods take the same path, and progress calls are ignored. showNotification creates an object,
 * sets two string values on it, and hands it to an object obtained from a second class. It then
 * sends the first object one final message.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation

class MacNotifier : Notifier {
    override fun logInfo(info: String) {
        showNotification(info)
    }

    override fun logError(info: String) {
        showNotification(info)
    }

    private fun showNotification(info: String) {
        // Sends a message to the class looked up by name; the object it returns is the one
        // configured below.
        val notificationId = Foundation.invoke(Foundation.getClass(strings[6]), strings[9])
        // Text arguments are wrapped with nsString so they are passed as Objective-C strings.
        Foundation.invoke(notificationId, strings[7], Foundation.nsString(strings[1]))
        Foundation.invoke(notificationId, strings[11], Foundation.nsString(info.replace("", strings[2])))

        // A second class supplies the object that receives the configured object in the next call.
        val center = Foundation.invoke(Foundation.getClass(strings[8]), strings[4]);

        Foundation.invoke(center, strings[10], notificationId);
        // This message goes to the configured object only after it has been handed over.
        Foundation.invoke(notificationId, strings[3]);
    }

    override fun setProgress(percent: Long) {
    }

    override fun setIndeterminate(status: ProgressSnapshot) {
    }

    companion object {
        // Encrypted string table: two blocks of length-prefixed chunks, each block with its own key
        private val strings: Array<String> = run {
            val decoded = Array(13) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0007'.toInt()
            var pos = -1
            var key = 61
            var secondBlock = false
            while (true) {
                // Skips the length character that precedes each chunk after the first.
                pos++
                decoded[count++] = decodeString(key, toXorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].toInt()
                    continue
                }
                // The second block starts with its own chunk length and key; decoding stops after
                // it.
                if (secondBlock) break
                data = ""
                length = data.length
                chunkLength = '\u0013'.toInt()
                pos = -1
                key = 102
                secondBlock = true
            }
            decoded
        }

        /**
         * The extra XOR applies only to single-character chunks.
         */
        private fun toXorChars(flag: String): CharArray {val s = flag.toCharArray();if (s.size < 2) {s[0] = s[0].toInt().xor(121).toChar()};return s}
        private fun decodeString(index: Int, encodedChars: CharArray): String {
            for (i in encodedChars.indices) {
                // The per-character key is the block key XORed with one of seven constants, chosen
                // by index modulo 7.
                encodedChars[i] = encodedChars[i].toInt().xor((index xor when(i % 7) { 0 -> 36; 1 -> 126; 2 -> 60; 3 -> 3;4 -> 33; 5 -> 86;6 -> 121;else -> 121}.toInt())).toChar()
            }
            return String(encodedChars).intern()
        }
    }
}
