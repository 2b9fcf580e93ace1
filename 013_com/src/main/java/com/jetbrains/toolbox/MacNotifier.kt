/*
 * Implements ToolboxLogger by sending debug and warning messages to postNotification and ignoring
 * events and durations. postNotification works through Foundation interop. It creates an object
 * from class strings[1] and passes it two string values. It then hands that object to an object
 * obtained from class strings[12], and last invokes strings[10] on it. The class and selector
 * names come from a string table decoded once at class load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation
import kotlin.text.StringsKt

class MacNotifier : ToolboxLogger {
    override fun logDebug(message: String) = postNotification(message)
    override fun logEvent(info: PackageInfo) {}
    override fun logDuration(duration: Long) {}
    override fun logWarning(message: String) = postNotification(message)

    private fun postNotification(message: String) {
        val className = strings[1]
        val clazz = Foundation.getClass(className)
        val notification = Foundation.invoke(clazz, strings[9])
        Foundation.invoke(notification, strings[5], Foundation.nsString(strings[3]))
        // The second value is the message after passing through StringsKt.Za with strings[6]; the
        // first value is a fixed table string.
        val body = StringsKt.Za(message, "", strings[6], false, 4, null)
        Foundation.invoke(notification, strings[2], Foundation.nsString(body))
        
        val centerClass = Foundation.getClass(strings[12])
        val center = Foundation.invoke(centerClass, strings[4])
        Foundation.invoke(center, strings[0], notification)
        
        // Invoked last, after the object has been handed to the center object.
        Foundation.invoke(notification, strings[10])
    }

    companion object {
        // String table, decoded once when the class is loaded.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(13).also { table ->
            val next = unpack(table, 0, "", 20, 84)
            // Starts at the index the first pass returned, so both passes fill the same 13-slot
            // table.
            unpack(table, next, "", 8, 119)
        } as Array<String>

        // Splits a blob into length-prefixed chunks and decodes each into the table.
        private fun unpack(table: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                table[index++] = decode(key, toChars(blob.substring(position, position + length)))
                position += length
                if (position >= blob.length) return index
                length = blob[position].code
                position++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        /**
         * Uses the same scheme as ConfigConverter's decoder, but with its own seven masks and a
         * single-char XOR of 5 in toChars.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 108
                    1 -> 41
                    2 -> 9
                    3 -> 56
                    4 -> 34
                    5 -> 3
                    else -> 5
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
