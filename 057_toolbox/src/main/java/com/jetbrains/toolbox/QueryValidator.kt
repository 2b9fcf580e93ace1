/*
 * Checks a JSON query against a fixed map of named values. Each top-level key must exist in the
 * map. An object node lists operator names mapped to expected values, while a primitive node is
 * checked with the operator at strings[3]. Failed comparisons in object nodes add messages to a
 * list. An unknown key or operator, or a failed primitive check, ends validation at once with a
 * single fixed message. Ordering comparisons treat the operands as Int, Version or plain strings,
 * depending on their types.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import c.b.e.contentOrNull
import c.b.e.jsonPrimitive
import com.jetbrains.toolbox.model.Version

class QueryValidator(private val values: Map<String, Any> = emptyMap()) {
    /**
     * Maps each operator name to a comparison of an actual value with an expected value: two
     * compare toString results, and four use the sign of compareValues.
     */
    private val validators = mapOf<String, (Any, Any) -> Boolean>(
            strings[10] to { value: Any, expected: Any -> value.toString() == expected.toString() },
            strings[9] to { value: Any, expected: Any -> value.toString() != expected.toString() },
            strings[0] to { value: Any, expected: Any -> compareValues(value, expected) > 0 },
            strings[14] to { value: Any, expected: Any -> compareValues(value, expected) < 0 },
            strings[2] to { value: Any, expected: Any -> compareValues(value, expected) >= 0 },
            strings[12] to { value: Any, expected: Any -> compareValues(value, expected) <= 0 }
            )

    fun validate(query: JsonObject): List<String> {
        val errors = mutableListOf<String>()
        for (key in query.keys) {
            if (!values.keys.contains(key))
                // Returns a one-element list at once, which drops any errors already collected for
                // earlier keys.
                return listOf(strings[1])

            val node = query[key]
            if (node is JsonObject) {
                for (subKey in node.keys) {
                    // The entry under strings[4] is skipped because it is not an operator.
                    if (subKey == strings[4])
                        continue

                    if (!validators.containsKey(subKey)) {
                        return listOf(strings[7])
                    }
                    else {
                        val validator = validators.getValue(subKey)
                        val value = values.getValue(key)
                        // The expected value is always a String, taken from JSON content or ""
                        // when it is absent or JSON null.
                        val expected = node[subKey]?.jsonPrimitive?.contentOrNull ?: ""
                        if (!validator(value, expected)) {
                            val error = node[strings[5]]?.jsonPrimitive?.contentOrNull ?: ""
                            // The failure text is read from the same node under strings[5], with
                            // each strings[13] replaced by the actual value.
                            errors.add(error.replace(strings[13], value.toString()))
                        }
                    }
                }
            }
            else {
                val condition = node?.jsonPrimitive?.contentOrNull ?: ""

                // getValue throws NoSuchElementException if strings[3] is not among the operator
                // names.
                val validator = validators.getValue(strings[3])
                val value = values.getOrElse(key) { "" }
                if (!validator(value, condition))
                    return listOf(strings[7])
            }
        }

        return errors
    }

    private fun compareValues(a: Any, b: Any): Int {
        // Int takes priority over Version. For example, value 5 against "10" compares 5 with 10
        // and gives a negative result, so the strings[14] check passes.
        return if (a is Int || b is Int)
            toInt(a).compareTo(toInt(b))
        else if (a is Version || b is Version)
            toVersion(a).compareTo(toVersion(b))
        else
            a.toString().compareTo(b.toString())
    }

    private fun toInt(value: Any): Int {
        return if (value is Number)
            // Numbers other than Int are truncated, so 3.9 becomes 3.
            value.toInt()
        else if (value is String)
            // String.toInt throws NumberFormatException for non-numeric text, including "".
            value.toInt()
        else
            0
    }

    private fun toVersion(value: Any): Version {
        return if (value is Version)
            value
        else if (value is String)
            // Strings are parsed by the Version constructor, and other non-Version types become
            // Version.empty().
            Version(value)
        else
            Version.empty()
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Strings are kept masked in two segments, each chunk preceded by its length
        private fun decodeStrings(): Array<String> {
            // Fifteen slots, with the first segment starting at chunk length 3 and key 72, and the
            // second at chunk length 6 and key 81.
            val table = arrayOfNulls<String>(15)
            var count = 0
            var source = ""
            var chunkLength = 3
            var key = 72
            var index = -1
            var lastSegment = false
            while (true) {
                index++
                table[count++] = decode(key, unmask(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < source.length) {
                    chunkLength = source[index].code
                } else if (lastSegment) {
                    break
                } else {
                    source = ""
                    chunkLength = 6
                    key = 81
                    index = -1
                    lastSegment = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra XOR.
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions and is XORed with the segment key before
                // being applied.
                val mask = when (i % 7) {
                    0 -> 89
                    1 -> 83
                    2 -> 2
                    3 -> 93
                    4 -> 59
                    5 -> 16
                    else -> 29
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
