/*
 * Checks a JSON query against a fixed map of named values and returns a list of messages. The list
 * is empty when every check passes. It is a single message from strings for an unknown key, an
 * unknown operator or a failed plain-value check. Otherwise it has one message per failed operator
 * check. filter walks the query keys, picks a function from operators by key, and applies it to
 * the stored value and the text of the query value. compareValues, toInt and toVersion bring mixed
 * Int, Version and String operands to one type for ordering.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import c.b.e.contentOrNull
import c.b.e.jsonPrimitive
import com.jetbrains.toolbox.serialization.Version

internal class QueryFilter(private val values: Map<String, Any> = emptyMap()) {
    /**
     * Built in the constructor, after the companion's strings is filled. Two entries are shared
     * INSTANCE objects, and the other four are constructed with this QueryFilter.
     */
    private val operators: Map<String, (Any, Any) -> Boolean> = mapOf(
        strings[9] to xh.INSTANCE,
        strings[3] to xi.INSTANCE,
        strings[10] to xj(this),
        strings[2] to xk(this),
        strings[0] to xl(this),
        strings[5] to xm(this)
    )

    fun filter(query: JsonObject): List<String> {
        val errors = mutableListOf<String>()
        
        // Any key missing from values ends the whole check with only strings[13], dropping errors
        // gathered for earlier keys.
        query.keys.forEach { key ->
            if (!values.keys.contains(key)) {
                return listOf(strings[13])
            }
            
            when (val filterValues = query[key]) {
                is JsonObject -> {
                    // Every key of an object value is treated as an operator except strings[12],
                    // which is skipped. An unknown operator returns only strings[11] at once.
                    filterValues.keys.forEach { operator ->
                        if (operator != strings[12]) {
                            if (!operators.containsKey(operator)) {
                                return listOf(strings[11])
                            }
                            val filter = operators.getValue(operator)
                            val value = values.getValue(key)
                            // A missing or null operand becomes "" before the function is applied.
                            val filterValue = filterValues[operator]?.jsonPrimitive?.contentOrNull ?: ""
                            if (!filter(value, filterValue)) {
                                // The message is the object's strings[7] entry with each
                                // occurrence of strings[14] replaced by value.toString(). A
                                // missing entry gives an empty message. E.g. a stored value of 5
                                // puts "5" wherever strings[14] appears.
                                errors.add((filterValues[strings[7]]?.jsonPrimitive?.contentOrNull ?: "").replace(strings[14], value.toString(), false))
                            }
                        }
                    }
                }
                else -> {
                    // A non-object value, including a JSON null, is checked with the operator
                    // stored under strings[8]. A failure returns only strings[11] instead of
                    // adding a collected message.
                    val filterValue = filterValues?.jsonPrimitive?.contentOrNull ?: ""
                    val filter = operators.getValue(strings[8])
                    val value = values[key] ?: ""
                    if (!filter(value, filterValue)) {
                        return listOf(strings[11])
                    }
                }
            }
        }
        
        // Reached only when every key was known. Holds one message per failed operator check.
        return errors
    }

    /**
     * Int takes priority: if either side is an Int, both go through toInt, even when the other
     * side is a Version (which becomes 0). E.g. 5 vs "12" compares 5 with 12 and is negative,
     * whereas as text "5" vs "12" would be positive because '5' sorts after '1'.
     */
    private fun compareValues(a: Any, other: Any): Int = when {
        a is Int || other is Int -> {
            toInt(a).compareTo(toInt(other))
        }
        a is Version || other is Version -> {
            toVersion(a).compareTo(toVersion(other))
        }
        else -> {
            a.toString().compareTo(other.toString())
        }
    }

    /**
     * Non-Int numbers are truncated, e.g. 2.9 gives 2. A string that is not a base-10 integer
     * throws NumberFormatException, and any other type counts as 0.
     */
    private fun toInt(value: Any): Int = when (value) {
        is Number -> value.toInt()
        is String -> value.toInt(10)
        else -> 0
    }

    /**
     * Any operand that is neither a Version nor a String becomes Version.Companion.empty().
     */
    private fun toVersion(value: Any): Version = when (value) {
        is Version -> value
        is String -> Version(value)
        else -> Version.Companion.empty()
    }

    companion object {
        private val strings = Array(15) { "" }

        // Strings are stored XOR-encoded in two blocks and decoded once when the class loads.
        init {
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = '\u0003'.code
            var offset = -1
            var key = 61
            var lastPart = false
            // Same chunk walk as the other string tables: key 61 with a first length of 3, then
            // key 109 with a first length of 20, filling up to 15 entries.
            while (true) {
                offset++
                strings[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                dataLength = "".length
                chunkLength = '\u0014'.code
                offset = -1
                key = 109
                lastPart = true
            }
        }

        /**
         * A one-character chunk also gets XOR 0x2e.
         */
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2e).toChar()
            }
            return chars
        }

        /**
         * The masks repeat every seven positions. E.g. position 2 with key 61 uses 61 xor 88 =
         * 101.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 58
                    1 -> 5
                    2 -> 88
                    3 -> 121
                    4 -> 67
                    5 -> 52
                    else -> 46
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
