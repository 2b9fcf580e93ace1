/*
 * Stores each channel's ItemInfo as JSON in a file inside the channel's directory, and announces
 * every successful write on stateFlow. Loading yields a default ItemInfo when no file exists and
 * null when reading or decoding throws. Saving skips null settings and detected channels. It
 * serializes the settings, compares them with the file's current text, and writes and emits only
 * when they differ, so saving unchanged settings again causes no event. Log messages come from a
 * table decoded once when the companion initializes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ItemInfo
import com.jetbrains.toolbox.serialization.ToolboxSettings
import java.io.File
import org.tinylog.kotlin.Logger

class FileSettingsStore : SettingsStore() {
    /**
     * Only saveSettings pushes into this emitter; outside code sees just the read-only stream.
     */
    private val stateHolder = EventEmitter<ChannelInfo>()
    val stateFlow: EventStream<ChannelInfo> get() = stateHolder.asStream()

    /**
     * Any exception, including malformed JSON, is logged and turned into null, which
     * updateSettings then replaces with a fresh ItemInfo.
     */
    override fun loadSettings(channel: ChannelInfo): ItemInfo? = try {
        val settings = settingsFile(channel)
        if (settings.exists()) {
            ToolboxSettings.decodeJson().decodeFromString(ItemInfo.serializer(), settings.readText())
        } else ItemInfo()
    } catch (t: Throwable) {
        Logger.b(strings[10] + strings[3] + t.message)
        null
    }

    override suspend fun saveSettings(channel: ChannelInfo, settings: ItemInfo?) {
        if (settings == null) {
            Logger.c(strings[8])
            return
        }
        // Settings of detected channels are never written to disk, even when they changed.
        if (channel.isDetected) {
            Logger.c(strings[0])
            return
        }

        // When no file exists, the old text is taken from the string table, so the comparison
        // below still decides whether the first write happens.
        val settingsFile = settingsFile(channel)
        val old = if (settingsFile.exists()) {
            settingsFile.readText()
        } else strings[1]

        val new = ToolboxSettings.encodeJson().encodeToString(ItemInfo.serializer(), settings)
        if (old != new) {
            // A failed write is logged and swallowed, and no event is emitted for it.
            try {
                settingsFile.writeText(new)
                Logger.info(strings[2] + settingsFile.canonicalPath)
                Logger.info(strings[4] + old + strings[11] + new + strings[9])
                stateHolder.emit(channel)
            } catch (e: Throwable) {
                Logger.error(e, strings[12])
            }
        }
    }

    private fun settingsFile(channel: ChannelInfo): File {
        // The file name comes from the table and is the same for every channel, so each channel
        // directory holds one settings file.
        return File(channel.file, strings[7])
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Each packed block holds length-prefixed entries; the first entry's length and the block key are given here
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(13)
            var count = 0
            // Entries fill the 13-slot table in order across both blocks. Within a block, each
            // entry after the first is preceded by one char whose code gives its length.
            for ((packed, firstLength, key) in listOf(Triple("", 31, 118), Triple("", 19, 4))) {
                var length = firstLength
                var start = 0
                while (true) {
                    table[count++] = decode(key, unmask(packed.substring(start, start + length)))
                    start += length
                    if (start >= packed.length) break
                    length = packed[start].code
                    start++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 90
                    1 -> 32
                    2 -> 124
                    3 -> 70
                    4 -> 12
                    5 -> 73
                    else -> 31
                }
                // Each char is XORed with the block key combined with a mask that cycles every
                // seven positions.
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
