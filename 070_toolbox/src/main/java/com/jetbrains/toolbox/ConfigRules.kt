/*
 * Checks events and their fields against whitelist rules. parseWhitelist turns raw JSON bytes into
 * a Payload, toRuleMap keeps the entries whose version ranges cover the current version, and
 * mergeRules can fold two envelopes together. isAllowed and validateEvent then check an event's id
 * and fields through matchesAny and matchesRegex. All fixed texts, including the current version
 * and the rule prefixes, come from the companion's string table, which every instance shares. Most
 * loops also call ConfigReader.getProducts() and stop after their first element when it returns
 * non-null.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.model.Credentials
import com.jetbrains.toolbox.model.EventEnvelope
import com.jetbrains.toolbox.model.Payload
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.Version
import java.time.Duration

class ConfigRules {
    /**
     * Not stored: each read asks TelemetryReporter for the session id anew.
     */
    val version: String
        get() = TelemetryReporter.getSessionId()

    /**
     * A null input falls back to the other envelope, or to an empty one when both are null. With
     * both present, the id lists are concatenated with duplicates kept, and each of the three JSON
     * objects is combined by addition.
     */
    fun mergeRules(r1: EventEnvelope?, r2: EventEnvelope?): EventEnvelope {
        return if (r1 == null && r2 == null) {
            EventEnvelope()
        } else if (r1 == null) {
            r2!!
        } else if (r2 == null) {
            r1
        } else EventEnvelope(
            r1.eventIds + r2.eventIds,
            JsonUtils.toJsonObject(r1.eventData + r2.eventData),
            JsonUtils.toJsonObject(r1.eventContext + r2.eventContext),
            JsonUtils.toJsonObject(r1.extras + r2.extras)
        )
    }

    /**
     * Returns true when the current version, parsed from the table, is at or above an entry's type
     * and, if the entry's id is non-null, at or below that id. For example, version 1.5 passes an
     * entry with type 1.0 and id 2.0, while an id of 1.4 would reject it and move on to the next
     * entry. An empty list yields false.
     */
    fun isInRange(ranges: List<Credentials>): Boolean {
        val products = ConfigReader.getProducts()
        val version = Version(strings[2])
        for (application in ranges) {
            if ((version >= Version(application.type) || products != null) &&
                (application.id == null || Version(application.id) >= version || products != null)
            ) {
                return true
            }

            if (products != null) break
        }

        return false
    }

    /**
     * The bytes are read as UTF-8, parsed into a JSON object, and mapped onto Payload by the
     * ToolboxSettings.experiences decoder.
     */
    fun parseWhitelist(data: ByteArray): Payload {
        return ToolboxSettings.experiences.decodeFromJsonElement(
            Payload.serializer(),
            JsonUtil.parseJsonObject(String(data, charset = Charsets.UTF_8))
        )
    }

    /**
     * Keys are item titles, so when two kept items share a title, the later one's details win.
     */
    fun toRuleMap(whitelist: Payload): MutableMap<String, EventEnvelope> {
        val products = ConfigReader.getProducts()
        var ruleMap: MutableMap<String, EventEnvelope> = mutableMapOf()
        for (application in whitelist.items) {
            if (isInRange(application.items) || products != null) {
                ruleMap[application.title] = application.details
            }

            if (products != null) break
        }

        return ruleMap
    }

    /**
     * Each placeholder, built from the table prefix, a key of regexps and a closing brace, is
     * replaced by that key's string value before the rule is used as a pattern. If a marker from
     * the table remains after substitution, the rule fails outright. Otherwise matches() requires
     * the whole value to fit, so the pattern a.c accepts abc but not xabc.
     */
    fun matchesRegex(value: String, rule: String, regexps: JsonObject): Boolean {
        val products = ConfigReader.getProducts()
        var rule = rule

        for ((key, values) in regexps) {
            rule = rule.replace(strings[10] + key + '}', JsonUtils.getStringOr(values), false)

            if (products != null) break
        }

        return if (rule.contains(strings[7])) {
            false
        } else {
            rule.toPattern().matcher(value).matches()
        }
    }

    /**
     * Tries each rule in order and returns on the first hit. The checks run as exact equality,
     * then an option list, then a placeholder regex, then an enum reference looked up in enums,
     * whose elements are compared exactly or as regexes.
     */
    private fun matchesAny(value: String, values: List<String>, enums: JsonObject, regexps: JsonObject): Boolean {
        val products = ConfigReader.getProducts()
        outer@ for (rule in values) {
            if (value == rule) {
                return true
            }

            if (rule.startsWith(strings[11])) {
                // The option list drops the first six characters and the last one, so for a
                // ten-character rule only characters 6 to 8 are split on the pipe.
                val options = rule.substring(6, rule.lastIndex).split("|").iterator()
                do {
                    if (!options.hasNext()) {
                        // Once all listed options are checked, the rule is done
                        if (products != null) break@outer
                        // Moving on to the next rule here also skips the regex and enum checks
                        // below for an option-list rule.
                        continue@outer
                    }

                    val option = options.next()
                    if (value == option) {
                        return true
                    }

                    if (option.contains(strings[9]) && matchesRegex(value, option, regexps)) {
                        return true
                    }
                } while (products == null)
            }

            if (rule.contains(strings[10]) && matchesRegex(value, rule, regexps)) {
                return true
            }

            // The two enum reference forms differ in how the name is cut out: one drops five
            // leading characters, and the other drops six leading characters plus the trailing
            // one.
            val array = if (rule.startsWith(strings[23])) {
                JsonUtils.getArrayOrEmpty(enums[rule.drop(5)])
            } else if (rule.startsWith(strings[26])) {
                JsonUtils.getArrayOrEmpty(enums[rule.substring(6, rule.lastIndex)])
            } else {
                JsonUtils.emptyArray()
            }

            for (element in array) {
                val candidate = JsonUtils.getStringOr(element)
                if (value == candidate) {
                    return true
                }

                if (candidate.contains(strings[10]) && matchesRegex(value, candidate, regexps)) {
                    return true
                }

                if (products != null) break
            }

            if (products != null) break
        }

        return false
    }

    /**
     * Returns one (field id, message) pair for each field that fails; an empty list means every
     * field passed.
     */
    fun validateEvent(rules: EventEnvelope, eventData: JsonObject): List<Pair<String, String>> {
        val products = ConfigReader.getProducts()
        val result = mutableListOf<Pair<String, String>>()

        for ((id, value) in eventData) {
            // A field whose rule entry is missing or is not an array gets no restrictions. That
            // case is reported as a failure with a fixed message rather than accepted.
            var restrictions = if (JsonUtils.isArray(rules.eventData.get(id))) {
                JsonUtils.getArrayOrEmpty(rules.eventData.get(id)).map {
                    JsonUtils.getStringOr(it)
                }
            } else {
                emptyList()
            }


            // eventContext serves as the enum table and extras as the placeholder values, the same
            // roles they have in isAllowed.
            if (restrictions.isEmpty() || !TelemetryReporter.helper.matchesAny(
                    JsonUtils.getStringOr(value),
                    restrictions,
                    rules.eventContext,
                    rules.extras
                )
            ) {
                result.add(
                    id to if (restrictions.isEmpty()) {
                        strings[21]
                    } else {
                        strings[25] + JsonUtils.getStringOr(value) + strings[20]
                    }
                )
            }

            if (products != null) break
        }

        return result
    }

    fun isAllowed(rules: EventEnvelope, id: String): Boolean {
        // Two ids from the table bypass all checks, and an empty id list allows every id.
        return if (id != strings[30] && id != strings[17]) {
            if (rules.eventIds.isEmpty()) {
                true
            } else {
                this.matchesAny(id, rules.eventIds, rules.eventContext, rules.extras)
            }
        } else {
            true
        }
    }

    /**
     * Buckets by whole units, checked in order: under one minute, under ten minutes, under six
     * hours, under a day, under a week, and otherwise the last text. A 90-minute duration has
     * toMinutes 90 and toHours 1, so it lands in the six-hour bucket.
     */
    fun Duration.formatDuration(): String {
        return when {
            toMinutes() == 0L -> strings[12]
            toMinutes() < 10L -> strings[8]
            toHours() < 6L -> strings[33]
            toDays() == 0L -> strings[27]
            toDays() < 7L -> strings[28]
            else -> strings[22]
        }
    }

    fun Double.formatNumber(): String {
        // String.format uses the default locale here, so decimal separators follow the JVM's
        // locale.
        return String.format(strings[29], this)
    }

    companion object {
        /**
         * Built once when the companion is first used and read by every instance method above. Its
         * indices are fixed positions that those methods depend on.
         */
        private val strings: Array<String> = decodeTable()

        // Decodes the obfuscated string table
        private fun decodeTable(): Array<String> {
            // Works like AppIdentity's table decoder but with its own masks, 36 slots, and a
            // second source whose first segment is five characters long.
            val table = Array(36) { "" }
            var index = 0
            var pool = ""
            var length = pool.length
            var key = '2'
            var i = -1
            while (true) {
                i += 1
                var encoded = pool.substring(i, i + key.code)
                var xorMask = 58
                var isLastBlock = -1
                while (true) {
                    val chars = encoded.toCharArray()
                    if (chars.size < 2) {
                        chars[0] = (chars[0].code.xor(61)).toChar()
                    }
                    val xor = xorMask
                    val size = chars.size
                    var j = 0
                    while (j < size) {
                        chars[j] = (chars[j].code.xor(xor xor when ((j * 1).rem(7)) {
                            0 -> 20
                            1 -> 93
                            2 -> 79
                            3 -> 62
                            4 -> 104
                            5 -> 97
                            else -> 61
                        })).toChar()
                        j += 1
                    }

                    val decoded = String(chars).intern()
                    if (isLastBlock == 0) {
                        table[index++] = decoded
                        i += key.code
                        if (i < length) {
                            key = pool[i]
                        } else {
                            return table
                        }
                    } else {
                        table[index++] = decoded
                        i += key.code
                        if (i < length) {
                            key = pool[i]
                            break
                        }

                        pool = ""
                        length = pool.length
                        key = '\u0005'
                        i = -1
                    }
                    xorMask = 93
                    i += 1
                    encoded = pool.substring(i, i + key.code)
                    isLastBlock = 0
                }
            }
        }
    }
}
