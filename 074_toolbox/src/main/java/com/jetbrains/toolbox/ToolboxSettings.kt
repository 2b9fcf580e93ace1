/*
 * Holds user settings as a serializable class. Two of its defaults, the keys that updateField
 * accepts and the labels that toString prints all come from a string table built once in the
 * companion object. The table is built by splitting length-prefixed chunks and XOR-unmasking each
 * entry. equals and hashCode both cover the same fourteen properties, so instances compare and
 * hash by content.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

/**
 * Defaults apply when JSON input omits a key. analyticsOptOut is read and written under the
 * __MIGRATED__ key rather than its own name.
 */
@Serializable
class ToolboxSettings(
    var license: String? = null,
    var autoUpdate: Boolean = true,
    var betaEnabled: Boolean = true,
    var notifications: Boolean = true,
    var telemetry: Boolean = true,
    var proxyHost: String? = null,
    var debugMode: Boolean = false,
    var showTips: Boolean = false,
    var hiddenUpdates: Boolean = false,
    var locale: String = strings[29],
    val items: List<String> = mutableListOf(),
    var channel: String? = null,
    var installPath: String = strings[19],
    @SerialName("__MIGRATED__")
    var analyticsOptOut: Boolean = false
) {

    /**
     * Sets one property from a JSON value chosen by a key from the string table. Unknown keys,
     * including any meant for items, channel or installPath, are silently ignored.
     */
    @Suppress("unused")
    fun updateField(field: String, value: JsonElement) {
        when (field) {
            strings[6] -> license = value.jsonPrimitive.content
            // Boolean branches throw if the value is not a JSON primitive or its content is not a
            // boolean.
            strings[2] -> autoUpdate = value.jsonPrimitive.boolean
            strings[27] -> betaEnabled = value.jsonPrimitive.boolean
            strings[37] -> notifications = value.jsonPrimitive.boolean
            strings[18] -> telemetry = value.jsonPrimitive.boolean
            strings[5] -> proxyHost = value.jsonPrimitive.content
            strings[31] -> debugMode = value.jsonPrimitive.boolean
            strings[3] -> showTips = value.jsonPrimitive.boolean
            strings[17] -> hiddenUpdates = value.jsonPrimitive.boolean
            strings[30] -> locale = value.jsonPrimitive.content
            strings[25] -> analyticsOptOut = value.jsonPrimitive.boolean
            else -> {
            }
        }
    }

    companion object {
        // String table, unmasked once when the class is loaded
        private val strings: Array<String> = loadStrings()

        /**
         * Ignoring unknown keys lets input with extra properties decode instead of failing.
         */
        @JvmStatic
        val json = Json { ignoreUnknownKeys = true }

        /**
         * Both chunks append to one list in order, so the second chunk's indices continue after
         * the first's. The highest index used elsewhere is 37, which fits the capacity of 38.
         */
        private fun loadStrings(): Array<String> {
            val table = ArrayList<String>(38)
            readChunk("", 11, 99, table)
            readChunk("", 5, 38, table)
            return table.toTypedArray()
        }

        // Each entry is prefixed by its length, except the first one of a chunk
        private fun readChunk(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            // Only the first entry's length comes from the parameter. For firstLength 11, it spans
            // chars 0 to 10, the char at 11 holds the next length, and that entry starts at 12.
            var start = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, unmask(data.substring(start, start + length))))
                start += length
                // Stops once the read position reaches the end, so the data must end exactly after
                // an entry.
                if (start >= data.length) {
                    return
                }
                length = data[start].code
                start++
            }
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character entries get an extra XOR with 0x35 before the shared decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions. For example, index 8 gives 8 % 7 = 1 and
                // mask 21, and with key 99 each such char is XORed with 99 xor 21 = 118.
                val mask = when (index % 7) {
                    0 -> 35
                    1 -> 21
                    2 -> 96
                    3 -> 92
                    4 -> 37
                    5 -> 78
                    else -> 53
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        // Appends each label from the table followed by its value in declaration order, and null
        // values print as "null".
        val sb = StringBuilder()
        sb.append(strings[16]).append(license)
        sb.append(strings[32]).append(autoUpdate)
        sb.append(strings[23]).append(betaEnabled)
        sb.append(strings[11]).append(notifications)
        sb.append(strings[4]).append(telemetry)
        sb.append(strings[26]).append(proxyHost)
        sb.append(strings[24]).append(debugMode)
        sb.append(strings[1]).append(showTips)
        sb.append(strings[35]).append(hiddenUpdates)
        sb.append(strings[8]).append(locale)
        sb.append(strings[9]).append(items)
        sb.append(strings[20]).append(channel)
        sb.append(strings[12]).append(installPath)
        sb.append(strings[0]).append(analyticsOptOut)
        sb.append("")
        return sb.toString()
    }

    override fun hashCode(): Int {
        // Uses the usual 31-multiplier fold with nulls as 0 and booleans as 1 or 0. With license
        // null, autoUpdate true and betaEnabled true, the running value goes from 0 to 1 to 32.
        var prime = license?.hashCode() ?: 0
        prime = prime * 31 + (if (autoUpdate) 1 else 0)
        prime = prime * 31 + (if (betaEnabled) 1 else 0)
        prime = prime * 31 + (if (notifications) 1 else 0)
        prime = prime * 31 + (if (telemetry) 1 else 0)
        prime = prime * 31 + (proxyHost?.hashCode() ?: 0)
        prime = prime * 31 + (if (debugMode) 1 else 0)
        prime = prime * 31 + (if (showTips) 1 else 0)
        prime = prime * 31 + (if (hiddenUpdates) 1 else 0)
        prime = prime * 31 + locale.hashCode()
        prime = prime * 31 + items.hashCode()
        prime = prime * 31 + (channel?.hashCode() ?: 0)
        prime = prime * 31 + installPath.hashCode()
        prime = prime * 31 + (if (analyticsOptOut) 1 else 0)
        return prime
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ToolboxSettings) {
            return false
        }
        if (license != other.license) {
            return false
        }
        if (autoUpdate != other.autoUpdate) {
            return false
        }
        if (betaEnabled != other.betaEnabled) {
            return false
        }
        if (notifications != other.notifications) {
            return false
        }
        if (telemetry != other.telemetry) {
            return false
        }
        if (proxyHost != other.proxyHost) {
            return false
        }
        if (debugMode != other.debugMode) {
            return false
        }
        if (showTips != other.showTips) {
            return false
        }
        if (hiddenUpdates != other.hiddenUpdates) {
            return false
        }
        if (locale != other.locale) {
            return false
        }
        // Lists compare element by element, so two different list objects with the same contents
        // are equal.
        if (items != other.items) {
            return false
        }
        if (channel != other.channel) {
            return false
        }
        if (installPath != other.installPath) {
            return false
        }
        // The last comparison is returned directly, so the result is true only when every property
        // matched.
        return analyticsOptOut == other.analyticsOptOut
    }
}
