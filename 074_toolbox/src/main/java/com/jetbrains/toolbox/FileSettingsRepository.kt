/*
 * Keeps each channel's settings as a JSON file in that channel's directory, using the AppSettings
 * JSON formats to read and write it. loadSettings decodes the file, returns default
 * ChannelSettings when the file is absent, and returns null when reading or decoding throws.
 * saveSettings skips null settings and read-only channels, encodes the new settings, and writes
 * only when the text differs from what is on disk. After a successful write the channel is
 * dispatched through a ScopeHelper, so subscriptions obtained from getStore hear about the change.
 * The file name and log text come from a string table built once in the companion initializer.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.ChannelSettings
import java.io.File
import org.tinylog.kotlin.Logger

class FileSettingsRepository : SettingsRepository() {
    companion object {
        private val strings: Array<String>

        /**
         * The table is filled block by block. After each block, if characters remain, the next
         * character gives the length of the following block and is skipped. When the first part is
         * used up, the loop switches to the second part with its own key and starting block size,
         * and it stops when that part ends too.
         */
        init {
            // The string table is stored in two encoded parts, each with its own key
            var _tmp_str = ""
            var _tmp_len = _tmp_str.length
            var _tmp_xor_key = 77
            val _tmp_strings = Array(14) { "" }
            run {
                var _tmp_index = 0
                var _tmp_strings_index = 0
                var _tmp_block_size = 16
                var _tmp_second_part = false
                while(true) {
                    // Each character of a block is XORed with the current part's key and with a
                    // value that depends on its position within the block.
                    _tmp_strings[_tmp_strings_index++] = String(stringToXorChars2(_tmp_str.substring(_tmp_index, _tmp_index + _tmp_block_size)).mapIndexed { i, v -> (v.code xor _tmp_xor_key xor region(i)).toChar() }.toCharArray()).intern()
                    _tmp_index += _tmp_block_size
                    if (_tmp_index < _tmp_len) {
                        _tmp_block_size = _tmp_str[_tmp_index].code
                        _tmp_index++
                    } else if (!_tmp_second_part) {
                        _tmp_second_part = true
                        _tmp_str = ""
                        _tmp_len = _tmp_str.length
                        _tmp_xor_key = 113
                        _tmp_block_size = 7
                        _tmp_index = 0
                    } else {
                        break
                    }
                }
            }
            strings = _tmp_strings
        }

        /**
         * Only a one-character block is altered, by XORing its single character with a fixed
         * value; longer blocks are returned unchanged.
         */
        private fun stringToXorChars2(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x39).toChar()
            }
            return cs
        }

        /**
         * The value repeats every seven positions, so positions 0, 7 and 14 all get the same
         * value.
         */
        private fun region(i: Int): Int = when (i % 7) {
            0 -> 22
            1 -> 87
            2 -> 94
            3 -> 19
            4 -> 58
            5 -> 63
            else -> 57
        }
    }

    /**
     * Receives a dispatch of the channel after each successful write in saveSettings.
     */
    private val store = ScopeHelper<Channel>()
    override fun loadSettings(channel: Channel): ChannelSettings? {
        // Any exception from reading or decoding is logged and becomes null, so null means
        // failure, not a missing file.
        return runCatching {
            with(getSettingsFile(channel)) {
                if (exists()) {
                    AppSettings.json.decodingFormat().decodeFromString(
                        ChannelSettings.serializer(),
                        readText()
                    )
                } else ChannelSettings()
            }
        }.onFailure {
            Logger.b(strings[13] + strings[10] + it.message)
        }.getOrNull()
    }

    override suspend fun saveSettings(item: Channel, settings: ChannelSettings?) {
        if (settings == null) {
            Logger.c(strings[9])
            return
        }
        if (item.isReadOnly) {
            Logger.c(strings[11])
            return
        }
        val file = getSettingsFile(item)
        // With no file yet, a table entry takes the place of the old text, both for the comparison
        // and for the log line.
        val currentValue = if (!file.exists()) strings[4] else file.readText()
        val newValue =
            AppSettings.json.encodingFormat()
                .encodeToString(ChannelSettings.serializer(), settings)
        // Equal text means nothing is written, logged or dispatched, so subscribers are not
        // notified of unchanged settings.
        if (currentValue != newValue) {
            // A failure at any step is logged and swallowed; dispatch runs only after the write
            // and both log calls have succeeded.
            runCatching {
                file.writeText(newValue)
                Logger.info(strings[8] + file.canonicalPath)
                Logger.info(strings[1] + currentValue + strings[3] + newValue + strings[0])
                store.dispatch(item)
            }.onFailure {
                Logger.error(it, strings[7])
            }
        }
    }

    fun getStore(): Subscribable<Channel> = store.getSubscriptions()
    fun getSettingsFile(item: Channel): File {
        // The name is a fixed table entry, so every channel maps to exactly one settings file
        // inside its own directory.
        return File(item.directory, strings[6])
    }
}
