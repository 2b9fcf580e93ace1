/*
 * Implements a suspend callback that receives the old and new ToolboxSettings as a Pair. It first
 * sends a message built from the channel provider's getChannelFour result, then reapplies only the
 * window-state fields that differ. Its message key is slot 1 of a string table, which the
 * companion XOR-decodes from length-prefixed chunks once, at class initialization.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

internal class SelfApiSettingsDiffCoroutine(private val selfApi: SelfApi) : suspend (Pair<ToolboxSettings, ToolboxSettings>) -> Unit {
    override suspend fun invoke(it: Pair<ToolboxSettings, ToolboxSettings>) {
        val (oldSettings, newSettings) = it
        // This message goes out on every call, before any field is compared, whether or not
        // anything changed.
        selfApi.sendMessage(strings[1], selfApi.channelProvider.getChannelFour())
        // The three checks are independent of each other. If channel, update mode and startup mode
        // all change, all three calls run in this order; if the settings are equal, none of them
        // run.
        if (oldSettings.windowState.channel != newSettings.windowState.channel) {
            selfApi.updateChannel(newSettings)
        }
        if (oldSettings.windowState.updateMode != newSettings.windowState.updateMode) {
            selfApi.applyUpdateMode(newSettings)
        }
        if (oldSettings.windowState.startupMode != newSettings.windowState.startupMode) {
            selfApi.applyStartupMode(newSettings)
        }
    }
    companion object {
        private val strings: Array<String>

        private fun toXorChars(s: String): CharArray {
            val cArr = s.toCharArray()
            if (cArr.size < 2) {
                cArr[0] = (cArr[0].code xor 91).toChar()
            }
            return cArr
        }

        private fun decodeChars(i: Int, cArr: CharArray): String {
            for (index in cArr.indices) {
                val key = when (index % 7) {
                    0 -> 109
                    1 -> 104
                    2 -> 123
                    3 -> 12
                    4 -> 123
                    5 -> 14
                    else -> 91
                }
                cArr[index] = (cArr[index].code xor (i xor key)).toChar()
            }
            return java.lang.String(cArr).intern()
        }

        init {
            // Decodes the length-prefixed chunks of the encoded table into the string array
            val decoded = arrayOfNulls<String>(3)
            var index = 0
            val encoded = ""
            val length = encoded.length
            // Here the first chunk is 10 chars long; each later length is read from the char just
            // past the previous chunk.
            var chunkLength = '\n'.code
            var offset = -1
            while (true) {
                offset++
                decoded[index++] = decodeChars(83, toXorChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = encoded[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }
    }
}
