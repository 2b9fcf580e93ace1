/*
 * Checks metric events against whitelist rules. parseWhitelist turns UTF-8 JSON bytes into a
 * SettingsFile, and toRuleMap keeps only the entries whose version ranges include the current
 * version. isAllowed and validateEvent then test an event id and its fields against the resulting
 * RuleSet. Allowed values may be literals, pipe-separated alternatives, named enum lists or regex
 * patterns with named placeholders, all resolved by matchesAny and matchesRule. Every literal
 * string the class uses comes from a table decoded once when the companion object loads, so the
 * index at each call site decides the text.
 */
package com.jetbrains.toolbox

import c.b.e.JsonArray
import c.b.e.JsonObject
import com.jetbrains.toolbox.serialization.RuleSet
import com.jetbrains.toolbox.serialization.SettingsFile
import com.jetbrains.toolbox.serialization.ToolboxSettings
import com.jetbrains.toolbox.serialization.Version
import com.jetbrains.toolbox.serialization.VersionRange
import java.time.Duration

class RuleMatcher private constructor() {

    fun getVersion(): String {
        return MetricsReporter.version()
    }

    /**
     * If one side is null the other is returned unchanged, and two nulls give an empty RuleSet.
     * When both are present the id lists are concatenated with duplicates kept, and each pair of
     * fields, enums and regexps maps is joined with + into a new JsonObject.
     */
    fun mergeRules(r1: RuleSet?, r2: RuleSet?): RuleSet {
        return when {
            r1 == null && r2 == null -> RuleSet()
            r1 == null -> r2!!
            r2 == null -> r1
            else -> RuleSet(
                r1.ids + r2.ids,
                JsonCodec.toJsonObject(r1.fields + r2.fields),
                JsonCodec.toJsonObject(r1.enums + r2.enums),
                JsonCodec.toJsonObject(r1.regexps + r2.regexps)
            )
        }
    }

    fun isVersionAllowed(ranges: List<VersionRange>): Boolean {
        // The current version is parsed from entry 7 of the decoded table. A range matches when
        // min <= current and, if max is set, current <= max, so with current 2.1 a range from 2.0
        // with no max matches. An empty list never matches.
        val current = Version(strings[7])
        return ranges.any { range ->
            val max = range.max
            current >= Version(range.min) && (max == null || Version(max) >= current)
        }
    }

    /** Парсинг вайтлиста из JSON */
    fun parseWhitelist(data: ByteArray): SettingsFile {
        return ToolboxSettings.json().decodeFromJsonElement(
            SettingsFile.serializer(),
            JsonHelper.parseString(String(data, Charsets.UTF_8))
        )
    }

    /** Преобразование списка правил в карту */
    fun toRuleMap(whitelist: SettingsFile): Map<String, RuleSet> {
        val m: MutableMap<String, RuleSet> = mutableMapOf()
        // Entries that fail the version check are dropped, and a later entry with the same id
        // replaces an earlier one.
        whitelist.entries.forEach { entry ->
            if (isVersionAllowed(entry.versions)) {
                m[entry.id] = entry.rules
            }
        }
        return m
    }

    /** Проверка совпадения значения с шаблоном вайтлиста */
    fun matchesRule(value: String, rule: String, regexps: JsonObject): Boolean {
        var pattern = rule
        // Each regexps key, framed by decoded entry 2 and a closing brace, is replaced by its
        // string value before the pattern is compiled.
        regexps.forEach { (k, v) -> pattern = pattern.replace(strings[2] + k + '}', JsonCodec.asString(v)) }
        // A pattern that still holds the marker in entry 10 after substitution is rejected instead
        // of compiled.
        if (pattern.contains(strings[10])) return false
        // matches requires the whole value to fit the pattern, not just a substring of it.
        return pattern.toRegex().matches(value)
    }

