/*
 * Checks a JSON condition object against a fixed map of properties and returns the messages of the
 * conditions that failed. evaluate walks each query key: an object value holds operator-to-operand
 * entries applied through the operators table, while a plain value is compared directly. An
 * unknown key or operator aborts with one fixed message. The ordering operators go through a
 * private compareTo that picks integer, Version or string ordering from the operand types, and all
 * keys and messages come from the strings table filled in the companion's init.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class Query(private val properties: Map<String,Any> = emptyMap()) {

    /**
     * Each entry maps a table name to a predicate over (property value, query operand). The
     * equality ones use ==, so an Int property 5 never equals the operand "5"; the ordering ones
     * go through the private compareTo below.
     */
    private val operators by lazy { mapOf(
        strings[6] to { p: Any, v: Any -> p == v},
        strings[13] to { p: Any, v: Any -> p != v},
        strings[8] to { p: Any, v: Any -> (p compareTo v) > 0},
        strings[2] to { p: Any, v: Any -> (p compareTo v) >= 0},
        strings[0] to { p: Any, v: Any -> (p compareTo v) < 0},
        strings[3] to { p: Any, v: Any -> (p compareTo v) <= 0},
    ) }

    /**
     * Operands from evaluate are always strings. So an Int property 10 against "9" compares as 10
     * > 9, while a String property "10" against "9" compares lexically and is smaller.
     */
    private infix fun Any.compareTo(other: Any): Int {
        val isIntCompare = this is Int || other is Int
        val isVersionCompare = this is Version || other is Version
        if(isIntCompare) return this.toInt().compareTo(other.toInt())
        if(isVersionCompare) return this.toVersion().compareTo(other.toVersion())
        return this.toString().compareTo(other.toString())
    }

    /**
     * A String is parsed in base 10 and throws NumberFormatException if it is not numeric; other
     * non-number values count as 0.
     */
    private fun Any.toInt() = when (this) {
        is Int -> this
        is Number -> this.toInt()
        is String -> this.toInt(10)
        else -> 0
    }

    private fun Any.toVersion() = when (this) {
        is Version -> this
        is String -> Version(this)
        else -> Version.ZERO
    }

    /**
     * A missing element or JSON null yields ""; a non-primitive element such as a nested object
     * makes jsonPrimitive throw.
     */
    private fun JsonElement?.getStringContent(): String = this?.jsonPrimitive?.contentOrNull ?: ""

    fun evaluate(query: JsonObject): List<String> {
        // A null result both skips the strings[1] operator and lets every failing operator of a
        // key add its message; a non-null result keeps only the first failure per key.
        val isManaged = isRegistryKeyAbsent()
        val messages = mutableListOf<String>()
        for (key in query.keys) {
            // A key with no matching property ends evaluation at once with only the strings[11]
            // message, dropping any messages already gathered.
            if (!properties.keys.contains(key)) {
                return listOf(strings[11])
            }
            if (query[key] is JsonObject) {
                for (operator in (query[key] as JsonObject).keys) {
                    if (operator == strings[1] && isManaged == null) {
                        continue
                    }

                    if (!operators.containsKey(operator)) {
                        return listOf(strings[4])
                    }

                    val isSuccess = operators.getValue(operator)(properties.getValue(key), (query[key] as JsonObject).getElementString(operator))
                    if (!isSuccess) {
                        // The message is the object's strings[10] entry with each strings[14]
                        // replaced by the property's current value; a missing entry gives "".
                        messages += (query[key] as JsonObject).getElementString(strings[10]).replace(strings[14], properties.getValue(key).toString())
                        if (isManaged != null) break
                    }
                }
            } else {
                // A failing plain comparison returns only the strings[4] message instead of adding
                // one.
                val isSuccess = operators.getValue(strings[9])(properties[key] ?: "", query.getElementString(key))
                if (!isSuccess) {
                    return listOf(strings[4])
                }
            }
        }
        // An empty list means every condition passed.
        return messages
    }

    private fun JsonObject.getElementString(key: String): String {
        return get(key).getStringContent()
    }

    companion object {
        private object strings{

            /**
             * array containing the decrypted strings
             */
            internal val data: Array<String>

            operator fun get(i: Int): String = data[i]

            /**
             * A one-char input gets an extra XOR with 13 before decrypt; an empty input would make
             * charBuffer[0] throw.
             */
            private inline fun toCharBuffer(s: String): CharArray {
                val charBuffer = s.toCharArray()
                if (charBuffer.size < 2) {
                    charBuffer[0] = charBuffer[0].code.xor(13).toChar()
                }
                return charBuffer
            }

            /**
             * Each char is XORed with a mask chosen by its position modulo 7, itself XORed with
             * xorIndex, so the same input gives different output under the two block keys.
             */
            private inline fun decrypt(xorIndex: Int, buffer: CharArray): String {
                for (i in buffer.indices) {
                    val c = buffer[i]
                    val xorValue = when(i % 7) {
                        0 -> 1
                        1 -> 113
                        2 -> 107
                        3 -> 93
                        4 -> 61
                        5 -> 84
                        else -> 13
                    }
                    buffer[i] = c.code.xor(xorValue xor xorIndex).toChar()
                }
                // intern makes equal table strings share one instance.
                return String(buffer).toString().intern()
            }

            init {
                val decryptedStrings = arrayOfNulls<String>(15)
                var j = 0
                var str = ""
                var length = "".length
                var len2 = 3
                var index = -1
                // two encoded blocks, each a sequence of length-prefixed parts with its own key
                outer@ while (true) {
                    var xorIndex = 57
                    index++
                    var part = str.substring(index, index + len2)
                    var secondBlock = false
                    while (true) {
                        val decryptedString = decrypt(xorIndex, toCharBuffer(part))
                        if (secondBlock) {
                            decryptedStrings[j++] = decryptedString
                            index += len2
                            if (index < length) {
                                len2 = str[index].code
                            } else {
                                break@outer
                            }
                        } else {
                            decryptedStrings[j++] = decryptedString
                            index += len2
                            if (index < length) {
                                len2 = str[index].code
                                continue@outer
                            }
                            str = ""
                            length = "".length
                            len2 = 3
                            index = -1
                        }
                        xorIndex = 112
                        index++
                        part = str.substring(index, index + len2)
                        secondBlock = true
                    }
                }
                data = decryptedStrings as Array<String>
            }
        }
    }
}
