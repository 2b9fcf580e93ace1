/*
 * Closes the telemetry sender's session when the telemetry switch flips. invoke gets the old and
 * new settings as a pair and compares their telemetry enabled flags. Only when they differ does it
 * ask the authenticator for its sender and call finishSession.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

internal class StatisticsChangeHandler(private val authenticator: Authenticator, private val downloader: Downloader) {
    public suspend operator fun invoke(settings: Pair<ToolboxSettings, ToolboxSettings>) {
        // Despite the names, both values are whole ToolboxSettings, and only their telemetry part
        // is compared below.
        val (oldTelemetrySettings, newTelemetrySettings) = settings
        if (oldTelemetrySettings.telemetry.isEnabled() != newTelemetrySettings.telemetry.isEnabled()) {
            // The flag passed on comes from the downloader's current settings, not from the new
            // settings in the pair. For example, old enabled and new disabled differ, so
            // finishSession runs with whatever downloader.getSettings() reports. If old and new
            // are both disabled, the call is skipped entirely.
            authenticator.getSender().finishSession(downloader.getSettings().telemetry.isEnabled())
        }
    }

    companion object {
        // Decodes the obfuscated string table
        private val strings: Array<String> = kotlin.run {
            val ss = Array(2) { "" }
            var idx = 0
            val s = ""
            val length = s.length
            var c = '\n'.code
            run {
                var i = -1
                while (true) {
                    i++
                    val _c = c
                    ss[idx++] = run {
                        val cs = s.substring(i, i + _c).toCharArray()
                        if (cs.size < 2) cs[0] = (cs[0].code xor 0x31).toChar()

                        for (i2 in cs.indices) {
                            cs[i2] = (cs[i2].code xor (1
                                    xor (when (i2 % 7) {
                                0 -> 53
                                1 -> 112
                                2 -> 55
                                3 -> 35
                                4 -> 80
                                5 -> 127
                                else -> 49
                            }))).toChar()
                        }
                        cs
                    }.concatToString().intern()

                    i += _c
                    if (i >= length) break
                    c = s[i].code
                }
            }
            ss as Array<String>
        }
    }
}
