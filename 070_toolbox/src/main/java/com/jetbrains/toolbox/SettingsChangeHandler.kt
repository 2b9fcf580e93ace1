/*
 * Reacts to a settings change given as an old/new pair. It first sends the PluginConfig held by
 * selfApi.configHolder through selfApi.sendConfig, under the key in table slot 0. It then compares
 * each window key of the two settings objects and calls one selfApi method, with the new settings,
 * for each key that differs. The companion object fills the table once, and invoke reads slot 0
 * with !!, so readChunks must have set that slot.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal class SettingsChangeHandler(private val selfApi: SelfApi) {
    suspend operator fun invoke(settingsChangeSet: Pair<ToolboxSettings, ToolboxSettings>) {
        val (oldSettings, newSettings) = settingsChangeSet
        // This runs on every call, before any comparison, even when no window key changed.
        selfApi.sendConfig(
            key = strings[0]!!,
            config = selfApi.configHolder.getConfig<PluginConfig>()
        )
        if (oldSettings.window.layoutKey != newSettings.window.layoutKey) {
            selfApi.applySettings(newSettings)
        }
        if (oldSettings.window.sizeKey != newSettings.window.sizeKey) {
            selfApi.applyUpdates(newSettings)
        }
        if (oldSettings.window.positionKey != newSettings.window.positionKey) {
            selfApi.applyExperiments(newSettings)
        }
        if (oldSettings.window.stateKey != newSettings.window.stateKey) {
            //this option is not applied
        }
        
    }

    private companion object {
        // Encoded string table, decoded when the class is loaded
        val strings: Array<String?> = arrayOfNulls(3)

        init {
            readChunks("", '\u000f'.code, 120, strings, 0)
        }

        /**
         * Splits blob into chunks that each carry their length. The first length is firstLength,
         * and each later length is the char just after a chunk, which the next position++ skips.
         * The decoded chunks fill table from start, and the function returns the next free index.
         */
        fun readChunks(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var position = -1
            while (true) {
                position++
                table[count++] = unmask(key, prepareChars(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= blob.length) {
                    return count
                }
                chunkLength = blob[position].code
            }
        }

        fun prepareChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            return chars
        }

        fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven chars, so index 8 uses the same mask as index 1.
                val mask = when (index % 7) {
                    0 -> 125
                    1 -> 60
                    2 -> 94
                    3 -> 27
                    4 -> 76
                    5 -> 37
                    else -> 31
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
