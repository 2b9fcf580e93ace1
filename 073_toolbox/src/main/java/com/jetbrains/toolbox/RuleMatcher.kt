/*
 * Checks events against rule sets. Whitelist bytes go through parseRules and toRulesMap, which
 * keep only entries whose version ranges contain the current version. mergeRules combines a user
 * rule set with a global one. isAllowed then checks an event id, and validateEvent checks each
 * event-data value. Both use matchesAny, which reads extras as named enum lists and metadata as
 * named regexps. Every literal the checks compare against comes from the companion STRINGS table,
 * which is built once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.EventMessage
import com.jetbrains.toolbox.serialization.ItemGroup
import com.jetbrains.toolbox.serialization.TextValue
import com.jetbrains.toolbox.serialization.ToolboxSettings
import com.jetbrains.toolbox.serialization.VersionSource

import java.time.Duration

import kotlinx.serialization.json.JsonObject

class RuleMatcher private constructor(){
    val version: String
        get() = MetricsReporter.getSessionId()

    /**
     * If only one side is present, that instance is returned as it is. If both are present, the id
     * lists are concatenated and the maps are combined with Kotlin's map plus, so a global entry
     * replaces a user entry with the same key.
     */
    fun mergeRules(userRules: EventMessage?, globalRules: EventMessage?): EventMessage {
        return if (userRules == null && globalRules == null) {
            EventMessage()
        } else if (userRules == null) {
            globalRules!!
        } else if (globalRules == null) {
            userRules
        } else {
            EventMessage(
                eventIds = (userRules.eventIds + globalRules.eventIds),
                eventData = JsonHelper.fromMap(userRules.eventData + globalRules.eventData),
                extras = JsonHelper.fromMap(userRules.extras + globalRules.extras),
                metadata = JsonHelper.fromMap(userRules.metadata + globalRules.metadata)
            )
        }
    }


    /**
     * Both bounds are inclusive: the current version must be at least range.text and, when a hint
     * is present, at most the hint. An empty list gives false.
     */
    fun isInAnyRange(ranges: List<TextValue>): Boolean {
        val currentVersion = VersionSource(STRINGS[15])
        return ranges.any { range ->
            currentVersion >= VersionSource(range.text)
                    && (range.hint == null || VersionSource(range.hint!!) >= currentVersion)
        }
    }

    fun parseRules(data: ByteArray): ItemGroup{
        return ToolboxSettings.json.decodeFromJsonElement(ItemGroup.serializer(), JsonParser.parseText(String(data)))
    }

    /**
     * LinkedHashMap keeps the whitelist order. If a name appears twice, the later in-range item
     * overwrites the earlier one. Items with no matching range are dropped.
     */
    fun toRulesMap(whitelist: ItemGroup): Map<String, EventMessage> {
        val rulesMap = LinkedHashMap<String, EventMessage>()
        for (item in whitelist.items) {
            if (isInAnyRange(item.items)) {
                rulesMap[item.name] = item.details
            }
        }
        return rulesMap
    }

    /**
     * Each regexp key k is substituted wherever the rule has STRINGS[29] + k + "}". If STRINGS[14]
     * still remains afterwards, the rule fails. contains accepts a match anywhere in value, so any
     * anchoring must be written in the pattern itself.
     */
    fun matchesPattern(value: String, rule: String, regexps: JsonObject): Boolean {
        var pattern = rule
        // substitute every named regexp into the rule
        for (v in regexps) {
            pattern = pattern.replace(STRINGS[29] + v.key + "}", v.value.getStringOrDefault())
        }

        if (pattern.contains(STRINGS[14])) {
            return false
        }
        return value.contains(Regex(pattern))
    }

    /**
     * Each rule is tried in this order: exact equality, the STRINGS[17] alternation form, a plain
     * pattern, then an enum reference. For an alternation rule, the alternatives' result is
     * returned directly and enums are never consulted.
     */
    private fun matchesAny(value: String, values: List<String>, enums: JsonObject, regexps: JsonObject): Boolean {
        if (values.any { rule ->
                if (value == rule) {
                    return@any true
                }
                if (rule.startsWith(STRINGS[17])) {
                    // The first six characters and the final character are stripped. For a rule of
                    // length 10, substring(6, 9) keeps indices 6 to 8, and that text is split on
                    // "|".
                    return@any rule.substring(6, rule.length - 1).split("|").any { pattern ->
                        if (value == pattern) {
                            return@any true
                        }
                        if (pattern.contains(STRINGS[8])) {
                            return@any matchesPattern(value, pattern, regexps)
                        }
                        return@any false
                    }
                }
                if (rule.contains(STRINGS[8]) && matchesPattern(value, rule, regexps)) {
                    return@any true
                }
                // A rule with the STRINGS[1] prefix names its enum after dropping five characters;
                // the STRINGS[23] form drops six and the last character. An unknown enum name
                // yields an empty array, so the rule fails.
                val allowedEnums = if (rule.startsWith(STRINGS[1])) {
                    enums[rule.drop(5)].asArrayOrEmpty()
                } else if (rule.startsWith(STRINGS[23])) {
                    enums[rule.substring(6, rule.length - 1)].asArrayOrEmpty()
                } else {
                    JsonHelper.toJsonArray()
                }
                allowedEnums.any { enumValue ->
                    val enumString = enumValue.getStringOrDefault()
                    if (value == enumString) {
                        return@any true
                    }

                    if (enumString.contains(STRINGS[8])) {
                        return@any matchesPattern(value, enumString, regexps)
                    }
                    return@any false
                }
            }) {
            return true
        }
        return false
    }


    /**
     * A key whose entry in rules.eventData is missing or not an array is reported with
     * STRINGS[11]. A value that matches none of the allowed entries is reported with a message
     * that embeds the value. An empty result means every field passed.
     */
    fun validateEvent(rules: EventMessage, eventData: JsonObject): List<Pair<String, String>> {
        val violations = ArrayList<Pair<String, String>>()
        for (d in eventData) {
            val allowed = rules.eventData[d.key]
            val allowedValues = if (isJsonArray(allowed)) {
                allowed.asArrayOrEmpty().map { it.getStringOrDefault() }
            } else {
                emptyList()
            }

            if (allowedValues.isEmpty()
                    || !MetricsReporter.getJson().matchesAny(d.value.getStringOrDefault(), allowedValues, rules.extras, rules.metadata)) {
                violations.add(d.key to if (allowedValues.isEmpty()) {
                    STRINGS[11]
                } else {
                    STRINGS[9] + d.value.getStringOrDefault() + STRINGS[22]
                })
            }
        }
        return violations
    }


    /**
     * Two fixed ids bypass the rules. An empty eventIds list lets every id through.
     */
    fun isAllowed(rules: EventMessage, id: String): Boolean {
        if(id == STRINGS[5] || id == STRINGS[24])
            return true
        else
            if(rules.eventIds.isEmpty()) {
                return true //no rules for eventId = should send by default
            } else {
                return matchesAny(id, rules.eventIds, rules.extras, rules.metadata) //evaluate the list of rules
            }
    }
    /**
     * Maps the duration to one of a fixed set of coarse bucket labels.
     */
    public fun Duration.formatDuration(): String {
        // Buckets are: under one minute, under ten minutes, under six hours, under one day, under
        // seven days, else. For example, 90 minutes gives toMinutes 90 and toHours 1, which
        // selects STRINGS[4].
        return when {
            toMinutes() == 0L -> STRINGS[16]
            toMinutes() < 10L -> STRINGS[20]
            toHours() < 6L -> STRINGS[4]
            toDays() == 0L -> STRINGS[0]
            toDays() < 7L -> STRINGS[25]
            else -> STRINGS[28]
        }
    }

    /**
     * Formats the number with a fixed format pattern.
     */
    public fun Double.formatValue(): String {
        // String.format uses the default locale, so separators can differ between machines.
        return String.format(STRINGS[13], this)
    }

    private companion object {
        // string table, decoded once when the class is loaded
        private val STRINGS: Array<String> = run {
            // There are 36 slots, filled in order through count. The later cast to Array<String>
            // assumes every slot was filled.
            val table = arrayOfNulls<String>(36)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            // The first chunk length is preset. After that, each chunk's length is read from the
            // character just before it, and the offset++ at the loop top skips that character.
            var chunkLength = '\r'.code
            var offset = -1
            var key = 94
            var lastBlob = false
            while (true) {
                offset++
                table[count++] = decode(key, toChars(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < blobLength) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                // switch to the second encoded blob
                blob = ""
                blobLength = blob.length
                chunkLength = 'J'.code
                offset = -1
                // The second blob restarts at offset -1, with its own first length and key 100
                // instead of 94.
                key = 100
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            (table as Array<String>)
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // One-character chunks get an extra xor with 0x2d before decode runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven characters and is combined with the key, so equal
                // characters at different positions decode differently.
                val mask = when (index % 7) {
                    0 -> 3
                    1 -> 28
                    2 -> 74
                    3 -> 56
                    4 -> 98
                    5 -> 46
                    else -> 45
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
