/*
 * Runs one update check and hands the result to a callback. If the checker's update service
 * reports itself enabled, the updater fetches in BEFORE_DOWNLOAD mode; otherwise it calls
 * fetchDefault. Any Throwable is caught and the callback receives null instead.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

private class UpdateCheckTask(
    private val checker: UpdateChecker,
    private val callback: kotlin.jvm.functions.Function1<UpdateCheckResult?, kotlin.Unit>
) : kotlin.jvm.internal.Lambda<kotlin.Unit>(0), Function0<kotlin.Unit> {

    override fun invoke() { return checkForUpdate() }

    fun checkForUpdate() {
        try {
            // isEnabled is passed true. The fetch path depends only on what it returns.
            val m = if (UpdateChecker.getUpdateService(checker).isEnabled(true)) {
                W7.i.b(strings[1])
                UpdateChecker.getUpdater(checker).fetch(UpdateCheckMode.BEFORE_DOWNLOAD)
            } else {
                W7.i.b(strings[0])
                UpdateChecker.getUpdater(checker).fetchDefault()
            }
            // If the callback itself throws here, the catch below runs and the callback is invoked
            // a second time, with null.
            callback.invoke(m)
        } catch (e: Throwable) {
            // Catching Throwable covers errors as well as exceptions, from either fetch path or
            // from the callback.
            W7.i.d(e, "${strings[2]}${e.message}")
            callback.invoke(null)
        }
    }

    companion object {
        /**
         * Three entries, with a first length of '4' (char code 52) and key 118.
         */
        private val strings: Array<String> = decodeTable("", '4', 118, 3)

        // Each entry is prefixed by its length; the first length is given separately.
        private fun decodeTable(data: String, firstLength: Char, key: Int, count: Int): Array<String> {
            val table = Array(count) { "" }
            var index = 0
            var length = firstLength.code
            var pos = -1
            while (true) {
                pos++
                table[index++] = decodeString(key, decodeChars(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    return table
                }
                length = data[pos].code
            }
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 83
                    1 -> 90
                    2 -> 51
                    3 -> 23
                    4 -> 72
                    5 -> 121
                    else -> 68
                }
                // For key 118 at index 0, the mask is 118 xor 83 = 37. The salt cycle restarts
                // every seven characters.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
