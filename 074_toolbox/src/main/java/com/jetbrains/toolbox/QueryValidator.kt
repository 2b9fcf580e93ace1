/*
 * Checks a JSON query against a fixed map of named values and returns messages for the constraints
 * that fail. Every query key must exist in values. An object value is checked operator by operator
 * through the validators table, and any other value is compared with the validator under
 * strings[1]. Ordering operators go through compareValues, which picks integer, Version or text
 * comparison from the operand types. An empty list means every check passed. An unknown key, an
 * unknown operator or a failed plain comparison stops at once with a single fixed message and
 * drops any messages gathered so far.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import c.b.e.contentOrNull
import c.b.e.jsonPrimitive
import com.jetbrains.toolbox.model.Version

class QueryValidator(private val values: Map<String, Any> = emptyMap()) {
    /**
     * Equality and inequality compare text forms, so Int 5 equals "5". The four ordering entries
     * use compareValues.
     */
    private val validators: Map<String, (Any, Any) -> Boolean> = mapOf(
        strings[5] to { a: Any, b: Any -> a.toString() == b.toString() },
        strings[3] to { a: Any, b: Any -> a.toString() != b.toString() },
        strings[4] to { a: Any, b: Any -> compareValues(a, b) > 0 },
        strings[6] to { a: Any, b: Any -> compareValues(a, b) >= 0 },
        strings[2] to { a: Any, b: Any -> compareValues(a, b) < 0 },
        strings[7] to { a: Any, b: Any -> compareValues(a, b) <= 0 },
    )

    private fun compareValues(a: Any, b: Any): Int {
        // Integer comparison takes priority over Version. With a = 5 and b = "10", both become
        // Ints and the result is negative, while a text comparison of "5" and "10" would be
        // positive. Only Int triggers this branch, so a Long value on both sides falls through to
        // Version or text comparison.
        if (a is Int || b is Int) {
            return toInt(a).compareTo(toInt(b))
        }

        if (a is Version || b is Version) {
            return toVersion(a).compareTo(toVersion(b))
        }

        return a.toString().compareTo(b.toString())
    }

    private fun toVersion(x: Any): Version {
        if (x is Version) {
            return x;
        }

        if (x is String) {
            return Version(x)
        }

        // A side that is neither Version nor String, such as an Int paired with a Version, becomes
        // Version.empty().
        return Version.empty()
    }

    private fun toInt(x: Any): Int {
        if (x is Number) {
            return x.toInt();
        }

        // Text that is not a number makes toInt throw, so an Int value compared with non-numeric
        // option text fails with an exception instead of a message.
        if(x is String) {
            return x.toInt()
        }

        return 0
    }


    fun validate(query: JsonObject): List<String> {
        val results = mutableListOf<String>()

        for (key in query.keys) {
            if (!values.keys.contains(key)) {
                return listOf(strings[11])
            }

            val keyValues = query[key]

            // An object holds one constraint per operator; anything else is compared as a plain value.
            if (keyValues is JsonObject) {
                for(optionKey in keyValues.keys) {
                    // Entries keyed by strings[0] are skipped and are not treated as operators.
                    if(optionKey == strings[0]) {
                        continue
                    }

                    if(!validators.containsKey(optionKey)) {
                        return listOf(strings[13])
                    }

                    val validator = validators.getValue(optionKey)
                    val value = values.getValue(key)
                    // A missing or null option becomes "", so options always reach a validator as
                    // String. Only the values side can be Int or Version.
                    val optionValue = keyValues[optionKey]?.jsonPrimitive?.contentOrNull ?: ""

                    if (!validator(value, optionValue)) {
                        // The message comes from the strings[14] entry, with each strings[10]
                        // replaced by the value's text. One message is added for each failing
                        // operator.
                        val text = keyValues[strings[14]]?.jsonPrimitive?.contentOrNull ?: ""
                        results.add(text.replace(strings[10], value.toString()))
                    }
                }
            } else {
                val optionValue = keyValues?.jsonPrimitive?.contentOrNull ?: ""
                val validator = validators.getValue(strings[1])
                val v = values[key] ?: ""

                if (!validator(v, optionValue)) {
                    return listOf(strings[13])
                }
            }
        }

        return results
    }

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table; every entry after the first of a segment is preceded by its length.
        init {
            val table = Array(15) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 13
            var index = -1
            var key = 11
            var lastSegment = false
            while (true) {
                index++
                table[count++] = decode(key, unmask(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                data = ""
                length = data.length
                chunk = 20
                index = -1
                key = 1
                lastSegment = true
            }
            strings = table
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-character chunk is changed, by XOR with 0x35; longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 124
                    1 -> 73
                    2 -> 71
                    3 -> 82
                    4 -> 82
                    5 -> 31
                    else -> 53
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
