/*
 * Reacts to a settings change given as (old, new). It always records the bus's JSON on the router
 * under keys[0]. For each of three fields that differ, it sends a message built from the new
 * settings. The checks are independent and run in the order channel, first-run, CDN URL, so one
 * change can trigger up to three sends.
 */
package com.jetbrains.toolbox

internal class StateChangeHandler(private val router: CommandRouter) : (Pair<Settings, Settings>) -> Unit {
    override fun invoke(pair: Pair<Settings, Settings>) {
        handleStateChange(pair)
    }

    fun handleStateChange(pair: Pair<Settings, Settings>) {
        val oldSettings = pair.first
        val newSettings = pair.second
        // This runs before any comparison, so the result is recorded even when no field differs.
        CommandRouter.addResultStatic(this.router, keys[0], CommandRouter.getBus(this.router).toJson())
        // != compares with equals, so equal values in distinct objects send nothing.
        if (oldSettings.channel != newSettings.channel) {
            this.router.sendMessage(newSettings)
        }
        // A change in the first-run flag, in either direction, sends a status with the new
        // settings.
        if (oldSettings.isFirstRun != newSettings.isFirstRun) {
            CommandRouter.sendStatusStatic(this.router, newSettings)
        }
        // A change in cdnUrl goes through sendErrorStatic, again with the new settings.
        if (oldSettings.cdnUrl != newSettings.cdnUrl) {
            CommandRouter.sendErrorStatic(this.router, newSettings)
        }
    }

    companion object {
        private val keys: Array<String> = decodeKeys()

        private fun decodeKeys(): Array<String> {
            val arr = Array(2) { "" }
            var index = 0
            val encoded = ""
            val length = encoded.length
            // The first chunk is 15 chars. The char after it, if any, gives the next chunk's
            // length.
            var chunkLen = 15
            var pos = -1
            while (true) {
                pos++
                arr[index++] = decryptString(79, toXorCharArray(encoded.substring(pos, pos + chunkLen)))
                pos += chunkLen
                if (pos >= length) break
                chunkLen = encoded[pos].code
            }
            return arr
        }

        // Single-character chunks get an extra XOR before decoding.
        private fun toXorCharArray(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk is XORed with 0x1e before the masked XOR.
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        // XORs every character with the key and a position-dependent mask.
        private fun decryptString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 105
                    1 -> 50
                    2 -> 73
                    3 -> 94
                    4 -> 19
                    5 -> 100
                    else -> 30
                }
                // For example, index 5 uses mask 100, and with key 79 the char is XORed with 79
                // xor 100 = 43.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
