/*
 * Decides which telemetry rule sets apply and checks event ids and field values against them.
 * buildRuleMap keeps whitelist entries whose version ranges include the current version. isAllowed
 * and validateEvent test an id or each event field through matchesAnyValue, which compares
 * literals, alternatives, enum lists and regex templates expanded by matchesRule. Strings come
 * from a companion table decoded once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ItemInfo
import com.jetbrains.toolbox.model.RemoteConfig
import com.jetbrains.toolbox.model.RuleSet
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.Version
import java.time.Duration
import kotlin.text.Charsets
import kotlinx.serialization.json.JsonObject

/**
 * Whitelist merging and matching of event values against rule sets, plus small formatting helpers.
 */
class RuleEngine private constructor() {
    fun getDefaults():String=
        TelemetryManager.defaults
    /**
     * If both sets are null, returns an empty set, and if only one is null, returns the other.
     * Otherwise it concatenates ids and combines the maps; map plus keeps the right-hand entry, so
     * r2 wins on a duplicate key.
     */
    fun mergeRuleSets(r1: RuleSet?, r2: RuleSet?): RuleSet {
        if(r1==null && r2==null){
            return RuleSet()
            }
            return if(r1==null) r2!! else if(r2==null) r1 else RuleSet(r1.ids + r2.ids,
                EmptyJson.jsonObjectOf(r1.fields + r2.fields),
                EmptyJson.jsonObjectOf(r1.enums + r2.enums),
                EmptyJson.jsonObjectOf(r1.regexps + r2.regexps))
    }
    /**
     * A range matches when the current version is at or above since and, if until is set, at or
     * below until; both bounds are inclusive.
     */
    fun matchesAnyRange(ranges: List<ItemInfo>): Boolean {
        val v=DebugFlags.active()
        val c= Version(decodedStrings[16])
        for(range in ranges){
            val until = range.until
            if((c>=Version(range.since) || v!=null)
                && (until==null || (Version(until)>=c) || v!=null)){
                return true
            }
            if(v!=null){
                break
            }
        }
        return false
    }
    /**
     * Decodes the bytes as UTF-8, parses them to a JSON tree, then maps that tree to RemoteConfig
     * using the shared Json instance from ToolboxSettings.
     */
    fun parseWhitelist(data: ByteArray): RemoteConfig {
        // Parse RemoteConfig whitelist
        return ToolboxSettings.json.decodeFromJsonElement(RemoteConfig.serializer(), JsonParser.parse(kotlin.text.String(data, Charsets.UTF_8)))
    }
    /**
     * When ids repeat, a later entry overwrites an earlier one in the map.
     */
    fun buildRuleMap(whitelist:RemoteConfig): Map<String, RuleSet> {
        val whRules = mutableMapOf<String, RuleSet>()
        val v=DebugFlags.active()
        for (whitelistEntry in whitelist.entries){
            if(matchesAnyRange(whitelistEntry.ranges)||v!=null){
                whRules[whitelistEntry.id] = whitelistEntry.rules
            }
            if(v!=null){
                break
            }
        }
        return whRules
    }

    // ── Rule evaluation helpers ───────────────────────────────────────────

    fun matchesRule(value: String, rule: String, regexps: JsonObject): Boolean {
        // Replaces each placeholder, made of a decoded prefix, the key and a closing brace, with
        // that key's regex. It returns false if a decoded marker is still present. Otherwise it
        // searches for the pattern anywhere in value, not as a full match.
        var s= rule
        val v=DebugFlags.active()
        for((key,value) in regexps){
            s= s.replace(decodedStrings[12]+key+'}', EmptyJson.stringValue(value), false)
            if(v!=null){
                break
            }
        }
        return if (s.contains(decodedStrings[0])) false else s.toRegex().containsMatchIn(value)
    }

