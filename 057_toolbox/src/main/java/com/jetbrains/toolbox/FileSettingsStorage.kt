/*
 * Stores each channel's settings as JSON in a file inside the channel's directory and announces
 * every change that is written. loadSettings reads and parses that file, returns new default
 * settings when the file is absent, and returns null when reading or parsing fails. saveSettings
 * ignores null settings and detected channels, encodes with a separate Json configuration, and
 * writes only when the text differs from what is on disk. After a successful write the channel is
 * emitted on a signal that listeners reach through getStore, and log texts and the file name come
 * from a table built once in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.ToolboxSettings
import org.tinylog.kotlin.Logger
import java.io.File

class FileSettingsStorage : SettingsStorage() {
    /**
     * Only saveSettings emits here, and only after a write that returned without an exception.
     */
    private val store = Signal<Channel>()

    /**
     * Any exception from file access or decoding is logged with its message and becomes null, so
     * callers get null for a broken file but defaults for a missing one.
     */
    override fun loadSettings(channel: Channel) =
        runCatching {
            val settingsFile = getSettingsFile(channel)

            if (settingsFile.exists()) {
                ToolboxSettings.lenientJson.decodeFromString(ChannelSettings.serializer(), settingsFile.readText())
            } else {
                ChannelSettings()
            }
        }.onFailure {
            Logger.b(strings[9] + strings[11] + it.message)
        }.getOrNull()

    override suspend fun saveSettings(channel: Channel, settings: ChannelSettings?) {
        if (settings == null) {
            Logger.c(strings[13])
            return
        }

        // Detected channels can still be loaded, but saving to them is refused and only logged.
        if (channel.isDetected) {
            Logger.c(strings[8])
            return
        }

        val settingsFile = getSettingsFile(channel)
        // A missing file is compared as a fixed table entry, so a first save writes unless the
        // encoded settings equal that entry.
        val oldContent = if (settingsFile.exists()) settingsFile.readText() else strings[6]
        val newContent = ToolboxSettings.defaultJson.encodeToString(ChannelSettings.serializer(), settings)

        // Equal text means no write, no log and no emit, so saving unchanged settings does not
        // wake listeners.
        if (oldContent != newContent) {
            runCatching {
                settingsFile.writeText(newContent)
                Logger.info(strings[3] + settingsFile.canonicalPath)
                Logger.info(strings[5] + oldContent + strings[0] + newContent + strings[12])
                // Emitting after writeText lets a listener that rereads the file see the new
                // content; if the write throws, nothing is emitted.
                store.emit(channel)
            }.onFailure {
                Logger.error(it, strings[10])
            }
        }
    }

    fun getStore(): Subscribable<Channel> = store.asSubscribable()

    /**
     * Loading and saving both resolve the same fixed name, so each channel directory holds one
     * settings file.
     */
    fun getSettingsFile(channel: Channel): File = File(channel.dir, strings[7])

    companion object {
        // Built on first use of the companion; the indexes used above assume its 14 entries.
        private val strings: Array<String> = nullOutTheEnum()

        // Only a one-character string gets an extra xor with 'q'; longer strings pass through as
        // their characters.
        private fun MoshiJsonReader(str: String): CharArray {
            val ascii = str.toCharArray()
            if (ascii.size < 2) {
                ascii[0] = ascii[0].code.xor('q'.code).toChar()
            }
            return ascii
        }

        // Decodes the packed string table: each chunk is preceded by its length, the second block uses its own key.
        private fun nullOutTheEnum(): Array<String> {
            // help sits on the length character before each chunk: with chunk 19 it moves from -1
            // to 0, the chunk spans 0 to 18, and help becomes 19. When a block runs out, move
            // changes from -1 to 0 and the second block starts with its own length and key; the
            // loop ends after that block.
            val array = arrayOfNulls<String>(14)
            var count = 0
            var frame: String = ""
            var spools: Int = frame.length
            var chunk = 19
            var help: Int = -1
            var sound = 58
            var move: Int = -1

            while (true) {
                help++
                val soul: String = frame.substring(help, help + chunk)
                val output: String = makeTalkAll(sound, MoshiJsonReader(soul))
                array[count++] = output
                help += chunk
                if (help < spools) {
                    chunk = frame[help].code
                    continue
                }
                if (move == 0) {
                    break
                }
                frame = ""
                spools = frame.length
                chunk = 16
                help = -1
                sound = 110
                move = 0
            }
            @Suppress("UNCHECKED_CAST")
            return array as Array<String>
        }

        // Each character is xored with sound xor a value chosen by its index mod 7, so the mask
        // repeats every seven characters; index 9, for example, takes the value for 2. The result
        // is interned.
        private fun makeTalkAll(sound: Int, tone: CharArray): String {
            val rest: Int = tone.size
            var index: Int = 0
            while (true) {
                if (rest <= index) {
                    return String(tone).intern()
                }
                val movie = when (index % 7) {
                    0 -> 46
                    1 -> 123
                    2 -> 32
                    3 -> 67
                    4 -> 114
                    5 -> 4
                    else -> 113
                }
                tone[index] = tone[index].code.xor(sound xor movie).toChar()
                index++
            }
        }

    }
}
