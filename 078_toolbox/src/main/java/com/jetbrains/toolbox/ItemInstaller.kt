/*
 * Handles a Checks request by forwarding the request's handle and its config to the constructor
 * callback. It first skips requests whose config is empty, and those blocked by an undetected
 * installed item with the same name from another channel. Installed items come from the
 * repository, and each outcome other than an empty config is logged through W7.i.b with fixed text
 * from the companion string table. The name property also comes from that table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

class ItemInstaller(
    private val repository: SettingsStore,
    private val callback: (Item, fR) -> Unit
) : ResponseWriter() {
    /**
     * Always table entry 5.
     */
    override val name: String
        get() = strings10[5]

    override fun onUninstall(o: Checks) {
        // The state is read once, before the loop. When it is null, the loop below stops after
        // checking the first installed item.
        val state = Checks.state()
        val handle = o.handle
        val config = handle.config
        // An empty config ends the call silently: nothing is logged and the callback is not
        // invoked.
        if (ItemUtils.isEmpty(config)) {
            return
        }
        // an installed item with the same name from another channel that is not detected blocks the request
        for (local_app in this.repository.installedItems) {
            // All three conditions must hold to block. A same-name item on the same channel, or
            // one that is detected, does not stop the request.
            if (local_app.name == o.name && local_app.channelId != o.channelId && !local_app.isDetected) {
                W7.i.b(strings10[0] + o.name)
                return
            }

            if (state == null) {
                break
            }
        }
        // The log line is written before the callback runs, and the callback runs synchronously on
        // the caller's thread.
        W7.i.b(strings10[6] + o.name + strings10[2])
        this.callback(handle, config)
        return
    }

    companion object {
        private val strings10: Array<String>

        // decodes the string table from its two encoded blocks
        init {
            // There are seven slots, filled from two blocks: key 31 with chunk 45, then key 68
            // with chunk 18.
            val decoded = arrayOfNulls<String>(7)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunk = 45
            var index = -1
            var key = 31
            var secondBlock = false
            while (true) {
                index++
                decoded[count++] = decodeString10(key, xorChars(encoded.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = encoded[index].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                encoded = ""
                length = "".length
                chunk = 18
                index = -1
                key = 68
                secondBlock = true
            }
            strings10 = decoded as Array<String>
        }

        /**
         * Only a one-character value changes, by XOR with 127.
         */
        private fun xorChars(strChared: String): CharArray {
            val charArray = strChared.toCharArray()
            return if (charArray.size < 2) {
                charArray[0] = charArray[0].code.xor(127).toChar()
                charArray
            } else {
                charArray
            }
        }

        /**
         * The when has no else branch, but i % 7 for a non-negative i is always 0 to 6, so every
         * position gets a value.
         */
        private fun decodeString10(key: Int, arr: CharArray): String {
            var i = 0
            var i2 = i
            while (i < arr.size) {
                when (i % 7) {
                    0 -> i2 = 22
                    1 -> {
                        i2 = 69
                    }
                    5 -> i2 = 38
                    6 -> i2 = 127
                    2 -> i2 = 119
                    3 -> i2 = 122
                    4 -> i2 = 52
                }
                arr[i] = arr[i].code.xor(key.xor(i2)).toChar()
                i++
            }
            return String(arr).intern()
        }
    }
}
