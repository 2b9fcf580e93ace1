/*
 * Filters event data against whitelist rules loaded from JSON. parseContainer decodes a Container,
 * buildRuleMap keeps the items whose version ranges include the current version, and evaluateRules
 * and isAllowed test field values and ids against a Label's plain values, enum references and
 * regex templates. mergeLabels combines two labels. Two extension functions format durations and
 * doubles with strings from a table that the companion decodes once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Container
import com.jetbrains.toolbox.model.Label
import com.jetbrains.toolbox.model.SettingsStore
import com.jetbrains.toolbox.model.TextPair
import com.jetbrains.toolbox.model.Version
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.time.Duration

class MetricsHelpers private constructor() {

    fun deviceId(): String = MetricsReporter.deviceId

    /**
     * A null label is skipped, and two nulls give an empty Label. When both labels exist, values
     * are concatenated, and map addition lets label2 win on a key both share in fields, enums or
     * regexps.
     */
    fun mergeLabels(label1: Label?, label2: Label?): Label {
        if (label1 == null && label2 == null) {
            return Label()
        }
        if (label1 == null) {
            return label2 as Label
        }
        if (label2 == null) {
            return label1
        }

        return Label(
            values = label1.values + label2.values,
            fields = JsonHelpers.fromMap(label1.fields + label2.fields),
            enums = JsonHelpers.fromMap(label1.enums + label2.enums),
            regexps = JsonHelpers.fromMap(label1.regexps + label2.regexps),
        )
    }

    // ========== Version / config parsing ==========

    fun isVersionInRange(ranges: List<TextPair>): Boolean {
        // Each range is title as the lower bound and an optional subtitle as the upper bound, both
        // inclusive. With current 2.1, a range 2.0 to 2.3 matches and 2.2 with no upper bound does
        // not. When BuildFlags.flag is set, the first range is accepted without comparing, and an
        // empty list still returns false.
        val currentVersion = Version(strings[32])
        for (range in ranges) {
            if (currentVersion >= Version(range.title) || BuildFlags.flag) {
                if (range.subtitle == null || Version(range.subtitle) >= currentVersion || BuildFlags.flag) {
                    return true
                }
            }
            if (BuildFlags.flag) break
        }
        return false
    }

    fun parseContainer(data: ByteArray): Container {
        val json = SettingsStore.json()
        val serializer = Container.serializer()
        return json.decodeFromJsonElement(serializer, JsonParser.instance.parseJsonObject(data.toString(Charsets.UTF_8)))
    }

    fun buildRuleMap(whitelist: Container): Map<String, Label> {
        // LinkedHashMap keeps whitelist order, and a later item with the same title replaces the
        // earlier label.
        val map = java.util.LinkedHashMap<String, Label>()
        for (item in whitelist.items) {
            if (isVersionInRange(item.entries) || BuildFlags.mask) {
                map[item.title] = item.options
            }
            if (BuildFlags.mask) break
        }
        return map
    }

    /**
     * Each regexps entry replaces its placeholder, built from a table prefix, the key and a
     * closing brace. If a marker string is still present after substitution, the rule is rejected
     * rather than compiled. Regex.matches needs the whole value to match, not just part of it.
     */
    fun matchesRule(value: String, rule: String, regexps: JsonObject): Boolean {
        var processedRule = rule
        for ((key, element) in regexps) {
            val replacement = JsonHelpers.getContentOrDefault(element)
            processedRule = processedRule.replace(strings[0] + key + '}', replacement)
            if (BuildFlags.flag) break
        }

        if (processedRule.contains(strings[31])) {
            return false
        }

        return Regex(processedRule).matches(value)
    }

    private fun matchesAny(value: String, values: List<String>, enums: JsonObject, regexps: JsonObject): Boolean {
        for (s in values) {
            if (value == s) {
                return true
            }

            // This prefix marks a pipe-separated list held between the first six chars and the
            // final char. Each part is compared exactly, or as a regex rule if it contains a
            // marker.
            if (s.startsWith(strings[27])) {
                val inner = s.substring(6, s.length - 1)
                for (part in inner.split("|")) {
                    if (value == part) {
                        return true
                    }
                    if (part.contains(strings[10]) && matchesRule(value, part, regexps)) {
                        return true
                    }
                    if (BuildFlags.flag) break
                }
                // A listed value that matched nothing ends the check of this entry
                if (!BuildFlags.flag) continue
            }

            if (s.contains(strings[0]) && matchesRule(value, s, regexps)) {
                return true
            }

            // Enum names come in two forms, either after the first five chars or between a
            // six-char prefix and a trailing char. The named list in enums is then tested value by
            // value, exactly or as a regex.
            val enumArray: JsonArray = if (s.startsWith(strings[17])) {
                JsonHelpers.asJsonArray(enums[s.drop(5)])
            } else if (s.startsWith(strings[30])) {
                JsonHelpers.asJsonArray(enums[s.substring(6, s.length - 1)])
            } else {
                JsonHelpers.jsonArrayOf()
            }

            for (element in enumArray) {
                val enumValue = JsonHelpers.getContentOrDefault(element)
                if (value == enumValue) return true
                if (enumValue.contains(strings[0]) && matchesRule(value, enumValue, regexps)) return true
                if (BuildFlags.flag) break
            }
            if (BuildFlags.flag) break
        }
        return false
    }

    /**
     * Returns only the rejected fields, in event order. A field with no array rule is paired with
     * a fixed table string. A field whose value matches none of its allowed values is paired with
     * that value wrapped in two table strings.
     */
    fun evaluateRules(rules: Label, eventData: JsonObject): List<Pair<String, String>> {
        val result = ArrayList<Pair<String, String>>()

        for ((key, value) in eventData) {
            val fieldRule = rules.fields[key]
            val allowedValues: List<String> = if (JsonHelpers.isArray(fieldRule)) {
                JsonHelpers.asJsonArray(fieldRule).map { JsonHelpers.getContentOrDefault(it) }
            } else {
                emptyList()
            }

            if (allowedValues.isEmpty() || !MetricsReporter.helpers.matchesAny(
                    JsonHelpers.getContentOrDefault(value),
                    allowedValues,
                    rules.enums,
                    rules.regexps,
                )
            ) {
                result.add(
                    key to if (allowedValues.isEmpty()) {
                        strings[5]
                    } else {
                        strings[21] + JsonHelpers.getContentOrDefault(value) + strings[34]
                    }
                )
            }
            if (BuildFlags.mask) break
        }
        return result
    }

    /**
     * Two fixed ids always pass, and an empty value list allows any id.
     */
    fun isAllowed(rules: Label, id: String): Boolean {
        if (id == strings[22] || id == strings[35]) {
            return true
        }

        if (rules.values.isEmpty()) {
            return true
        }

        return matchesAny(id, rules.values, rules.enums, rules.regexps)
    }

    /**
     * The checks run in order, so each bucket means less than its threshold but not less than the
     * earlier ones. For example, 3 hours is 180 minutes, which fails the first two checks and
     * lands in the six-hour bucket. toDays() == 0 means under 24 hours.
     */
    fun Duration.formatDuration(): String {
        return when {
            toMinutes() == 0L -> strings[20]
            toMinutes() < 10L -> strings[15]
            toHours() < 6L -> strings[24]
            toDays() == 0L -> strings[16]
            toDays() < 7L -> strings[12]
            else -> strings[26]
        }
    }

    fun Double.formatDouble(): String {
        // String.format here uses the default locale, so the decimal separator can differ between
        // machines.
        return String.format(strings[28], this)
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The string table is stored as masked, length-prefixed chunks and unmasked once on first use.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Two segments with different keys fill the 36 slots, and the second starts at the
            // index the first returns.
            val result = arrayOfNulls<String>(36)
            val next = decodeSegment("", 8, 11, result, 0)
            decodeSegment("", 16, 101, result, next)
            return result as Array<String>
        }

        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = 0
            while (true) {
                out[index++] = unmask(key, data.substring(pos, pos + length).toCharArray())
                pos += length
                if (pos >= data.length) {
                    return index
                }
                length = data[pos].code
                pos++
            }
        }

        /**
         * Uses the same scheme as EventQueueState with different salts, so with key 11 position 0
         * uses 11 xor 60 = 55. A one-char string is first XORed with 0x4b.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 60
                    1 -> 121
                    2 -> 90
                    3 -> 8
                    4 -> 19
                    5 -> 110
                    else -> 75
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
