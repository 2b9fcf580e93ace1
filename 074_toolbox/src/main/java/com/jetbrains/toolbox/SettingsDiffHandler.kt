/*
 * Reacts to a settings change given as an old and new AppSettings pair. It first reports an event
 * to the host with the currently stored credentials. It then compares notification-related fields
 * of the two settings and, for each field that differs, calls the matching host apply method with
 * the new settings. The event label comes from a string array decoded once at companion
 * initialisation, using the same length-prefixed XOR scheme as the other handlers.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings

class SettingsDiffHandler(private val host: ApiHost) {
    suspend operator fun invoke(settingsPair: Pair<AppSettings, AppSettings>) {
        val oldSettings = settingsPair.first
        val newSettings = settingsPair.second
        // The event is sent before any comparison, so it goes out even when nothing differs. The
        // cast of current() throws ClassCastException if the stored credentials are not
        // UserCredentials.
        host.dispatchEventReceivedCommand(strings[0], host.credentialsStore().current() as UserCredentials)
        // These checks are independent ifs, so several apply calls can run in one pass. They run
        // in the order setting value, notification flag, telemetry flag, and each compares with !=
        // (equals).
        if (oldSettings.getNotifications().settingValue() != newSettings.getNotifications().settingValue()) {
            host.applySettingChange(newSettings)
        }
        if (oldSettings.getNotifications().notificationFlag() != newSettings.getNotifications().notificationFlag()) {
            host.applyNotificationChange(newSettings)
        }
        if (oldSettings.getNotifications().telemetryFlag() != newSettings.getNotifications().telemetryFlag()) {
            host.applyTelemetryChange(newSettings)
        }
        if (oldSettings.getNotifications().reservedFlag() != newSettings.getNotifications().reservedFlag()) {
        }
    }
    companion object {
        /**
         * Three slots are reserved; key 52 and first chunk length 15 drive the walk in
         * decryptStrings.
         */
        private val strings: Array<String> = decryptStrings("", 15, 52, 3)

        // Walks the encoded blob chunk by chunk; each chunk's length is stored in the char before it
        @Suppress("UNCHECKED_CAST")
        private fun decryptStrings(encoded: String, firstChunk: Int, key: Int, count: Int): Array<String> {
            val result = arrayOfNulls<String>(count)
            var index = 0
            var chunk = firstChunk
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(key, flipSingleChar(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= encoded.length) {
                    break
                }
                chunk = encoded[pos].code
            }
            return result as Array<String>
        }

        private fun flipSingleChar(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor mask, the mask picked by index % 7. intern() returns the
         * pooled instance of the decoded text.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 83
                    1 -> 29
                    2 -> 100
                    3 -> 95
                    4 -> 94
                    5 -> 48
                    else -> 122
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
