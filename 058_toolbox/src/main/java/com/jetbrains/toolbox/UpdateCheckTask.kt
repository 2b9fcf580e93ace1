/*
 * Fetches catalog entries and reports them to a callback, passing null when anything fails. The
 * provider's fetch result picks the path: true fetches entries for the before-download trigger,
 * false uses the default argument. Each path logs its own message first. Log texts come from a
 * companion table decoded once, from length-prefixed chunks of a packed string XORed with a
 * seven-step key mixed with seed 31.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class UpdateCheckTask(
    private val coordinator: UpdateCoordinator,
    private val callback: (CatalogSnapshot?) -> Unit
) : () -> Unit {

    override fun invoke() = checkUpdate()

    fun checkUpdate() {
        try {
            val entries = if (coordinator.provider.fetchData(true)) {
                W7.i.b(messages[2])
                coordinator.installer.fetchEntries(UpdateTrigger.BEFORE_DOWNLOAD)
            } else {
                W7.i.b(messages[1])
                coordinator.installer.fetchEntries()
            }

            callback(entries)
        } catch (e: Throwable) {
            W7.i.d(e, messages[0] + e.message)
            callback(null)
        }
    }

    private companion object {

        private val messages: Array<String>

        // Splits the packed table into length-prefixed chunks and decodes each one.
        init {
            val decoded = Array(3) { "" }
            var index = 0
            val packed = ""
            val length = packed.length
            var chunkLength = '\u001a'.code
            var offset = -1
            while (true) {
                offset++
                decoded[index++] = decode(31, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            messages = decoded
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The key repeats every seven characters: position 8 uses the same key as position
                // 1, here 31 xor 64 = 95.
                val key = when (i % 7) {
                    0 -> 21
                    1 -> 64
                    2 -> 121
                    3 -> 24
                    4 -> 11
                    5 -> 48
                    else -> 38
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
