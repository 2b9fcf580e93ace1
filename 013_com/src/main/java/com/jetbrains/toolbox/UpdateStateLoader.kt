/*
 * Loads the current update state and hands it to the callback. It asks the updater whether it can
 * run and logs which branch is taken. The downloader is then asked to fetch either with
 * ActionEvent.BEFORE_DOWNLOAD or with no argument. Any Throwable raised along the way is logged
 * with its message and replaced by a null result, so a failure still reaches the callback, as
 * null.
 */
package com.jetbrains.toolbox

import org.tinylog.Za.ZVk
import kotlin.jvm.internal.Lambda

internal class UpdateStateLoader(private val outer: UpdateScheduler2, private val callback: (EntryCatalog?) -> Unit) :
    Lambda<Unit>(0), () -> Unit {
    override operator fun invoke() {
        try {
            val canUpdate = UpdateScheduler2.getUpdater(outer).canRun(true)
            val updateState: EntryCatalog?
            if (canUpdate) {
                ZVk.Zd.Zd(messages[1])
                updateState = UpdateScheduler2.getDownloader(outer).fetch(ActionEvent.BEFORE_DOWNLOAD)
            } else {
                ZVk.Zd.Zd(messages[0])
                updateState = UpdateScheduler2.getDownloader(outer).fetch()
            }
            // The callback runs inside the try, so an exception it throws is caught as well, and
            // the callback is then called again with null.
            callback(updateState)
        } catch (e: Throwable) {
            // The log text is messages[2] followed by e.message, which appends the text null when
            // the throwable has no message.
            ZVk.Zd.Zc(e, messages[2] + e.message)
            callback(null)
        }
    }

    companion object {
        // Decodes the obfuscated message table.
        private val messages: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            var chunk = '4'.code
            var index = -1
            while (true) {
                index++
                result[count++] = decode(70, unmask(data.substring(index, index + chunk)))
                index += chunk
                if (index >= length) {
                    break
                }
                chunk = data[index].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character chunks are changed, by xor with 0x3f.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key xor a mask cycling every 7 positions; with key 70,
         * position 0 uses 70 xor 55 = 113. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 55
                    1 -> 82
                    2 -> 5
                    3 -> 127
                    4 -> 81
                    5 -> 24
                    else -> 63
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i += 1
            }
            return String(chars).intern()
        }
    }
}
