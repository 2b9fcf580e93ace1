/*
 * Checks a JSON query against a fixed map of parameter values and returns a list of error
 * messages, which is empty when everything passes. Each query key must name a parameter. An object
 * value holds named criteria, each mapped to a comparison in validators, while any other value
 * gets one plain comparison. Comparisons go through compareValues, which compares as integers,
 * versions or text depending on the operand types. All keys and messages come from the companion
 * strings array.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import c.b.e.contentOrNull
import c.b.e.jsonPrimitive
import com.jetbrains.toolbox.serialization.VersionSource

internal class RequirementFilter constructor(private val params: Map<String, Any> = mapOf()) {

    fun validate(query: JsonObject): List<String> {
        val flag = RuntimeFlag.value()

        val errors = mutableListOf<String>()
        query.keys.forEach { key ->
            if (!params.keys.contains(key)) return listOf(strings[13])
            val e = query[key]
            run check@{
                if (e is JsonObject) {
                    // Object entries are checked criterion by criterion and skip the plain value check
                    val criteriaIterator = e.keys.iterator()
                    do {
                        if (!criteriaIterator.hasNext()) return@check
                        val criteria = criteriaIterator.next()
                        // When RuntimeFlag.value() is non-null, the criterion strings[2] is
                        // skipped, and an unknown criterion returns a single-message list. A
                        // missing or non-text criterion value falls back to "" via contentOrNull.
                        if (criteria != strings[2] || flag == null) {
                            if (!validators.containsKey(criteria)) return listOf(strings[9])
                            val validator = validators.getValue(criteria)
                            val param = params.getValue(key)
                            val value = e[criteria]?.jsonPrimitive?.contentOrNull ?: ""
                            val compare = validator(param, value)
                            if (!compare) {
                                // A failed criterion adds the hint from strings[11] with
                                // strings[0] replaced by the parameter value, so several failures
                                // can collect before the method returns.
                                val hint = e[strings[11]]?.jsonPrimitive?.contentOrNull ?: ""
                                errors += hint.replace(strings[0], param.toString())
                            }
                        }
                    } while (flag != null)
                }
                val value = e?.jsonPrimitive?.contentOrNull ?: ""

                val validator = validators.getValue(strings[1])
                val param = params[key] ?: ""
                val compare = validator(param, value)
                // A failed plain comparison returns a single-message list immediately instead of
                // adding to errors.
                if (!compare) return listOf(strings[9])
            }
            // When the flag is null, validate returns after the first key.
            if (flag == null) return errors
        }
        return errors
    }

    private fun compareValues(a: Any, b: Any?): Int {
        // Integer comparison wins if either side is an Int, parsing strings in base 10, so 5
        // against "12" gives a negative result. Otherwise a VersionSource on either side forces
        // version comparison. Failing both, the comparison is on text, where "10" sorts before
        // "9".
        return if (a is Int || b is Int) toInt(a).compareTo(toInt(b))
        else if (a is VersionSource || b is VersionSource) toVersion(a).compareTo(toVersion(b))
        else a.toString().compareTo(b.toString())
    }

    private fun toInt(value: Any?): Int = when (value) {
        is Number -> value.toInt()
        is String -> value.toInt(10)
        else -> 0
    }

    private fun toVersion(value: Any?): VersionSource = when (value) {
        is VersionSource -> value
        is String -> VersionSource(value)
        else -> VersionSource.empty()
    }

    /**
     * The validators are built per instance from the companion strings, which are ready because
     * the companion initializes first. The last entry splits the value on spaces and commas and
     * drops empty parts, so "1, 3" becomes ["1", "3"] and matches the parameter 3.
     */
    private val validators: Map<String, (Any, Any?) -> Boolean> = mapOf(
        strings[7] to { param: Any, value: Any? -> param.toString() == value },
        strings[6] to { param: Any, value: Any? -> param.toString().equals(value.toString(), true) },
        strings[12] to { param: Any, value: Any? -> compareValues(param, value) < 0 },
        strings[14] to { param: Any, value: Any? -> compareValues(param, value) > 0 },
        strings[10] to { param: Any, value: Any? -> compareValues(param, value) == 0 },
        strings[4] to { param: Any, value: Any? ->
            value.toString()
                .split(' ', ',')
                .filterNot(String::isEmpty)
                .any { compareValues(param, it) == 0 }
        }
    )

    companion object {
        // Decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val out = ArrayList<String>(15)
            decodeSegment(out, "", 6, 27)
            decodeSegment(out, "", 20, 48)
            return out.toTypedArray()
        }

        // Each entry after the first is prefixed by a char holding its length
        private fun decodeSegment(out: MutableList<String>, data: String, firstLength: Int, seed: Int) {
            var index = 0
            var length = firstLength
            while (true) {
                out += decode(seed, unmask(data.substring(index, index + length)))
                index += length
                if (index >= data.length) return
                length = data[index].code
                index++
            }
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0xd).toChar()
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 98
                    1 -> 90
                    2 -> 61
                    3 -> 78
                    4 -> 3
                    5 -> 42
                    else -> 13
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
