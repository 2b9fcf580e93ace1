/*
 * Persists an InstallConfig for each Channel as a text file inside the channel's directory,
 * decoding it with ProjectSettings2.readFormat and encoding it with writeFormat. Reads give a
 * default config when no file exists and null when anything throws. Writes skip null settings and
 * detected channels, and touch the disk only when the new text differs from the current text.
 * After a successful write, the channel is dispatched to a StateHolder whose emitter is exposed as
 * settingsFlow. Log text comes from a string table built once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.InstallConfig
import com.jetbrains.toolbox.serialization.ProjectSettings2
import java.io.File
import org.tinylog.kotlin.Logger

internal class FileSettingsStore : SettingsStore() {
    /**
     * Within this class, the only dispatch happens after a settings file is actually rewritten, so
     * subscribers hear only about real changes.
     */
    private val store = StateHolder<Channel>()
    val settingsFlow: StateFlow<Channel>
        get() = store.emitter

    /**
     * There are three outcomes: the decoded config when the file exists, a fresh InstallConfig()
     * when it is absent, and null when reading or decoding throws. SettingsStore.updateSettings
     * turns that null back into a default.
     */
    override fun readSettings(channel: Channel): InstallConfig? {
        return try {
            val settingsFile = settingsFile(channel)
            if (settingsFile.exists()) {
                ProjectSettings2.readFormat.decodeFromString(
                    InstallConfig.serializer(),
                    settingsFile.readText()
                )
            } else {
                InstallConfig()
            }
        } catch (e: Throwable) {
            Logger.b(strings[1] + strings[8] + e.message)
            null
        }
    }

    override suspend fun writeSettings(channel: Channel, settings: InstallConfig?) {
        if (settings == null) {
            Logger.c(strings[3])
            return
        }
        // Settings for a detected channel are never written; the call logs and returns.
        if (channel.detected) {
            Logger.c(strings[2])
            return
        }
        val settingsFile = settingsFile(channel)
        // A missing file is compared against a fixed table entry instead of disk contents.
        val before = if (settingsFile.exists()) settingsFile.readText() else strings[7]
        // Encoding sits outside the try, so an encoding failure reaches the caller, while a failed
        // write is only logged.
        val toWrite = ProjectSettings2.writeFormat.encodeToString(InstallConfig.serializer(), settings)
        // Identical text is skipped, which avoids a rewrite and keeps settingsFlow from emitting.
        if (before != toWrite) {
            try {
                settingsFile.writeText(toWrite)
                Logger.info(strings[10] + settingsFile.canonicalPath)
                Logger.info(strings[12] + before + strings[0] + toWrite + strings[5])
                // This runs only if the write succeeded, so a failed write leaves subscribers
                // unnotified.
                store.dispatch(channel)
            } catch (e: Throwable) {
                Logger.error(e, strings[9])
            }
        }
    }

    /**
     * The settings file is a fixed-named child of channel.dir.
     */
    private fun settingsFile(channel: Channel): File = File(channel.dir, strings[4])

    private companion object {
        // Decodes the obfuscated string table of this class.
        private fun buildStrings(): Array<String> {
            val result = arrayOfNulls<String>(13)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 19
            var index = -1
            var key = 127
            var lastPart = false
            while (true) {
                index++
                result[count++] = decodeChars(key, maskChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    // The character after each chunk gives the length of the next chunk.
                    chunkLength = data[index].code
                    continue
                }
                if (lastPart) break
                // After the first data run ends, one more run with its own key is read and the
                // loop stops.
                data = ""
                length = data.length
                chunkLength = 7
                index = -1
                key = 38
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Only single-character strings are changed, by XOR with 0x5f; longer strings pass through
        // unchanged.
        private fun maskChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        // Each character is XORed with key xor a salt that repeats every 7 positions. For example,
        // key 127 at position 9 uses salt 67, so the mask is 60.
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 57
                    1 -> 35
                    2 -> 67
                    3 -> 104
                    4 -> 102
                    5 -> 110
                    else -> 95
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }

        // The table is built once, when the companion initializes.
        private val strings: Array<String> = buildStrings()
    }
}
