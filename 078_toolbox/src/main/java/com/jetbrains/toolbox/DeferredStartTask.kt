/*
 * A no-argument task that logs one fixed message and then starts a download through
 * ToolboxUpdater.invokeRunDownload, using the updater, item and force flag of the StartActionTask
 * it wraps.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class DeferredStartTask(private val outer: StartActionTask) : () -> Unit {

    override fun invoke() = process()

    fun process() {
        logMessage.let { W7.i.b(it) }
        // This line requires the ReleaseGuard given to StartActionTask to also be a
        // DownloadCallback, because otherwise the cast throws ClassCastException.
        ToolboxUpdater.invokeRunDownload(outer.updater, outer.callback as DownloadCallback, outer.item, outer.force)
    }

    companion object {
        /**
         * logMessage is decoded once, when the companion object is initialised, so each process
         * call reuses the same interned string.
         */
        private val logMessage = decode(41, toMaskedChars(""))

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x42).toChar()
            return chars
        }

        // Decodes an encoded string with the given key.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 51
                    1 -> 11
                    2 -> 23
                    3 -> 31
                    4 -> 51
                    5 -> 2
                    else -> 66
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return chars.concatToString().intern()
        }
    }
}
