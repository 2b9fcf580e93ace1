/*
 * Checks a JSON query against a map of known values and returns failure messages, with an empty
 * list meaning every check passed. Every query key must exist in values; otherwise the single
 * message strings[13] is returned at once. An object-valued entry maps operator names to operands,
 * which are checked through validators. Each failed check adds that object's strings[14] text,
 * with strings[1] replaced by the actual value. A primitive entry is checked with the strings[12]
 * validator. An unknown operator or a failed primitive check returns strings[10] alone and drops
 * any failures collected so far.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import c.b.e.contentOrNull
import c.b.e.jsonPrimitive
import com.jetbrains.toolbox.serialization.Version

class QueryMatcher(private val values: Map<String, Any> = emptyMap()) {

    /**
     * Both equality operators compare toString forms, while the four ordering operators use
     * compareValues. For example, value 10 against operand "9" compares as ints, 10 > 9, whereas
     * as strings "10" < "9".
     */
    private val validators: Map<String, (Any, Any) -> Boolean> = mapOf(
        strings[4] to { value: Any, other: Any -> value.toString() == other.toString() },
        strings[7] to { value: Any, other: Any -> value.toString() != other.toString() },
        strings[11] to { value: Any, other: Any -> value.compareValues(other) < 0 },
        strings[8] to { value: Any, other: Any -> value.compareValues(other) <= 0 },
        strings[5] to { value: Any, other: Any -> value.compareValues(other) > 0 },
        strings[2] to { value: Any, other: Any -> value.compareValues(other) >= 0 }
    )

    fun matchQuery(query: JsonObject): List<String> {
        val failures = mutableListOf<String>()   // Collect all failed required properties

        for (key in query.keys) {
            if (!values.keys.contains(key)) {
                // An early return here discards failures gathered from earlier keys.
                return listOf(strings[13])
            }
            val queryValue = query[key]

            if (queryValue is JsonObject) {
                for ( property in queryValue.keys) {
                    // The strings[3] entry is skipped here because it is only read as data, never
                    // as an operator.
                    if(property == strings[3]) continue
                    if(!validators.containsKey(property)) {
                        return listOf(strings[10])
                    }
                        val validator = validators.getValue(property)
                        // A missing or JSON-null operand is compared as "", which counts as 0 in
                        // int comparisons.
                        val isValid = validator(values.getValue(key), queryValue[property]?.jsonPrimitive?.contentOrNull ?: "")
                        if (!isValid) {
                            // If the object has no strings[14] text, an empty message is added.
                            failures.add((queryValue[strings[14]]?.jsonPrimitive?.contentOrNull ?: "") .replace(strings[1], values.getValue(key).toString()))
                        }
                }
            } else {
                val requiredValue = queryValue?.jsonPrimitive?.contentOrNull ?: ""
                val validator = validators.getValue(strings[12])
                val actualValue = values[key] ?: ""
                // The first primitive mismatch ends the whole match and returns strings[10] alone.
                if (!validator(actualValue, requiredValue)) return (listOf(strings[10]))
            }
        }
        return failures
    }


    /**
     * Compares as integers if either side is an [Int], as versions if either
     * side is a [Version], and otherwise as strings.
     */
    private fun Any.compareValues(other: Any): Int {
        return when {
            // The Int check comes first, so an Int compared with a Version is compared
            // numerically. A non-numeric string becomes 0; for example, 3 against "abc" gives 3 >
            // 0.
            this is Int || other is Int -> toInt().compareTo(other.toInt())
            this is Version || other is Version -> toVersion().compareTo(other.toVersion())
            else -> toString().compareTo(other.toString())
        }
    }

    /**
     * Utility extension function for parsing an integer from anything, 0 if not possible.
     */
    private fun Any?.toInt(): Int = when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull(10) ?: 0
        else -> 0
    }

    /**
     * Utility extension function for parsing a version from anything.
     */
    private fun Any?.toVersion(): Version = when (this) {
        is Version -> this
        is String -> Version(this)
        else -> Version.empty()
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the encrypted string table.
        private fun decodeStrings(): Array<String> {
            // Fills 15 slots in two chunked passes, with first lengths 10 then 20 and keys 85 then
            // 66. Each later chunk length is read from the char after the previous chunk.
            val result = arrayOfNulls<String>(15)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 10
            var index = -1
            var key = 85
            var lastPart = false
            while (true) {
                index++
                result[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunkLength = 20
                index = -1
                key = 66
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only a one-char chunk gets this extra xor with 0x3d.
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 110
                    1 -> 58
                    2 -> 102
                    3 -> 74
                    4 -> 79
                    5 -> 85
                    else -> 61
                }
                // Each char is xored with the key combined with a mask that cycles every 7
                // positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
