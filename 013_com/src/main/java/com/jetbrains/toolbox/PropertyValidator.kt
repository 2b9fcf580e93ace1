/*
 * Checks named property values against a condition config and returns error messages for the
 * conditions that fail. collectErrors walks the config names and looks up each property. It then
 * runs the comparison lambdas in validators, and the four ordering checks delegate to compare.
 * compare picks integer, Version3 or string order from the operand types. Operator keys, config
 * keys and messages come from a string table that is built once at load.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

// String table, decoded once when the file is loaded.
private val strings: Array<String> = run {
    val result = Array(20) { "" }
    var index = 0
    var data = ""
    var length = data.length
    // After each chunk, the character at the next position gives the length of the following
    // chunk, so lengths and chunks alternate through data.
    var chunk = 3
    var position = -1
    var key = 27
    var secondPart = false
    while (true) {
        position++
        val encoded = data.substring(position, position + chunk)
        result[index++] = decode(key, prepare(encoded))
        position += chunk
        if (position < length) {
            chunk = data[position].code
            continue
        }
        // Two passes run: the first uses key 27 and the second uses key 90 with fresh data, and
        // the loop ends when the second pass is used up.
        if (secondPart) break
        data = ""
        length = data.length
        chunk = 3
        position = -1
        key = 90
        secondPart = true
    }
    result
}

private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    // Only single-character chunks get this extra XOR with 0x6d.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6d).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 85
            1 -> 53
            2 -> 74
            3 -> 18
            4 -> 4
            5 -> 25
            else -> 109
        }
        // The mask cycles every seven indices; for key 27 at index 0 each char is XORed with 27
        // xor 85 = 78.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

class PropertyValidator(private val properties: Map<String, Any> = mapOf()) {

    private val validators: Map<String, (Any, Any?) -> Boolean> = mapOf(
        strings[18] to { aValue: Any, aTarget: Any? -> aValue == aTarget },
        strings[0] to { aValue: Any, aTarget: Any? -> aValue != aTarget },
        strings[7] to { aValue: Any, aTarget: Any? -> compare(aValue, aTarget) > 0 },
        strings[17] to { aValue: Any, aTarget: Any? -> compare(aValue, aTarget) >= 0 },
        strings[16] to { aValue: Any, aTarget: Any? -> compare(aValue, aTarget) < 0 },
        strings[6] to { aValue: Any, aTarget: Any? -> compare(aValue, aTarget) <= 0 }
    )

    fun collectErrors(config: Zga): List<String> {

        val validationErrors = ArrayList<String>()
        // A name missing from properties ends the walk at once with a one-message list, which
        // drops any errors already gathered.
        for (name in config.Zd()) {
            if (!properties.keys.contains(name)) {
                return listOf(strings[8])
            }
            val conditionValue = config.Zc(name)
            if(conditionValue.Ze()) {
                // When Ze() holds, the value is taken as an object whose keys are operators,
                // except strings[5], which is skipped.
                val conditionObject = config.Zc(name).asObject()

                for (key in conditionObject.Zd()) {

                    if (key == strings[5]) {
                        continue
                    }

                    // An unknown operator key also aborts with a single-message list.
                    if (!validators.containsKey(key)) {
                        return listOf(strings[19])
                    }

                    val validator = validators.getValue(key)
                    val propertyValue: Any = properties.getValue(name)
                    // The target is always read as a string, so compare always gets a String on
                    // that side.
                    val target = conditionObject.Zc(key).getStringOrDefault()

                    if (!validator(propertyValue, target)) {
                        // The message comes from the condition's strings[10] entry, with each
                        // strings[3] replaced by the property value's text.
                        validationErrors.add(
                            conditionObject.Zc(strings[10])
                                .getStringOrDefault()
                            .replace(strings[3], propertyValue.toString())
                        )
                    }
                }
            }
            else
            {
                // A non-object value is checked with the strings[9] validator, and a failure
                // aborts the same way as an unknown operator.
                val expression = config.Zc(name).getStringOrDefault()
                val validator = validators.getValue(strings[9])
                if (!validator(properties.getOrElse(name, { "" }), expression)) {
                    return listOf(strings[19])
                }
            }
        }
        return validationErrors
    }

    /**
     * An Int on either side wins, then Version3, else string order; e.g. 5 vs "10" compares 5 to
     * 10 and is negative, where string order would put "5" after "10".
     */
    private fun compare(a: Any, b: Any?): Int {
        if (a is Int || b is Int) return a.toInt().compareTo(b.toInt())
        if (a is Version3 || b is Version3) return a.toVersion().compareTo(b.toVersion())
        return a.toString().compareTo(b.toString())
    }

    /**
     * A String is parsed in base 10 and throws NumberFormatException if it is not numeric, and
     * other non-numbers count as 0.
     */
    private fun Any?.toInt(): Int = when (this) {
        is Number -> toInt()
        is String -> toInt(10)
        else -> 0
    }

    /**
     * A String goes through the Version3 constructor, and anything else becomes Version3.empty.
     */
    private fun Any?.toVersion(): Version3 {
        return when (this) {
            is Version3 -> this
            is String -> Version3(this)
            else -> Version3.empty
        }
    }
}
