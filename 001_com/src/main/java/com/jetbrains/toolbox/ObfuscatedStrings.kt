/*
 * Filters events against version-gated allow rules. A settings bundle is parsed from bytes, and
 * only groups whose version ranges include a fixed version from the string table are kept, by
 * label. Each rule set lists allowed event ids and allowed values for each event-data key. A rule
 * entry matches by exact value, by a regex with named placeholders filled in, or through a named
 * list in enums, and mergeRules joins two rule sets. The companion builds the string table once
 * when it initializes, and the matching, duration and format methods index into it.
 */
package com.jetbrains.toolbox

import c.b.e.JsonElement
import c.b.e.JsonObject
import com.jetbrains.toolbox.serialization.TextPair
import com.jetbrains.toolbox.serialization.EventMessage
import com.jetbrains.toolbox.serialization.ShellLaunchersKey
import com.jetbrains.toolbox.serialization.SettingsBundle
import com.jetbrains.toolbox.serialization.Version
import java.time.Duration
import kotlin.jvm.internal.DefaultConstructorMarker
import kotlin.text.Bn

class ObfuscatedStrings private constructor() {

    constructor(marker: DefaultConstructorMarker?) : this()

    val appName: String
        get() = AppConstants.appName()

    /**
     * If only one side is null, the other is returned, and two nulls give an empty EventMessage.
     * Otherwise the id lists are concatenated and the three maps are joined with plus, so on a
     * duplicate key r2's entry wins.
     */
    fun mergeRules(r1: EventMessage?, r2: EventMessage?): EventMessage {
        return when {
            r1 == null && r2 == null -> EventMessage()
            r1 == null -> r2!!
            r2 == null -> r1
            else -> EventMessage(
                r1.eventIds + r2.eventIds,
                fromMap(r1.eventData + r2.eventData),
                fromMap(r1.enums + r2.enums),
                fromMap(r1.regexps + r2.regexps)
            )
        }
    }

    /**
     * A range matches when the version is at least its title and, if subtitle is non-null, at most
     * subtitle. For example, version 2.1 matches title 2.0 with a null subtitle but not title 2.0
     * with subtitle 2.0. An empty list gives false.
     */
    fun isVersionInRanges(ranges: List<TextPair>): Boolean {
        val version = Version(strings[14])
        return ranges.any { range ->
            version >= Version(range.title) &&
            range.subtitle.let { it == null || Version(it) >= version }
        }
    }

    fun parseWhitelist(data: ByteArray): SettingsBundle {
        return ShellLaunchersKey.json.decodeFromJsonElement(
            SettingsBundle.serializer(),
            JsonTextParser.parse(String(data)) as JsonElement
        )
    }

    /**
     * LinkedHashMap keeps bundle order. A later group with the same label replaces the earlier
     * settings but keeps the first key's position.
     */
    fun buildRuleMap(whitelist: SettingsBundle): Map<String, EventMessage> {
        val rules = LinkedHashMap<String, EventMessage>()
        whitelist.items.forEach { group ->
            if (isVersionInRanges(group.metadata)) {
                rules[group.label] = group.settings
            }
        }
        return rules
    }

    /**
     * Each key that fails yields a pair of the key and a message, and keys that pass map to null
     * and are dropped. A key with no allowed values gets a fixed message, and a value that matches
     * no allowed entry gets a message embedding that value.
     */
    fun findViolatedRules(rules: EventMessage, eventData: JsonObject): List<Pair<String, String>> {
        return eventData.mapNotNull { (key, value) ->
            val element = rules.eventData[key]
            // A missing key or a non-array element gives an empty list, which is reported rather
            // than allowed.
            val allowedValues = if (element.isArray()) {
                element.asJsonArray().map { it.asString() }
            } else {
                emptyList()
            }

            if (allowedValues.isNotEmpty() &&
                AppConstants.Companion.isAllowed(value.asString(), allowedValues, rules.enums, rules.regexps)
            ) {
                null
            } else {
                key to if (allowedValues.isEmpty()) {
                    strings[26]
                } else {
                    "${strings[20]}${value.asString()}${strings[24]}"
                }
            }
        }
    }

