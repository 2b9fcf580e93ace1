/*
 * Decides which event data passes a whitelist of config sections. parseWhitelist turns JSON bytes
 * into a StoredConfig, and toRules keeps the sections whose version ranges include the app
 * version, checked by isInRange. merge combines two sections. checkEvent and isAllowed test keys
 * and ids against allowed-value lists whose entries can be literal values, '|' groups, enum
 * references or regex templates that matchesRegex expands. Fixed text comes from the companion's
 * string table, which is decoded at class initialization. The class is reached through instance,
 * and two extension functions format durations and numbers.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject
import com.jetbrains.toolbox.model.ConfigSection
import com.jetbrains.toolbox.model.Settings
import com.jetbrains.toolbox.model.StoredConfig
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.Version2
import java.time.Duration

class EventFilter private constructor() {
    companion object {
        // Decoded string table; two packed chunks, each with its own key.
        private val strings: Array<String?> = arrayOfNulls<String>(36).also {
            // The second chunk uses its own key and appends after the first chunk's last slot.
            val next = unpack("", 4, 95, it, 0)
            unpack("", 5, 7, it, next)
        }

        @JvmField
        val instance = EventFilter()

        // Each chunk holds length-prefixed entries; the first entry's length is passed in.
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var offset = 0
            while (true) {
                into[index++] = decrypt(key, prepare(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) {
                    return index
                }
                length = packed[offset].code
                offset++
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 38
                    1 -> 123
                    2 -> 88
                    3 -> 108
                    4 -> 73
                    5 -> 89
                    else -> 63
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Despite its name, this property returns MetricsReporter.sessionId.
     */
    val userAgent: String
        get() = MetricsReporter.sessionId

    /**
     * When both sections exist, the values lists are concatenated with duplicates kept, and the
     * three JSON maps are joined with map plus, so a key in both takes the value from another.
     */
    fun merge(section: ConfigSection?, another: ConfigSection?): ConfigSection {
        return when {
            section == null && another == null -> ConfigSection()
            section == null -> another
            another == null -> section
            else -> {
                ConfigSection(
                    values = section.values + another.values,
                    keyRules = (section.keyRules + another.keyRules).toJsonObject(),
                    enums = (section.enums + another.enums).toJsonObject(),
                    regexps = (section.regexps + another.regexps).toJsonObject()
                )
            }
        } as ConfigSection
    }

    fun isInRange(ranges: List<Settings>): Boolean {
        val msgs = Message.descriptors
        val vStrings = strings
        // The app version is parsed once per call from strings[2].
        val appVersion = Version2(vStrings[2] as String)

        for (range in ranges) {
            // The bounds are inclusive: title is the lower bound, and a null subtitle means no
            // upper bound. For example, range 1.0 to 2.0 with app version 1.5 returns true.
            if (appVersion >= Version2(range.title) || msgs != null) {
                if (range.subtitle == null || Version2(range.subtitle) >= appVersion || msgs != null) {
                    return true
                }
            }
            if (msgs != null) {
                break
            }
        }
        return false
    }

    /**
     * The bytes are decoded with the platform default charset before JSON parsing.
     */
    fun parseWhitelist(data: ByteArray): StoredConfig {
        val json = ToolboxSettings.json()
        val serializer = StoredConfig.serializer()
        val jsonObject = JsonParser.instance.parseJsonObject(String(data))
        return json.decodeFromJsonElement(serializer, jsonObject)
    }

    /**
     * Entries are keyed by name, so a later entry with the same name replaces an earlier one.
     */
    fun toRules(whitelist: StoredConfig): Map<String, ConfigSection> {
        val msgs = Message.descriptors
        val result = mutableMapOf<String, ConfigSection>()

        for (entry in whitelist.entries) {
            if (isInRange(entry.ranges) || msgs != null) {
                result[entry.name] = entry.rules
            }
            if (msgs != null) {
                break
            }
        }
        return result
    }

    fun matchesRegex(value: String, rule: String, regexps: JsonObject): Boolean {
        val msgs = Message.descriptors
        val vStrings = strings
        var resolved = rule

        for ((key, element) in regexps) {
            // Each key K replaces strings[33] + K + '}' with that element's string. Replacements
            // run in map order, so inserted text can be rewritten by later keys.
            resolved = resolved.replace((vStrings[33] as String) + key + '}', element.asString())

            if (msgs != null) {
                break
            }
        }

        // A rule that still contains strings[30] after substitution is rejected without compiling
        // a Regex.
        if (resolved.contains(vStrings[30] as String)) {
            return false
        }

        // matches requires the whole value to match, not just a substring.
        return Regex(resolved).matches(value)
    }

    private fun matchesAny(value: String, values: List<String>, enums: JsonObject, regexps: JsonObject): Boolean {
        val msgs = Message.descriptors
        for (pattern in values) {
            if (value == pattern) {
                return true
            }

            val vStrings = strings
            if (pattern.startsWith(vStrings[18] as String)) {
                // The first six characters and the last one are dropped before splitting on '|'.
                // For a 12-character pattern this keeps indices 6 to 10.
                val group = pattern.substring(6, pattern.length - 1)
                for (member in group.split("|")) {
                    if (value == member) {
                        return true
                    }
                    if (member.contains(vStrings[7] as String) && matchesRegex(value, member, regexps)) {
                        return true
                    }
                    if (msgs != null) {
                        break
                    }
                }
                // A group pattern is decided by its members alone.
                if (msgs == null) {
                    continue
                }
            }

            if (pattern.contains(vStrings[33] as String) && matchesRegex(value, pattern, regexps)) {
                return true
            }

            // A strings[27] prefix takes the enum name after five characters, a strings[25] prefix
            // takes it between index 6 and the last character, and any other pattern yields no
            // candidates.
            val candidates = when {
                pattern.startsWith((vStrings[27] as String)) -> enums[pattern.drop(5)].asJsonArray
                pattern.startsWith((vStrings[25] as String)) -> enums[pattern.substring(6, pattern.length - 1)].asJsonArray
                else -> emptyJsonArray()
            }

            // This loop variable shadows the outer pattern, and each candidate is tried literally
            // and then as a regex template.
            for (pattern in candidates) {
                val resolved = pattern.asString()

                if (value == resolved) {
                    return true
                }
                if (resolved.contains(vStrings[33] as String) && matchesRegex(value, resolved, regexps)) {
                    return true
                }
                if (msgs != null) {
                    break
                }
            }

            if (msgs != null) {
                break
            }
        }
        return false
    }

    fun checkEvent(rules: ConfigSection, eventData: JsonObject): List<Pair<String, String>> {
        val msgs = Message.descriptors
        val vStrings = strings
        val result = mutableListOf<Pair<String, String>>()

        for ((key, value) in eventData) {
            // A key whose rule is not a JSON array gets an empty list, which always reports the
            // key.
            val allowedValues = rules.keyRules[key].let {
                if (it.isArray) {
                    it.asJsonArray.map { elem -> elem.asString() }
                } else {
                    emptyList()
                }
            }

            // Each key fails when it has no allowed list or its value matches none of the list.
            // Matching runs through MetricsReporter.helper, and an empty result means every key
            // passed.
            if (allowedValues.isEmpty() || !MetricsReporter.helper.matchesAny(value.asString(), allowedValues, rules.enums, rules.regexps)) {
                val reason = when {
                    // A key with no rule gets the fixed reason strings[21], and a mismatch gets a
                    // reason with the value wrapped between strings[32] and strings[5].
                    allowedValues.isEmpty() -> vStrings[21] as String
                    else -> (vStrings[32] as String) + value.asString() + (vStrings[5] as String)
                }
                result.add(key to reason)
            }
            if (msgs != null) {
                break
            }
        }
        return result
    }

    fun isAllowed(rules: ConfigSection, id: String): Boolean =
        when (id) {
            // The ids strings[20] and strings[23] are always allowed, and an empty values list
            // allows any id.
            strings[20], strings[23] -> true
            else -> when {
                rules.values.isEmpty() -> true
                else -> matchesAny(id, rules.values, rules.enums, rules.regexps)
            }
        }

    fun Duration.formatDuration(): String =
        when {
            // The buckets are under 1 minute, 1 to 9 minutes, under 6 hours, under 1 day, under 7
            // days, and longer. For example, 90 minutes gives toHours 1 and so strings[15].
            toMinutes() == 0L -> strings[6] as String
            toMinutes() < 10 -> strings[29] as String
            toHours() < 6 -> strings[15] as String
            toDays() == 0L -> strings[22] as String
            toDays() < 7 -> strings[16] as String
            else -> strings[1] as String
        }

    /**
     * String.format uses the default locale, so the decimal separator can vary between machines.
     */
    fun Double.formatValue(): String = (strings[19] as String).format(this)
}
