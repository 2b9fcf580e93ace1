/*
 * Notifier that shows info and error messages the same way through the macOS Foundation runtime,
 * and ignores tick and progress events. deliver builds an object from a class named in the string
 * table and sets two of its properties. It hands that object to an object obtained from a second
 * class, then makes one final call on it. Every class and selector name comes from the table that
 * the companion decodes once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation

class MacNotificationSender : Notifier {

    override fun notifyInfo(message: String) {
        deliver(message)
    }

    override fun notifyError(message: String) {
        deliver(message)
    }

    override fun onTick(value: Long) {
    }

    override fun onEvent(state: ProgressState) {
    }

    /**
     * Steps run in sequence: create the object, set one property to a fixed table string and the
     * other to the transformed message, pass it to the center object, then make the last call.
     */
    private fun deliver(message: String) {
        val notificationClass = Foundation.getClass(strings[11])
        val notification = Foundation.invoke(notificationClass, strings[0])
        Foundation.invoke(notification, strings[9], Foundation.nsString(strings[3]))
        Foundation.invoke(notification, strings[10], Foundation.nsString(message.replace("", strings[12])))

        val center = Foundation.invoke(Foundation.getClass(strings[7]), strings[4])
        Foundation.invoke(center, strings[2], notification)
        Foundation.invoke(notification, strings[6])
    }

    companion object {
        private val strings = decodeTable()

// Decodes the obfuscated string table.
private fun decodeTable(): Array<String> {
    // Uses the same chunk-and-XOR scheme as ConfigListReader, here with thirteen slots. The first
    // string starts with chunk length 3 and seed 36, and the second uses length 18 and seed 35.
    val arr = Array(13) { _ -> "" }
    var idx = 0
    var s = ""
    var len = s.length
    var key = 3
    var seed = 36
    var firstPart = true
    var pos = -1
    while (true) {
        pos++
        val chars = s.substring(pos, pos + key).toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x61).toChar()
        }
        val limit = chars.size
        for (i in 0 until limit) {
            val v = chars[i].toInt()
            val m = when (i % 7) {
                0 -> 0x5f
                1 -> 0x42
                2 -> 0x2c
                3 -> 0x3e
                4 -> 0x4c
                5 -> 0x76
                else -> 0x61
            }
            chars[i] = (v xor (seed xor m)).toChar()
        }
        arr[idx++] = String(chars).intern()
        pos += key
        if (pos < len) {
            key = s[pos].toInt()
            continue
        } else if (firstPart) {
            firstPart = false
            s = ""
            len = s.length
            key = 18
            seed = 35
            pos = -1
            continue
        } else {
            break
        }
    }
    return arr
}
    }
}