    /**
     * Two fixed ids from the table always pass, and an empty eventIds list allows any id.
     * Otherwise the private matcher checks the id against eventIds with the same enums and
     * regexps.
     */
    fun isAllowed(rules: EventMessage, id: String): Boolean {
        return when {
            id == strings[34] || id == strings[8] -> true
            rules.eventIds.isEmpty() -> true
            else -> isAllowed(id, rules.eventIds, rules.enums, rules.regexps)
        }
    }

    /**
     * Each regexps key, wrapped in a table prefix and a closing brace, is replaced in the rule by
     * its value before compiling.
     */
    fun matchesRegexRule(value: String, rule: String, regexps: JsonObject): Boolean {
        var variabledFilter = rule
        // Substitute every named regexp placeholder with its definition
        regexps.forEach { (key, regexValue) ->
            variabledFilter = variabledFilter.a(strings[32] + key + '}', regexValue.asString())
        }

        // If the filled-in pattern still contains table entry 0, the rule fails without compiling
        // a regex.
        if (variabledFilter.d(strings[0])) return false
        val regex = Bn(variabledFilter)
        return regex.a(value)
    }

    private fun isAllowed(
        value: String,
        values: List<String>,
        enums: JsonObject,
        regexps: JsonObject
    ): Boolean {
        // The any lambda returns from the whole function on an exact match, so later rules are
        // skipped.
        return values.any { rule ->
            if (value == rule) return true
            when {
                rule.a(strings[21]) -> {
                    // Drops the first six characters and the last one, and each item derived from
                    // the rest is matched exactly, or as a regex when it contains table entry 15.
                    rule.substring(6, rule.length - 1).b("")
                        .any { subRule ->
                            value == subRule ||
                            (subRule.d(strings[15]) && matchesRegexRule(value, subRule, regexps))
                        }
                }
                rule.d(strings[15]) && matchesRegexRule(value, rule, regexps) -> true
                else -> {
                    // An enum reference resolves to an array in enums, and any other rule yields
                    // an empty array and so fails.
                    val namedValues = when {
                        rule.a(strings[25]) -> enums[rule.c(5)].asJsonArray()
                        rule.a(strings[9]) -> enums[rule.substring(6, rule.length - 1)].asJsonArray()
                        else -> jsonArrayOf()
                    }
                    namedValues.any { element ->
                        val namedValue = element.asString()
                        value == namedValue ||
                        (namedValue.d(strings[15]) && matchesRegexRule(value, namedValue, regexps))
                    }
                }
            }
        }
    }

    /**
     * Picks one of six table labels by checking thresholds in order: under 1 minute, under 10
     * minutes, under 6 hours, under a day, under a week, then anything longer. For example, 3
     * hours passes the first two checks and lands on entry 3.
     */
    fun Duration.describeTimeCount(): String {
        return when {
            toMinutes() == 0L  -> strings[29]
            toMinutes() < 10L  -> strings[31]
            toHours() < 6L     -> strings[3]
            toDays() == 0L     -> strings[7]
            toDays() < 7L      -> strings[16]
            else               -> strings[35]
        }
    }

    fun Double.format(): String = strings[27].format(this)

    private companion object {
        // Filled once, when the companion initializes, before any method reads an index.
        private val strings: Array<String> = decodeStrings()

        // Decodes the two length-prefixed string blocks into the string table
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(36)
            val count = decodeBlock("", 7, 11, decoded, 0)
            decodeBlock("", 7, 124, decoded, count)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        // The first chunk length is given, and after each chunk the next character's code is the
        // length of the following chunk. Decoded chunks fill out from start, and the next free
        // index is returned.
        private fun decodeBlock(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                out[count++] = xorDecrypt(key, block.substring(index, index + length).toXorChars())
                index += length
                if (index >= block.length) return count
                length = block[index].code
                index++
            }
        }

        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR before the main pass.
                chars[0] = (chars[0].code xor 0x3c).toChar()
            }
            return chars
        }

        private fun xorDecrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 27
                    1 -> 29
                    2 -> 108
                    3 -> 96
                    4 -> 65
                    5 -> 51
                    else -> 60
                }
                // Each character is XORed with the key combined with a mask that cycles over seven
                // values by position.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