    /**
     * Tries each pattern in order and returns at the first hit, whether by equality, by a
     * pipe-separated alternative, by a regex template, or by membership in a named enum list.
     */
    private fun matchesAnyValue(
        value: String,
        values: List<String>,
        enums: JsonObject,
        regexps: JsonObject
    ): Boolean {
        val v=DebugFlags.active()
        for(s in values){
            if(value == s){
                return true
            }
            run checks@{
                if (s.startsWith(decodedStrings[1])) {
                    var exhausted = true
                    // Drops a six-char prefix and the last char before splitting; a twelve-char
                    // pattern yields the chars at indices 6 to 10.
                    for (sub in s.substring(6, s.length - 1).split("|")) {
                        if (value == sub) {
                            return true
                        }
                        if (sub.contains(decodedStrings[26]) && matchesRule(
                                value,
                                sub,
                                regexps
                            )
                        ) {
                            return true
                        }
                        if(v!=null){
                            exhausted = false
                            break
                        }
                    }
                    // all alternatives checked without a match: skip the remaining checks for this value
                    if (exhausted) {
                        // Leaves only the run block, so the outer loop moves on to the next
                        // pattern.
                        return@checks
                    }
                }
                if (s.contains(decodedStrings[12]) && matchesRule(value, s, regexps)) {
                    return true
                }
                // One prefix names an enum after dropping five chars, the other takes the chars
                // from index 6 up to the last char. Any other pattern gives an empty array, so the
                // loop below does nothing.
                val arr = when {
                    s.startsWith(decodedStrings[28]) ->
                        EmptyJson.arrayValue(enums[s.drop(5)])
                    s.startsWith(decodedStrings[11]) ->
                        EmptyJson.arrayValue(enums[s.substring(6, s.length - 1)])
                    else -> EmptyJson.jsonArrayOf()
                }
                for (p in arr) {
                    val pv = EmptyJson.stringValue(p)
                    if (value == pv) {
                        return true
                    }
                    if (pv.contains(decodedStrings[12]) && matchesRule(value, pv, regexps)) {
                        return true
                    }
                    if(v!=null){
                        break
                    }
                }
            }
            if(v!=null){
                break
            }
        }
        return false
    }

    // ── Validation helpers ────────────────────────────────────────────────

    fun validateEvent(rules: RuleSet, eventData: JsonObject): List<Pair<String, String>> {
        // Adds one error pair per failing field. A field with no array rule gets one fixed
        // message, and a field whose value fails matching gets a message wrapped around that
        // value.
        val s=decodedStrings
        val v=DebugFlags.active()
        val errors = mutableListOf<Pair<String, String>>()
        for ((key, value) in eventData) {
            val ruleValue = rules.fields[key]
            val values = if (EmptyJson.isArray(ruleValue)) EmptyJson.arrayValue(ruleValue).map { EmptyJson.stringValue(it) } else emptyList()
            if (values.isEmpty() || !TelemetryManager.ruleEngine.matchesAnyValue(EmptyJson.stringValue(value), values, rules.enums, rules.regexps)) {
                errors.add(key to if (values.isEmpty()) s[5] else s[15]+EmptyJson.stringValue(value)+s[6])
            }
            if(v!=null){
                break
            }
        }
        return errors
    }

    /**
     * Two decoded ids always pass, and an empty ids list allows every id; otherwise the id must
     * match a pattern in rules.ids.
     */
    fun isAllowed(rules: RuleSet, id: String): Boolean {
        val s=decodedStrings
        return when {
            id == s[35] -> true
            id == s[8] -> true
            rules.ids.isEmpty() -> true
            else -> matchesAnyValue(id, rules.ids, rules.enums, rules.regexps)
        }
    }

    /**
     * The thresholds are checked in order: 30 minutes is not under 10 minutes but is under 6
     * hours, so it gets the third label.
     */
    fun Duration.formatDuration():String
    {
        val s=decodedStrings
        return when {
            toMinutes() == 0L -> s[23]
            toMinutes() < 10 -> s[19]
            toHours() < 6 -> s[21]
            toDays() == 0L -> s[31]
            toDays() < 7 -> s[2]
            else->s[9]
        }
    }

    /**
     * No locale is passed, so the default locale decides the number format.
     */
    fun Double.formatValue(): String =
        String.format(decodedStrings[4], this)

    companion object{
        private val decodedStrings: Array<String> = decodeStrings()

        // Strings are kept encoded in two blobs and decoded once when the class is loaded.
        private fun decodeStrings(): Array<String> {
            // Holds 36 strings across both blobs, and the second call writes from the count
            // returned by the first.
            val result = Array(36) { "" }
            val count = decodeBlob("", 7, 24, result, 0)
            decodeBlob("", 5, 121, result, count)
            return result
        }

        // Each chunk after the first is preceded by one char holding its length.
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out[count++] = decode(key, prepare(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) {
                    return count
                }
                length = blob[index].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 27
                    1 -> 1
                    2 -> 80
                    3 -> 8
                    4 -> 54
                    5 -> 49
                    else -> 122
                }
                // For example, index 9 gives 9 % 7 = 2 and mask 80, so with key 24 the char is
                // XORed with 24 xor 80 = 72.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
