/*
 * Installs one registry item chosen by key and name, stopping with a user alert at the first
 * missing piece: the item, its segment from the state repository, or a channel for its descriptor.
 * When all three exist it hands them to manager.install; each alert and log message is built from
 * entries of a ten-entry table decoded at class load from two encoded sources with different keys.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class ItemInstallJob(
    private val manager: ApplicationManager,
    private val itemKey: String,
    private val itemName: String,
) {
    suspend fun run(progress: ProgressReporter) {
        val item = manager.applicationRegistry.updateState.findItem(itemKey, itemName)
        if (item == null) {
            manager.notifier.showAlert(strings[9])
            return
        }

        Logger.info(strings[0] + item.getDescriptor().getName())
        // A null segment ends the job with a translated alert before any channel is looked up.
        val context = item.resolveSegment(manager.stateRepository, true)
        if (context == null) {
            val message = getI18n().tr(strings[3])
            manager.notifier.showAlert(message)
            return
        }

        val descriptor = item.getDescriptor()
        // The caller's progress reporter goes to trackItem; a null channel falls through to the
        // log line and an alert naming the segment body.
        val channel = manager.channelSource.trackItem(descriptor, progress)
        if (channel != null) {
            manager.install(item, context, channel, false)
            return
        }

        val name = context.getBody().getName()
        Logger.c(strings[1] + name + strings[4])

        val message = getI18n().tr(strings[7], name)
        manager.notifier.showAlert(message)
    }

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table; the second part uses its own key.
        init {
            val decoded = arrayOfNulls<String>(10)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 15
            var index = -1
            var key = 66
            var secondPart = false
            while (true) {
                index++
                decoded[count++] = decodeString(key, decodeChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // After the first source ends, the loop restarts once on the second source with
                // chunk length 50 and key 59; the second end breaks out.
                secondPart = true
                encoded = ""
                length = encoded.length
                chunkLength = 50
                index = -1
                key = 59
            }
            strings = decoded as Array<String>
        }

        private fun decodeChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 21).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 120
                    1 -> 93
                    2 -> 39
                    3 -> 9
                    4 -> 99
                    5 -> 20
                    else -> 21
                }

                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }

            return String(chars).intern()
        }
    }
}
