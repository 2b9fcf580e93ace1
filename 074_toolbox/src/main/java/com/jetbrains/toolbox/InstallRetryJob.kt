/*
 * Runs one background repair of a locally installed entry: it either re-runs the item's update or
 * reinstalls it, then refreshes shared state and completes the progress reporter. parent supplies
 * the manager whose state repository and download state are touched; the companion holds a private
 * string table decoded at class load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalEntry

class InstallRetryJob(
    private val parent: ItemUpdateLoopCoroutine,
    private val item: LocalEntry,
    private val context: Segment,
    private val loader: ProgressReporter,
) {
    suspend fun run() {
        try {
            // shouldRetry selects an update run keyed by the item's id with allowUnbound set;
            // otherwise the entry is reinstalled silently and fully, not download-only.
            if (item.shouldRetry()) {
                parent.manager.runItemUpdate(context, loader, item.getItem().getId(), allowUnbound = true)
            } else {
                parent.manager.reinstallItem(item, context, loader, downloadOnly = false, silentInstall = true)
            }
        } finally {
            // Runs after either branch returns or throws, so the reporter is completed even on
            // failure; an exception from the branch still propagates once finish returns.
            finish()
        }
    }

    private suspend fun finish() {
        // Items are refreshed before the reporter completes; if refreshItems throws, complete and
        // dispatchUnit are skipped.
        parent.manager.stateRepository.refreshItems()
        loader.complete()
        parent.manager.downloadState.dispatchUnit()
    }

    companion object {
        private val strings: Array<String?>

        // Decodes the obfuscated string table.
        init {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = 47
            var index = -1
            while (true) {
                index++
                decoded[count++] = decodeString(1, decodeChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) {
                    break
                }
                chunkLength = encoded[index].code
            }
            strings = decoded
        }

        private fun decodeChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 97).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 19
                    1 -> 83
                    2 -> 113
                    3 -> 125
                    4 -> 20
                    5 -> 80
                    else -> 97
                }

                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }

            return String(chars).intern()
        }
    }
}
