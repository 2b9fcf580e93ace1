/*
 * Checks the entries of a fR context against the properties map and returns messages for
 * constraints that fail. validate walks the context keys in order. An unknown key, an unsupported
 * operation or a failed plain value ends the run at once with a single-message list. A nested
 * entry runs each listed operation through the validators table and collects one message per
 * failure. All ordering goes through compareValues, which picks integer, FilePath or string
 * comparison from the operand types.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class RequestValidator(private val properties: Map<String, Any> = emptyMap()) {

    /**
     * Each predicate receives the property value first and the context's constraint second, so the
     * >= entry passes when the property is at least the constraint.
     */
    private val validators: Map<String, (Any, Any) -> Boolean> = mapOf(
        strings[9] to { installed: Any, constraint: Any ->
            installed == constraint
        },
        strings[11] to { installed: Any, constraint: Any ->
            installed != constraint
        },
        strings[15] to { installed: Any, constraint: Any ->
            compareValues(installed, constraint) >= 0
        },
        strings[17] to { installed: Any, constraint: Any ->
            compareValues(installed, constraint) <= 0
        },
        strings[13] to { installed: Any, constraint: Any ->
            compareValues(installed, constraint) > 0
        },
        strings[1] to { installed: Any, constraint: Any ->
            compareValues(installed, constraint) < 0
        }
    )

    fun validate(context: fR): List<String> {
        val failures = mutableListOf<String>()

        for (key in context.e()) {
            // 1. Check if the key is in our properties map
            if (!properties.keys.contains(key)) {
                // Any failures already collected are dropped, because the result is only
                // strings[18].
                return listOf(strings[18])
            }

            val contextValue = context.a(key)

            // 2. Handle nested structures
            if (contextValue.d()) {
                // The nested object's field names are the operations, and each field's value is
                // the constraint to test.
                val luckStruct = ItemUtils.asObject(context.a(key))

                for (operation in luckStruct.e()) {
                    // The strings[19] field is skipped, so it is never treated as an operation.
                    if (operation == strings[19]) continue

                    if (operation !in validators) return listOf(strings[5])

                    val operationValue = ItemUtils.asText(luckStruct.a(operation))
                    val validator = validators.getValue(operation)
                    // getValue cannot fail here, since the key was confirmed present in properties
                    // above.
                    val requiredValue = properties.getValue(key)

                    if (!validator(requiredValue, operationValue)) {
                        // The message template is the strings[10] field with each strings[6]
                        // occurrence replaced by the property value.
                        failures.add(ItemUtils.asText(luckStruct.a(strings[10]))
                            .replace(strings[6], requiredValue.toString()))
                    }
                }
            } else {
                // 3. Handle plain values
                val luckStringValue = ItemUtils.asText(context.a(key))
                // A plain value is checked only with the strings[14] validator, so no operation
                // names are read.
                val validator = validators.getValue(strings[14])

                val requiredValue = properties[key] ?: ""

                if (!validator(requiredValue, luckStringValue)) {
                    // Unlike nested checks, a plain mismatch aborts with strings[5] alone instead
                    // of adding to failures.
                    return listOf(strings[5])
                }
            }
        }
        // An empty list means every key passed; an empty context also returns an empty list.
        return failures
    }

    private fun compareValues(a: Any, b: Any): Int {
        // Int takes precedence over FilePath. compareValues(5, "12") compares 5 with 12 and is
        // negative, while the string fallback would compare "5" with "12" and be positive.
        return if (a is Int ||b is Int) {
            toInt(a).compareTo(toInt(b))
        } else if (a is FilePath ||b is FilePath) {
            toVersion(a).compareTo(toVersion(b))
        } else {
            a.toString().compareTo(b.toString())
        }
    }

    private fun toInt(value: Any): Int =
        when (value) {
            is Number -> value.toInt()
            is String -> value.toInt()
            else -> 0
        }

    private fun toVersion(value: Any): FilePath =
        when (value) {
            is FilePath -> value
            is String -> FilePath(value)
            else -> FilePath.empty()
        }

    companion object {
        // String constants are stored obfuscated and decoded when the class is loaded.
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(20)
            val next = decodeBlock("", '\u0017', 8, decoded, 0)
            // The second block continues at the index the first returned, filling the twenty slots
            // in sequence.
            decodeBlock("", '\u0014', 11, decoded, next)
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        // Each segment is preceded by a char holding its length; the first length is given.
        private fun decodeBlock(blob: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength.code
            var offset = 0
            var more = true
            while (more) {
                target[index++] = unmask(key, prepare(blob.substring(offset, offset + length)))
                offset += length
                more = offset < blob.length
                if (more) {
                    length = blob[offset].code
                    offset++
                }
            }
            return index
        }

        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // A one-char segment gets one extra XOR with a fixed constant; longer segments
                // skip this step.
                chars[0] = (chars[0].code xor 0x29).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 125
                    1 -> 47
                    2 -> 99
                    3 -> 110
                    4 -> 84
                    5 -> 123
                    else -> 41
                }
                // The mask cycles over seven values by index, and each char is XORed with key
                // combined with that mask.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