    /** Проверка массива правил вайтлиста */
    private fun matchesAny(
        value: String,
        values: List<String>,
        enums: JsonObject,
        regexps: JsonObject
    ): Boolean {
        // Returns true at the first allowed entry that accepts value, and each entry is tried as
        // an exact string first.
        values.forEach { v ->
            if (value == v) return true
            if (v.startsWith(strings[28])) {
                // For entries with the entry-28 prefix, the first six characters and the last one
                // are cut off. The rest is split on | into alternatives, each compared exactly or,
                // if it contains entry 26, as a rule.
                v.substring(6, v.length - 1)
                    .split("|")
                    .forEach {
                        if (value == it) return true
                        if (it.contains(strings[26]) && matchesRule(value, it, regexps)) return true
                    }
            } else {
                // Placeholder patterns are tried as rules before any enum lookup.
                if (v.contains(strings[2]) && matchesRule(value, v, regexps)) return true
                // An entry with prefix 14 names an enum by everything after its first five
                // characters, and one with prefix 12 by the text between its first six and last
                // characters. Any other entry looks up nothing. Each enum item is then compared
                // exactly or as a rule.
                val ex: JsonArray = if (v.startsWith(strings[14])) {
                    JsonCodec.asArray(enums[v.drop(5)])
                } else if (v.startsWith(strings[12])) {
                    JsonCodec.asArray(enums[v.substring(6, v.length - 1)])
                } else {
                    JsonCodec.jsonArray()
                }
                ex.forEach {
                    val item = JsonCodec.asString(it)
                    if (value == item) return true
                    if (item.contains(strings[2]) && matchesRule(value, item, regexps)) return true
                }
            }
        }
        return false
    }

    /** Валидация данных по вайтлисту */
    fun validateEvent(rules: RuleSet, eventData: JsonObject): List<Pair<String, String>> {
        // Only failing keys produce a pair of key and message, so an empty result means every
        // field passed.
        return eventData.mapNotNull { (key, value) ->
            val element = rules.fields[key]
            // A field whose rule is missing or is not an array gets an empty allowed list, which
            // always counts as a failure.
            val allowedForKey = if (JsonCodec.isArray(element)) {
                JsonCodec.asArray(element).map { JsonCodec.asString(it) }
            } else {
                listOf()
            }
            if (allowedForKey.isEmpty()
                || !MetricsReporter.codec.matchesAny(JsonCodec.asString(value), allowedForKey, rules.enums, rules.regexps)
            ) {
                // Unlisted keys get the fixed message in entry 22, while rejected values get a
                // message built around the value itself.
                key to if (allowedForKey.isEmpty()) strings[22] else strings[27] + JsonCodec.asString(value) + strings[19]
            } else null
        }
    }

    /** Проверяет, разрешен ли id метрики вайтлистом */
    fun isAllowed(rules: RuleSet, id: String): Boolean {
        // Two fixed ids pass without checks, and an empty ids list allows every id.
        return id == strings[16] || id == strings[21]
                || rules.ids.isEmpty()
                || matchesAny(id, rules.ids, rules.enums, rules.regexps)
    }

    /** Возвращает строку для продолжительности */
    fun Duration.formatDuration(): String {
        // Durations are bucketed by whole units, checked in order: under a minute, under ten
        // minutes, under six hours, under a day, under a week, and everything else. For example,
        // 45 minutes gives toMinutes 45 and toHours 0, so it lands in the third branch.
        return when {
            toMinutes() == 0L -> strings[18]
            toMinutes() < 10 -> strings[5]
            toHours() < 6 -> strings[25]
            toDays() == 0L -> strings[15]
            toDays() < 7 -> strings[29]
            else -> strings[20]
        }
    }

    fun Double.formatDecimal(): String {
        // String.format uses the default locale, so the decimal separator follows that locale.
        return String.format(strings[23], this)
    }

    private companion object {
        // Строки класса хранятся зашифрованными и расшифровываются при загрузке
        private val strings: Array<String> = decodeStrings()

        /**
         * Fills the table from two sources in turn, each with its own key and first chunk length.
         * After each chunk, the next character's code gives the length of the following chunk. The
         * loop ends once the second source, marked by key 65, runs out.
         */
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(36)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 9
            var key = 8
            var index = -1
            while (true) {
                index++
                decoded[count++] = decode(key, toChars(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = source[index].code
                    continue
                }
                if (key == 65) break
                // Второй зашифрованный блок
                source = ""
                length = source.length
                chunkLength = 4
                key = 65
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk gets an extra xor on its only character before the shared
            // decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x59).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each character is xored with the key combined with a mask that repeats every
                // seven positions. Results are interned so that equal strings share one instance.
                val mask = when (i % 7) {
                    0 -> 88
                    1 -> 114
                    2 -> 53
                    3 -> 79
                    4 -> 84
                    5 -> 125
                    else -> 89
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
