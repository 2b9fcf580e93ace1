/*
 * Shows each message or alert as a native notification through Foundation calls. It creates an
 * object from a named class, sets a fixed text and then the caller's text on it, and hands it to
 * an object obtained from a second class. A final message is then sent to the notification. Every
 * class name and message name comes from a thirteen-entry companion table, decoded by XOR in two
 * chunked blocks when the class is initialised. The table is therefore filled before any instance
 * can call deliver.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation

class NotificationSender : Notifier {

    override fun showMessage(s: String) {
        deliver(s)
    }

    override fun showAlert(s: String) {
        deliver(s)
    }

    override fun onValue(l: Long) {}

    override fun onRecord(t: LogRecord) {}

    /**
     * The steps run in a fixed order: create, fill both texts, hand off, then send the last
     * message to the same notification.
     */
    private fun deliver(s: String) {
        val notification = Foundation.invoke(
            Foundation.getClass(strings[10]),
            strings[3]
        )

        Foundation.invoke(notification, strings[1], Foundation.nsString(strings[4]))

        // Only this value varies per call: the caller's text goes through a replace with a table
        // entry and is then wrapped as an NSString.
        Foundation.invoke(notification, strings[6], Foundation.nsString(s.replace("", strings[9])))

        // The inner call gets the receiver by sending a message to the second class; the outer
        // call passes the notification to that receiver as its argument.
        Foundation.invoke(
            Foundation.invoke(
                Foundation.getClass(strings[12]),
                strings[5]
            ),
            strings[11], notification
        )

        Foundation.invoke(notification, strings[0])
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private lateinit var strings: Array<String>
        /**
         * A single-character key gets one extra XOR with this class's own constant, and longer
         * keys are left unchanged.
         */
        private fun prepareKey(s: String): CharArray {
            val key = s.toCharArray()
            if (key.size < 2) {
                key[0] = key[0].code.xor(47).toChar()
            }
            return key
        }

        /**
         * This uses the same scheme as the other tables, with different constants: the seed XOR a
         * value chosen by index modulo 7, applied in place, so index 7 reuses the value for index
         * 0.
         */
        private fun decrypt(i: Int, key: CharArray): String {
            for (j in key.indices) {
                key[j] = key[j].code.xor(i.xor(
                    when (j % 7) {
                        0 -> 107
                        1 -> 25
                        2 -> 120
                        3 -> 9
                        4 -> 101
                        5 -> 31
                        else -> 47
                    }
                )).toChar()
            }
            return String(key).intern()
        }

        init {
            // Decodes the string table from two blocks of length-prefixed chunks
            val decoded = arrayOfNulls<String>(13)
            var count = 0
            var data = ""
            var chunkLength = 7
            var index = -1
            var seed = 35
            var lastBlock = false
            // Each chunk fills the next slot, so the chunks of both blocks together must number at
            // most thirteen. The second block starts with length 20 and seed 76.
            while (true) {
                index++
                decoded[count++] = decrypt(seed, prepareKey(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < data.length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastBlock) break
                data = ""
                chunkLength = 20
                index = -1
                seed = 76
                lastBlock = true
            }
            strings = decoded as Array<String>
        }
    }
}
