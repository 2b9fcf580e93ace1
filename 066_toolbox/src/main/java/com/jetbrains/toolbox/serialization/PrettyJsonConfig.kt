/*
 * Supplies a builder action for kotlinx.serialization's Json: invoking it on a JsonBuilder sets
 * four flags. Values equal to their defaults are left out, unknown keys and lenient input are
 * accepted, and output is pretty-printed across lines. Its type is a function taking a
 * JsonBuilder, so it can be passed as a builder action.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.json.JsonBuilder

internal object PrettyJsonConfig : Function1<JsonBuilder, Unit> {
    private val paramName: String = decodeString(53, decodeChars(""))

    override fun invoke(jsonBuilder: JsonBuilder) {
        with(jsonBuilder) {
            encodeDefaults = false
            ignoreUnknownKeys = true
            isLenient = true
            prettyPrint = true
        }
    }

    /**
     * Copies the input into a new array. Only when it holds fewer than two chars is the first one
     * XORed with 107, so longer inputs come back unchanged.
     */
    private fun decodeChars(string: String): CharArray {
        val workingCharArray = string.toCharArray()
        if (workingCharArray.size < 2) {
            val workingChar = workingCharArray[0]
            workingCharArray[0] = (workingChar.toInt() xor 107).toChar()
        }
        return workingCharArray
    }

    /**
     * XORs each char in place with cannon XOR a key chosen by index mod 7, then interns the
     * result. Example: with cannon 53, the char at index 0 is XORed with 53 xor 34 = 23.
     */
    private fun decodeString(cannon: Int, workingArray: CharArray): String {
        var workingIndex = 0
        val workingArrayLength = workingArray.size
        while (workingArrayLength > workingIndex) {
            val notString: Int = when (workingIndex % 7) {
                0 -> 34
                1 -> 46
                2 -> 91
                3 -> 91
                4 -> 16
                5 -> 100
                else -> {
                    val x = 107
                    x
                }
            }
            val workingChar = workingArray[workingIndex].toInt()
            workingArray[workingIndex] = (workingChar xor (cannon xor notString)).toChar()
            workingIndex += 1
        }
        val androidString = String(workingArray)
        return androidString.intern()
    }
}
